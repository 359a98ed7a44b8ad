/*
 * Checks makeHttpRequest with DELETE against a local HttpStandIn that echoes the request method,
 * raw query and body back as JSON, so the parsed reply shows exactly what was sent.
 */
package com.belranor.ubicc.server;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

import standin.HttpStandIn;

public class JSONParserTest {

    @Test
    public void aDeleteCarriesItsParamsOnceAndItsPayload() throws Exception {
        // a server that answers with the request it got
        HttpStandIn server = new HttpStandIn() {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                Map<String, String> request = new HashMap<>();
                request.put("method", exchange.getRequestMethod());
                // String.valueOf turns an absent query into the text "null", which the second
                // request relies on.
                request.put("query", String.valueOf(exchange.getRequestURI().getRawQuery()));
                request.put("body", read(exchange.getRequestBody(), APP_CHARSET));
                respond(exchange, 200, "application/json", APP_CHARSET, new JSONObject(request).toString());
            }
        };
        try {
            String url = server.address() + "/smartphone/contacts/3";
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("access_token", "t1"));
            JSONObject payload = new JSONObject().put("reason", "moved");

            JSONObject got = new JSONParser().makeHttpRequest(url, "DELETE", params, payload);
            assertEquals("DELETE", got.getString("method"));
            // The parameters appear in the query once, and the body holds only the payload.
            assertEquals("access_token=t1", got.getString("query"));
            assertEquals("{\"reason\":\"moved\"}", got.getString("body"));

            // With null parameters no query is sent, yet the payload still goes in the body.
            got = new JSONParser().makeHttpRequest(url, "DELETE", null, payload);
            assertEquals("null", got.getString("query"));
            assertEquals("{\"reason\":\"moved\"}", got.getString("body"));
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            server.stop();
        }
    }
}
