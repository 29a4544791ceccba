package de.vellenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the patient record web service: an HTTP server on 127.0.0.1 with isAlive,
 * register, push and unregister/SERIAL, basic auth when a user is set. It answers register with
 * the patient name it holds for the master, push with the offset in ms between its clock and the
 * newest sendTimeFromDevice, and keeps what it received.
 */
public class WebService {

    private final HttpServer server;
    private final Map<String, String> patients = new HashMap<String, String>();
    private String authorization;

    /** Register bodies, pushed records (decoded messageContent), unregistered serials. */
    public final List<JSONObject> registrations = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> pushed = new CopyOnWriteArrayList<JSONObject>();
    public final List<byte[]> pushedContent = new CopyOnWriteArrayList<byte[]>();
    public final List<String> unregistered = new CopyOnWriteArrayList<String>();
    public final List<String> pushEncodings = new CopyOnWriteArrayList<String>();

    public WebService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app takes as its web service URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addPatient(String masterName, String displayName) {
        patients.put(masterName, displayName);
    }

    /** From now on every request needs this user and password. */
    public void requireAuth(String user, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        if (authorization != null
                && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "text/plain", "unauthorized");
            return;
        }
        try {
            if (path.equals("/isAlive")) {
                reply(exchange, 200, "text/plain", "alive");
            } else if (path.equals("/register")) {
                JSONObject master = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String name = patients.get(master.getString("MasterName"));
                if (name == null) {
                    reply(exchange, 404, "text/plain", "unknown master");
                    return;
                }
                registrations.add(master);
                JSONObject payload = new JSONObject().put("displayName", name);
                reply(exchange, 200, "application/json", new JSONObject().put("payload", payload).toString());
            } else if (path.equals("/push")) {
                pushEncodings.add(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Encoding")));
                JSONArray frames = new JSONArray(new String(body, StandardCharsets.UTF_8));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                long newest = Long.MIN_VALUE;
                for (int i = 0; i < frames.length(); i++) {
                    JSONObject frame = frames.getJSONObject(i);
                    pushedContent.add(Base64.getDecoder().decode(frame.getString("messageContent")));
                    pushed.add(frame);
                    newest = Math.max(newest, format.parse(frame.getString("sendTimeFromDevice")).getTime());
                }
                long offset = newest == Long.MIN_VALUE ? 0 : System.currentTimeMillis() - newest;
                reply(exchange, 200, "text/plain", Long.toString(offset));
            } else if (path.startsWith("/unregister/")) {
                String serial = path.substring("/unregister/".length());
                boolean known = false;
                for (JSONObject r : registrations) {
                    known |= r.getString("MasterName").equals(serial);
                }
                if (known) {
                    unregistered.add(serial);
                }
                reply(exchange, known ? 200 : 404, "text/plain", serial);
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (org.json.JSONException | ParseException e) {
            reply(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
