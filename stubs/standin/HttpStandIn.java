/*
 * The part the stand-ins in stubs/ share: an HTTP server on a free port of 127.0.0.1 that hands
 * every request to the stand-in, with helpers to read a request body and answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class HttpStandIn {
    /**
     * The charset of the app's JSONParser: it reads every reply in it and sends JSON and form
     * bodies in it (httpclient's default); only its query strings are UTF-8.
     */
    protected static final Charset APP_CHARSET = StandardCharsets.ISO_8859_1;

    private final HttpServer server;

    protected HttpStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    /** "http://127.0.0.1:PORT" */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    protected static void respond(HttpExchange exchange, int code, String type, Charset charset, String body) throws IOException {
        byte[] bytes = body.getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=" + charset.name());
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected static String read(InputStream in, Charset charset) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), charset);
        }
    }
}
