/*
 * Stand-in for the vendor forum's external reader, which cannot be had here: a small HTTP server
 * on 127.0.0.1 that serves the posts it holds (BBCode marked with each post's uid, times in
 * seconds) as "latest_news", newest first.
 */
package forum;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.HttpStandIn;

public class ForumServer extends HttpStandIn {
    /** subject, text, uid, time in seconds; oldest first */
    private static final String[][] POSTS = {
            {"Welcome to the forum", "[b:a1b2]Hello[/b:a1b2] and welcome.\n[quote=&quot;Admin&quot;:a1b2]Be kind.[/quote:a1b2]", "a1b2", "1764000000"},
            {"Ubi firmware 2.1", "New: [i:c3d4]faster answers[/i:c3d4]. Notes at [url=http://forum.vendor.example/notes:c3d4]the notes page[/url:c3d4].", "c3d4", "1764900000"},
    };

    private ForumServer() throws IOException {
    }

    public static ForumServer start() throws IOException {
        return new ForumServer();
    }

    /** The reader's address, which Settings.FORUM_URL takes. */
    @Override
    public String address() {
        return super.address() + "/external_reader.php";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int code = 200;
        try {
            if (exchange.getRequestURI().getPath().equals("/external_reader.php")) {
                JSONArray posts = new JSONArray();
                for (int i = POSTS.length - 1; i >= 0; i--) {
                    posts.put(new JSONObject().put("post_subject", POSTS[i][0]).put("post_text", POSTS[i][1])
                            .put("bbcode_uid", POSTS[i][2]).put("post_time", POSTS[i][3]).toString());
                }
                answer.put("latest_news", posts.toString());
            } else {
                code = 404;
                answer.put("error", "No such page");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        respond(exchange, code, "application/json", APP_CHARSET, answer.toString());
    }
}
