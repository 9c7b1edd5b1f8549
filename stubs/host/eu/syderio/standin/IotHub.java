/*
 * Stand-in for an IoT hub on the local network, the one App.discoverGateways finds and
 * Assets.getNearbyDevices / Assets.requestLocalOpen talk to. It announces itself over mDNS on the
 * loopback interface only (JmDNS bound to 127.0.0.1) as an "_http._tcp" service under the name
 * prefix App matches, with TXT deviceID, hw, type, model and sw, and serves HTTP on
 * 127.0.0.1:8081: GET / lists the gates in its reach as JSON; POST /inbound runs the request's
 * tasks on the gate it names as "peripheral": CONNECT with the PIN in hex, which the gate checks,
 * then the WRITE of the open value. It answers 200 with the outcome, 403 when the gate refuses the
 * PIN, 404 for a gate out of its reach.
 *
 * Use: System.setProperty("keychain.hub.host", "127.0.0.1"); IotHub hub = new IotHub("hub-1",
 * gate1, gate2); ... hub.stop();
 */
package eu.syderio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import eu.syderio.gate.GateManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class IotHub implements HttpHandler {

    /** The service name prefix App.discoverGateways reports. */
    public static final String NAME_PREFIX = "iBlue IoT HUB";
    public static final int PORT = 8081;

    private final String deviceId;
    private final GateStandIn[] gates;
    private final HttpServer server;
    private final JmDNS jmdns;

    public IotHub(String deviceId, GateStandIn... gates) throws IOException {
        this.deviceId = deviceId;
        this.gates = gates;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this);
        server.start();
        Map<String, String> txt = new HashMap<>();
        txt.put("deviceID", deviceId);
        txt.put("hw", "1.0");
        txt.put("type", "hub");
        txt.put("model", "stand-in");
        txt.put("sw", "1.0");
        jmdns = JmDNS.create(InetAddress.getLoopbackAddress(), deviceId);
        jmdns.registerService(ServiceInfo.create("_http._tcp.local.", NAME_PREFIX + " " + deviceId, PORT, 0, 0, txt));
    }

    public void stop() throws IOException {
        server.stop(0);
        jmdns.unregisterAllServices();
        jmdns.close();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            answer.put("deviceID", deviceId);
            if ("GET".equals(exchange.getRequestMethod()) && "/".equals(exchange.getRequestURI().getPath())) {
                JSONArray devices = new JSONArray();
                for (GateStandIn gate : gates) {
                    if (gate.isInRange()) {
                        devices.put(new JSONObject().put("peripheral", gate.getAddress()).put("name", gate.getName()).put("rssi", gate.getRssi()));
                    }
                }
                answer.put("devices", devices);
            } else if ("POST".equals(exchange.getRequestMethod()) && "/inbound".equals(exchange.getRequestURI().getPath())) {
                status = inbound(new JSONObject(readBody(exchange.getRequestBody())), answer);
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private int inbound(JSONObject request, JSONObject answer) throws JSONException {
        String peripheral = request.getString("peripheral");
        JSONObject tasks = request.getJSONObject("tasks");
        answer.put("mid", request.optString("mid")).put("peripheral", peripheral);
        GateStandIn gate = null;
        for (GateStandIn candidate : gates) {
            if (candidate.getAddress().equalsIgnoreCase(peripheral) && candidate.isInRange()) {
                gate = candidate;
            }
        }
        if (gate == null) {
            answer.put("status", "not_found");
            return 404;
        }
        byte[] pin = GateManager.hexStringToByteArray(tasks.getJSONObject("CONNECT").getString("pin"));
        JSONObject write = tasks.optJSONObject("WRITE");
        boolean opens = write != null && GateManager.Open.replace("-", "").equalsIgnoreCase(write.optString("characteristic"))
                && Integer.parseInt(write.optString("value", "00"), 16) != 0;
        if (!gate.openByHub(pin, opens)) {
            answer.put("status", "pin_refused");
            return 403;
        }
        answer.put("status", "done").put("open", gate.isOpen());
        return 200;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
