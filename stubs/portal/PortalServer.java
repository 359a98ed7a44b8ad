/*
 * Stand-in for the vendor portal (its sign-in service and the server that commands the devices),
 * which cannot be had here: a small HTTP server on 127.0.0.1 that keeps accounts, tokens, devices,
 * utterances, contacts, device settings and reports in memory, seeded from stubs/portal/seed.json,
 * and answers every route the app calls in the shapes the app parses.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.HttpStandIn;

public class PortalServer extends HttpStandIn {
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** Device tokens handed out for a setup, by token: the account, and the factoryId once the device connected. */
    private final Map<String, String[]> deviceTokens = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private int nextId = 100;

    private PortalServer(String seedFile) throws Exception {
        JSONArray seeded = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8))
                .getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject account = seeded.getJSONObject(i);
            account.put("password", md5(account.getString("password")));
            account.put("email", account.getString("loginName"));
            JSONArray contacts = account.getJSONArray("contacts");
            for (int c = 0; c < contacts.length(); c++) {
                contacts.getJSONObject(c).put("id", Integer.toString(nextId++));
            }
            JSONArray utterances = account.getJSONArray("utterances");
            for (int u = 0; u < utterances.length(); u++) {
                utterances.getJSONObject(u).put("id", Integer.toString(nextId++));
            }
            accounts.put(account.getString("loginName"), account);
        }
    }

    /** Starts a portal on a free port of 127.0.0.1 with the accounts of the seed file. */
    public static PortalServer start(String seedFile) throws Exception {
        return new PortalServer(seedFile);
    }

    /** The log and error reports received so far. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** Called by the Ubi stand-in once it runs with a device token: that device is online. */
    public synchronized void deviceConnected(String deviceToken, String factoryId) {
        if (deviceTokens.containsKey(deviceToken)) {
            deviceTokens.get(deviceToken)[1] = factoryId;
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        String type = "application/json";
        try {
            Map<String, String> params = params(exchange);
            synchronized (this) {
                Object answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, exchange);
                if (answer instanceof String) {
                    type = "text/html";
                    body = (String) answer;
                } else {
                    JSONObject json = (JSONObject) answer;
                    if (json.has("error")) {
                        // Any reply carrying an "error" key gets status 401, including the
                        // invalid_grant answers from the token route; OAuth 2.0 token endpoints
                        // answer invalid_grant with 400.
                        code = 401;
                    }
                    body = json.toString();
                }
            }
        } catch (Exception e) {
            code = 400;
            body = reply(false, "Bad request: " + e.getMessage()).toString();
        }
        respond(exchange, code, type, APP_CHARSET, body);
    }

    private Object route(String method, String path, Map<String, String> p, HttpExchange exchange) throws Exception {
        if (path.equals("/oauth/token")) {
            return token(p);
        }
        if (path.equals("/smartphone/signup/") || path.equals("/smartphone/signup")) {
            if (accounts.containsKey(p.get("loginName"))) {
                return reply(false, "An account with the login name " + p.get("loginName") + " already exists");
            }
            for (String field : new String[]{"loginName", "password", "firstName", "lastName"}) {
                if (p.get(field) == null || p.get(field).isEmpty()) {
                    return reply(false, "The field " + field + " is missing");
                }
            }
            JSONObject account = new JSONObject().put("loginName", p.get("loginName")).put("email", p.get("loginName"))
                    .put("password", md5(p.get("password"))).put("firstName", p.get("firstName"))
                    .put("lastName", p.get("lastName")).put("permissions", "PERMISSION_USER").put("extras", new JSONObject())
                    .put("devices", new JSONArray()).put("contacts", new JSONArray()).put("utterances", new JSONArray());
            accounts.put(p.get("loginName"), account);
            return reply(true, "signup_success");
        }
        if (path.equals("/smartphone/signup/forgotpw")) {
            return accounts.containsKey(p.get("loginName")) ? reply(true, "forgotpw_success")
                    : reply(false, "No account has the login name " + p.get("loginName"));
        }
        if (path.equals("/device/connect")) {
            // A provisioned Ubi comes online with the device token it was given.
            deviceConnected(p.get("accessToken"), p.get("factoryId"));
            return reply(true, "connected");
        }
        if (path.equals("/help/help_page")) {
            return page("Help", "<p>Chapters: SmartThings, Nest, Google Calendar.</p>");
        }
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String token = p.containsKey("access_token") ? p.get("access_token")
                : bearer == null ? null : bearer.replaceFirst("^Bearer ", "");
        JSONObject account = token == null ? null : accounts.get(accessTokens.get(token));
        if (account == null) {
            return new JSONObject().put("error", "invalid_token").put("error_description", "Invalid access token: " + token);
        }
        String[] parts = path.split("/");
        switch (parts.length > 2 ? parts[2] : "") {
            case "login":
                return reply(true, "login_success", account.getString("permissions"));
            case "menu_logout":
                accessTokens.remove(token);
                return reply(true, "logout_success");
            case "settings":
                return settings(method, account, p);
            case "device":
                return device(method, parts, account, p);
            case "utterance":
                return utterance(parts, account, p);
            case "contacts":
                return contacts(method, parts, account, p);
            case "lessons":
                return page("Lessons", "<p>Lessons for " + account.getString("firstName") + ": say \"Ubi, what time is it?\"</p>");
            case "report":
                reports.add(new JSONObject(p).put("route", parts[3]).put("loginName", account.getString("loginName")));
                return reply(true, "report_success");
            case "setup":
                return setup(parts[3], account, p);
            default:
                return reply(false, "No such route: " + path);
        }
    }

    private JSONObject token(Map<String, String> p) throws JSONException {
        String login;
        if ("refresh_token".equals(p.get("grant_type"))) {
            login = refreshTokens.remove(p.get("refresh_token"));
            if (login == null) {
                return new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid refresh token: " + p.get("refresh_token"));
            }
            accessTokens.values().remove(login);
        } else {
            JSONObject account = accounts.get(p.get("username"));
            if (account == null || !account.getString("password").equals(p.get("password"))) {
                return new JSONObject().put("error", "invalid_grant").put("error_description", "Bad credentials");
            }
            login = p.get("username");
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, login);
        refreshTokens.put(refresh, login);
        // The access token says it lasts 43199 seconds, but this stub never expires it: it keeps
        // working until a logout or a refresh removes it, whereas under OAuth 2.0 an access token
        // stops being accepted once expires_in has passed.
        return new JSONObject().put("access_token", access).put("token_type", "bearer").put("refresh_token", refresh)
                .put("expires_in", 43199).put("scope", "read write");
    }

    private JSONObject settings(String method, JSONObject account, Map<String, String> p) throws JSONException {
        if (method.equals("GET")) {
            return reply(true, new JSONObject().put("email", account.getString("email"))
                    .put("firstName", account.getString("firstName")).put("lastName", account.getString("lastName")).toString());
        }
        for (String field : new String[]{"email", "firstName", "lastName"}) {
            if (p.get(field) == null || p.get(field).isEmpty()) {
                return reply(false, "The field " + field + " is missing");
            }
        }
        if (p.get("password") != null && !p.get("password").isEmpty()) {
            if (!account.getString("password").equals(md5(p.get("oldPassword")))) {
                return reply(false, "The old password is wrong");
            }
            account.put("password", md5(p.get("password")));
        }
        for (String field : new String[]{"email", "firstName", "lastName"}) {
            account.put(field, p.get(field));
        }
        return reply(true, "update_success");
    }

    private Object device(String method, String[] parts, JSONObject account, Map<String, String> p) throws JSONException {
        JSONArray devices = account.getJSONArray("devices");
        if (parts.length == 3) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.getJSONObject(i);
                JSONObject values = new JSONObject();
                JSONObject readings = d.getJSONObject("readings");
                for (Iterator<String> it = readings.keys(); it.hasNext(); ) {
                    String sensor = it.next();
                    JSONArray history = readings.getJSONArray(sensor);
                    values.put(sensor, Double.toString(history.getJSONArray(history.length() - 1).getDouble(1)));
                }
                list.put(new JSONObject().put("id", d.getInt("id")).put("deviceType", "ubi").put("name", d.getString("name"))
                        .put("isActive", d.getBoolean("isActive")).put("lastActiveTime", d.getLong("lastActiveTime"))
                        .put("factoryId", d.getString("factoryId")).put("values", values.toString()).toString());
            }
            if (account.getJSONObject("extras").length() > 0) {
                list.put(new JSONObject().put("id", 0).put("deviceType", "extras").put("factoryId", "")
                        .put("name", account.getJSONObject("extras").toString()).toString());
            }
            return new JSONObject().put("status", "OK").put("result", list.toString());
        }
        if (parts[3].equals("manage")) {
            return page(parts[4], "<p>Your " + parts[4] + " integration is linked to " + account.getString("loginName") + ".</p>");
        }
        if (parts[3].equals("add")) {
            String app = p.get("position");
            return page("Add", "0".equals(app) ? "<p><a href=\"http://setup.belranor.com/setup\">Set up a new Ubi</a></p>"
                    : "<p>Link app " + app + " to " + account.getString("loginName") + ".</p>");
        }
        int index = indexOf(devices, "id", parts[3]);
        if (index < 0) {
            return reply(false, "No device " + parts[3]);
        }
        JSONObject d = devices.getJSONObject(index);
        if (parts.length == 5) {
            return reply(true, sensor(d.getJSONObject("readings").optJSONArray(parts[4]), p.get("granularity")).toString());
        }
        if (method.equals("DELETE")) {
            devices.remove(index);
            return reply(true, "device_deleted");
        }
        if (method.equals("POST")) {
            for (String field : new String[]{"name", "timezone", "location", "locationLatLng"}) {
                d.put(field, p.get(field));
            }
            d.put("preferences", new JSONObject(p.get("preferences")));
            return reply(true, "update_success");
        }
        return reply(true, new JSONObject().put("name", d.getString("name")).put("timezone", d.getString("timezone"))
                .put("location", d.getString("location")).put("locationLatLng", d.getString("locationLatLng"))
                .put("preferences", d.getJSONObject("preferences").toString()).toString());
    }

    /** The readings averaged over slots of granularity minutes, with the last reading. */
    private static JSONObject sensor(JSONArray history, String granularity) throws JSONException {
        JSONObject data = new JSONObject().put("timeVals", new JSONArray());
        if (history == null || history.length() == 0) {
            return data.put("lastUpdate", 0).put("lastValue", 0);
        }
        long slot = 60L * Long.parseLong(granularity == null ? "60" : granularity);
        Map<Long, double[]> slots = new LinkedHashMap<>();
        for (int i = 0; i < history.length(); i++) {
            long start = history.getJSONArray(i).getLong(0) / slot * slot;
            double[] sum = slots.containsKey(start) ? slots.get(start) : new double[2];
            sum[0] += history.getJSONArray(i).getDouble(1);
            sum[1]++;
            slots.put(start, sum);
        }
        for (Map.Entry<Long, double[]> s : slots.entrySet()) {
            data.getJSONArray("timeVals").put(new JSONArray().put(s.getKey()).put(s.getValue()[0] / s.getValue()[1]));
        }
        JSONArray last = history.getJSONArray(history.length() - 1);
        return data.put("lastUpdate", last.getLong(0)).put("lastValue", last.getDouble(1));
    }

    private JSONObject utterance(String[] parts, JSONObject account, Map<String, String> p) throws Exception {
        JSONArray utterances = account.getJSONArray("utterances");
        if (parts[parts.length - 1].equals("speak")) {
            // The app encodes the phrase before the query string encodes it again.
            String phrase = URLDecoder.decode(p.get("phrase"), "UTF-8");
            int deviceId = parts.length == 5 ? Integer.parseInt(parts[3]) : -1;
            String answer = "I heard: " + phrase;
            long now = System.currentTimeMillis();
            utterances.put(new JSONObject().put("id", Integer.toString(nextId++)).put("deviceId", deviceId)
                    .put("code", "FROMUSER").put("text", phrase).put("time", now));
            utterances.put(new JSONObject().put("id", Integer.toString(nextId++)).put("deviceId", deviceId)
                    .put("code", "FROMUBI").put("text", answer).put("time", now + 1));
            return reply(true, parts.length == 5 ? "speak_success" : "SPEAK_SUCCESS:" + answer);
        }
        JSONArray page = new JSONArray();
        int offset = Integer.parseInt(p.get("offset"));
        int limit = Integer.parseInt(p.get("limit"));
        int skipped = 0;
        // newest first
        for (int i = utterances.length() - 1; i >= 0 && page.length() < limit; i--) {
            JSONObject u = utterances.getJSONObject(i);
            if (parts.length == 4 && u.getInt("deviceId") != Integer.parseInt(parts[3])) {
                continue;
            }
            if (skipped++ < offset) {
                continue;
            }
            int id = indexOf(account.getJSONArray("devices"), "id", Integer.toString(u.getInt("deviceId")));
            page.put(new JSONObject().put("id", u.getString("id")).put("code", u.getString("code"))
                    .put(u.getString("code").equals("FROMUSER") ? "userUtterance" : "ubiUtterance", u.getString("text"))
                    .put("deviceId", u.getInt("deviceId")).put("time", u.getLong("time"))
                    .put("deviceName", id < 0 ? "UbiCC" : account.getJSONArray("devices").getJSONObject(id).getString("name")).toString());
        }
        return new JSONObject().put("status", "OK").put("result", page.toString());
    }

    private JSONObject contacts(String method, String[] parts, JSONObject account, Map<String, String> p) throws JSONException {
        JSONArray contacts = account.getJSONArray("contacts");
        if (parts.length == 3) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < contacts.length(); i++) {
                list.put(contacts.getJSONObject(i).toString());
            }
            return new JSONObject().put("status", "OK").put("result", list.toString());
        }
        int index = indexOf(contacts, "id", parts[3]);
        if (method.equals("POST")) {
            JSONObject contact = new JSONObject();
            for (String field : new String[]{"displayName", "pronunciation", "phoneNumber", "country", "carrier", "email"}) {
                contact.put(field, p.get(field) == null ? "" : p.get(field));
            }
            if (parts[3].equals("0")) {
                contacts.put(contact.put("id", Integer.toString(nextId++)));
            } else if (index >= 0) {
                contacts.put(index, contact.put("id", parts[3]));
            } else {
                return reply(false, "No contact " + parts[3]);
            }
            return reply(true, "update_success");
        }
        if (index < 0) {
            return reply(false, "No contact " + parts[3]);
        }
        if (method.equals("DELETE")) {
            contacts.remove(index);
            return reply(true, "delete_success");
        }
        return reply(true, contacts.getJSONObject(index).toString());
    }

    private JSONObject setup(String step, JSONObject account, Map<String, String> p) throws JSONException {
        String login = account.getString("loginName");
        String[] device = deviceTokens.get(p.get("accessToken"));
        switch (step) {
            case "token":
                String deviceToken = UUID.randomUUID().toString();
                deviceTokens.put(deviceToken, new String[]{login, null});
                return reply(true, deviceToken);
            case "associate":
                if (device == null || !device[0].equals(login) || !p.get("factoryId").equals(device[1])) {
                    return reply(false, "No Ubi with that token has connected");
                }
                JSONArray devices = account.getJSONArray("devices");
                if (indexOf(devices, "factoryId", device[1]) < 0) {
                    devices.put(new JSONObject().put("id", nextId++).put("name", "Ubi").put("isActive", true)
                            .put("lastActiveTime", System.currentTimeMillis()).put("factoryId", device[1])
                            .put("timezone", "").put("location", "").put("locationLatLng", "")
                            .put("preferences", new JSONObject()).put("readings", new JSONObject()));
                }
                return reply(true, "device_added");
            default:
                return reply(true, device != null && device[0].equals(login) && device[1] != null
                        ? "device_connected" : "device_not_connected");
        }
    }

    private static int indexOf(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The portal's answer: a status and a JSON array, as text, of the given values. */
    private static JSONObject reply(boolean ok, String... values) {
        JSONArray result = new JSONArray();
        for (String v : values) {
            result.put(v);
        }
        try {
            return new JSONObject().put("status", ok ? "OK" : "ERROR").put("result", result.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String page(String title, String content) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>";
    }

    /** The query string, then a form or JSON body, as one map of strings. */
    private static Map<String, String> params(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody(), APP_CHARSET);
        // the query string is UTF-8, a form body is in the app's charset
        String[][] forms = {{query, "UTF-8"}, {body.startsWith("{") ? null : body, APP_CHARSET.name()}};
        for (String[] form : forms) {
            if (form[0] != null && !form[0].isEmpty()) {
                for (String pair : form[0].split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], form[1]), kv.length > 1 ? URLDecoder.decode(kv[1], form[1]) : "");
                }
            }
        }
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, json.isNull(key) ? null : json.get(key).toString());
            }
        }
        return params;
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
