/*
 * Stand-in for the Ubi device on its setup hotspot (a device is not rebuilt here): a small HTTP
 * server on 127.0.0.1 that tells its factoryId and takes its configuration; once provisioned it
 * comes online at the portal the configuration names, with the device token it was given.
 */
package ubi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class UbiServer {
    private final HttpServer server;
    private final String factoryId;
    private JSONObject config;

    private UbiServer(String factoryId) throws IOException {
        this.factoryId = factoryId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static UbiServer start(String factoryId) throws IOException {
        return new UbiServer(factoryId);
    }

    /** The address that Settings.UBI_URL takes. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The configuration it was provisioned with, or null. */
    public synchronized JSONObject config() {
        return config;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            if (exchange.getRequestURI().getPath().equals("/provision")) {
                JSONObject received = new JSONObject(read(exchange.getRequestBody()));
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
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Comes online at the portal with the device token. */
    private void connect(String portalAddr, String deviceToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(portalAddr + "/device/connect").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("accessToken=" + URLEncoder.encode(deviceToken, "UTF-8") + "&factoryId="
                    + URLEncoder.encode(factoryId, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        read(connection.getInputStream());
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
