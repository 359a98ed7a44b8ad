/*
 * Stand-in for the Ubi device on its setup hotspot (a device is not rebuilt here): a small HTTP
 * server on 127.0.0.1 that tells its factoryId and takes its configuration; once provisioned it
 * comes online at the portal the configuration names, with the device token it was given.
 */
package ubi;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import standin.HttpStandIn;

/** Its address is what Settings.UBI_URL takes. */
public class UbiServer extends HttpStandIn {
    private final String factoryId;
    private JSONObject config;

    private UbiServer(String factoryId) throws IOException {
        this.factoryId = factoryId;
    }

    public static UbiServer start(String factoryId) throws IOException {
        return new UbiServer(factoryId);
    }

    /** The configuration it was provisioned with, or null. */
    public synchronized JSONObject config() {
        return config;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            if (exchange.getRequestURI().getPath().equals("/provision")) {
                JSONObject received = new JSONObject(read(exchange.getRequestBody(), StandardCharsets.UTF_8));
                synchronized (this) {
                    config = received;
                }
                connect(received.getString("portalAddr"), received.getString("accessToken"));
                answer = "{}";
            } else {
                answer = new JSONObject().put("factoryId", factoryId).toString();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        respond(exchange, 200, "application/json", APP_CHARSET, answer);
    }

    /** Comes online at the portal with the device token. */
    private void connect(String portalAddr, String deviceToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(portalAddr + "/device/connect").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("accessToken=" + URLEncoder.encode(deviceToken, APP_CHARSET.name()) + "&factoryId="
                    + URLEncoder.encode(factoryId, APP_CHARSET.name())).getBytes(APP_CHARSET));
        }
        read(connection.getInputStream(), APP_CHARSET);
    }
}
