// Stand-in for the version server that Assets.versionChecking asks: an HTTP server on 127.0.0.1
// (ephemeral port) that compares the app version in the request's User-Agent
// ("name/Android/flavour/version/build") with the latest version it was started with, and answers
// the newVersion/title/message/link JSON that MainActivity's version check reads.
package eu.syderio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VersionServer {

    public static final String URL_PROPERTY = "keychain.version.url";

    private final String latestVersion;
    private final String link;
    private HttpServer server;

    public VersionServer(String latestVersion, String link) {
        this.latestVersion = latestVersion;
        this.link = link;
    }

    /** Starts serving and points the app at this server through the system property. */
    public VersionServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/version.json", this::answer);
        server.start();
        System.setProperty(URL_PROPERTY, getUrl());
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/version.json";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String installed = null;
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        for (String part : userAgent == null ? new String[0] : userAgent.split("/")) {
            if (part.matches("\\d+(\\.\\d+)+")) {
                installed = part;
                break;
            }
        }
        int status = 200;
        String body;
        if (installed == null) {
            status = 400;
            body = "{\"error\":\"no version in the User-Agent\"}";
        } else if (compare(latestVersion, installed) > 0) {
            body = json(true, "New version " + latestVersion,
                    "Version " + latestVersion + " is available. You have version " + installed + ".");
        } else {
            body = json(false, "", "Version " + installed + " is up to date.");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String json(boolean newVersion, String title, String message) {
        return String.format("{\"newVersion\":%b,\"title\":\"%s\",\"message\":\"%s\",\"link\":\"%s\"}",
                newVersion, escape(title), escape(message), escape(link));
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Compares dotted versions number by number; a missing number counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
