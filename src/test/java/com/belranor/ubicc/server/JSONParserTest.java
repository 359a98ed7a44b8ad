package com.belranor.ubicc.server;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

public class JSONParserTest {

    @Test
    public void aDeleteCarriesItsParamsOnceAndItsPayload() throws Exception {
        // a server that answers with the request it got
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            Map<String, String> request = new HashMap<>();
            request.put("method", exchange.getRequestMethod());
            request.put("query", String.valueOf(exchange.getRequestURI().getRawQuery()));
            request.put("body", body.toString("UTF-8"));
            byte[] answer = new JSONObject(request).toString().getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/smartphone/contacts/3";
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("access_token", "t1"));
            JSONObject payload = new JSONObject().put("reason", "moved");

            JSONObject got = new JSONParser().makeHttpRequest(url, "DELETE", params, payload);
            assertEquals("DELETE", got.getString("method"));
            assertEquals("access_token=t1", got.getString("query"));
            assertEquals("{\"reason\":\"moved\"}", got.getString("body"));

            got = new JSONParser().makeHttpRequest(url, "DELETE", null, payload);
            assertEquals("null", got.getString("query"));
            assertEquals("{\"reason\":\"moved\"}", got.getString("body"));
        } finally {
            server.stop(0);
        }
    }
}
