/*
 * Stand-in for the key server, the backend that Assets.requestKumulos posts to: an HTTP server on
 * 127.0.0.1 (ephemeral port) that checks hashedKey = MD5(secret + salt), keeps shared keys, the
 * messages that carry their links to guests, and usage logs in memory, and answers
 * {"responseCode":1,"payload":...} (responseCode 0 and a responseMessage on failure).
 * Methods: upload_key(sn, key) -> new expid; send_key(expid, email, name, from, link) -> 1;
 * get_key(expid) -> [{expid, key, updated}]; upload_log(sn, expid, tstamp, action) -> new logID;
 * get_log(sn, logid) -> [{logID, expid, tstamp, action}] with logID above logid.
 *
 * Use: KeyServer server = new KeyServer("YOUR_KUMULOS_SECRET_KEY");
 * System.setProperty("keychain.kumulos.url", server.getUrlPattern()); ... server.stop();
 */
package eu.syderio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the key-server methods from lists kept only in memory, so everything stored is lost on
 * stop and each new instance starts empty, unlike a real backend. handle reads the urlencoded form
 * body, checks hashedKey against MD5 of the secret and salt, strips the params[...] wrappers and
 * hands the rest to call, whose switch adds to or reads the keys, messages and logs lists. The
 * synchronized handle and accessors let tests read these lists while requests run.
 */
public class KeyServer implements HttpHandler {
    private final String secret;
    private final HttpServer server;
    private final List<JSONObject> keys = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> logs = new ArrayList<>();

    public KeyServer(String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The value for the system property keychain.kumulos.url: api key and method go into the %s. */
    public String getUrlPattern() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/%s/%s.json";
    }

    public void stop() {
        server.stop(0);
    }

    /** The links sent to this e-mail address, oldest first. */
    public synchronized List<String> getSentLinks(String email) {
        List<String> links = new ArrayList<>();
        for (JSONObject message : messages) {
            if (email.equals(message.optString("email"))) {
                links.add(message.optString("link"));
            }
        }
        return links;
    }

    /** The stored key with this id ({expid, sn, key, updated}), or null. */
    public synchronized JSONObject getKey(String expid) {
        return findKey(expid);
    }

    /** The usage logs stored for this serial number, oldest first. */
    public synchronized List<JSONObject> getLogs(String sn) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject log : logs) {
            if (sn.equals(log.optString("sn"))) {
                found.add(log);
            }
        }
        return found;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject response = new JSONObject();
        try {
            Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
            String path = exchange.getRequestURI().getPath();
            // Only the last path segment is used to pick the method, so the api key in the URL
            // pattern is ignored here and any value is accepted.
            String method = path.substring(path.lastIndexOf('/') + 1).replace(".json", "");
            String salt = form.get("salt");
            if (salt == null || !md5(secret + salt).equalsIgnoreCase(form.get("hashedKey"))) {
                fail(response, "invalid hashedKey");
            } else {
                Map<String, String> params = new HashMap<>();
                for (Map.Entry<String, String> entry : form.entrySet()) {
                    if (entry.getKey().startsWith("params[") && entry.getKey().endsWith("]")) {
                        params.put(entry.getKey().substring(7, entry.getKey().length() - 1), entry.getValue());
                    }
                }
                call(method, params, response);
            }
        } catch (Exception e) {
            try {
                fail(response, String.valueOf(e));
            } catch (JSONException ignored) {
            }
        }
        byte[] body = response.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private void call(String method, Map<String, String> params, JSONObject response) throws JSONException {
        switch (method) {
            case "upload_key": {
                if (empty(params, "sn", "key")) {
                    fail(response, "sn and key are required");
                    return;
                }
                JSONObject key = new JSONObject();
                key.put("expid", String.valueOf(keys.size() + 1));
                key.put("sn", params.get("sn"));
                key.put("key", params.get("key"));
                key.put("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                keys.add(key);
                ok(response, key.getString("expid"));
                return;
            }
            case "send_key": {
                if (empty(params, "expid", "email", "link") || findKey(params.get("expid")) == null) {
                    fail(response, "a known expid, email and link are required");
                    return;
                }
                messages.add(new JSONObject(params));
                ok(response, 1);
                return;
            }
            case "get_key": {
                JSONArray rows = new JSONArray();
                JSONObject key = findKey(params.get("expid"));
                if (key != null) {
                    rows.put(key);
                }
                ok(response, rows);
                return;
            }
            case "upload_log": {
                if (empty(params, "sn", "expid", "tstamp", "action")) {
                    fail(response, "sn, expid, tstamp and action are required");
                    return;
                }
                JSONObject log = new JSONObject();
                log.put("logID", logs.size() + 1);
                log.put("sn", params.get("sn"));
                log.put("expid", params.get("expid"));
                log.put("tstamp", Long.parseLong(params.get("tstamp")));
                log.put("action", Integer.parseInt(params.get("action")));
                logs.add(log);
                ok(response, log.getInt("logID"));
                return;
            }
            case "get_log": {
                if (empty(params, "sn")) {
                    fail(response, "sn is required");
                    return;
                }
                long after = params.get("logid") != null ? Long.parseLong(params.get("logid")) : 0;
                JSONArray rows = new JSONArray();
                for (JSONObject log : logs) {
                    if (params.get("sn").equals(log.getString("sn")) && log.getLong("logID") > after) {
                        rows.put(log);
                    }
                }
                ok(response, rows);
                return;
            }
            default:
                fail(response, "unknown method " + method);
        }
    }

    private JSONObject findKey(String expid) {
        for (JSONObject key : keys) {
            if (key.optString("expid").equals(expid)) {
                return key;
            }
        }
        return null;
    }

    private static boolean empty(Map<String, String> params, String... names) {
        for (String name : names) {
            if (params.get(name) == null || params.get(name).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static void ok(JSONObject response, Object payload) throws JSONException {
        response.put("responseCode", 1);
        response.put("responseMessage", "Success");
        response.put("payload", payload);
    }

    private static void fail(JSONObject response, String message) throws JSONException {
        response.put("responseCode", 0);
        response.put("responseMessage", message);
    }

    private static String readBody(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
