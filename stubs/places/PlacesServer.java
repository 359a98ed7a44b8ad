/*
 * Stand-in for the places service (location suggestions and coordinates), which cannot be had
 * here: a small HTTP server on 127.0.0.1 that answers from a small table of places it holds.
 */
package places;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.HttpStandIn;

/** Its address is what Settings.PLACES_URL takes. */
public class PlacesServer extends HttpStandIn {
    /** name, latitude, longitude */
    private static final Object[][] PLACES = {
            {"Toronto, ON, Canada", 43.6532, -79.3832},
            {"Toronto Islands, ON, Canada", 43.6205, -79.3788},
            {"Ottawa, ON, Canada", 45.4215, -75.6972},
            {"Vancouver, BC, Canada", 49.2827, -123.1207},
            {"London, UK", 51.5072, -0.1276},
    };

    private PlacesServer() throws IOException {
    }

    public static PlacesServer start() throws IOException {
        return new PlacesServer();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String text = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
        JSONObject answer = new JSONObject();
        try {
            JSONArray found = new JSONArray();
            // Any path ending in the autocomplete path gives substring suggestions from the fixed
            // table, and every other path an exact-name lookup; no other parameter is read.
            boolean suggest = exchange.getRequestURI().getPath().endsWith("/place/autocomplete/json");
            for (Object[] place : PLACES) {
                String name = (String) place[0];
                if (suggest && name.toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                    found.put(new JSONObject().put("description", name));
                } else if (!suggest && name.equals(text)) {
                    found.put(new JSONObject().put("formatted_address", name).put("geometry", new JSONObject()
                            .put("location", new JSONObject().put("lat", place[1]).put("lng", place[2]))));
                }
            }
            answer.put(suggest ? "predictions" : "results", found).put("status", found.length() > 0 ? "OK" : "ZERO_RESULTS");
        } catch (Exception e) {
            throw new IOException(e);
        }
        respond(exchange, 200, "application/json", APP_CHARSET, answer.toString());
    }
}
