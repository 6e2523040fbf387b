package tv.melsadex.adserver;

// Stand-in for the Melsadex ad service: a small HTTP server on 127.0.0.1 answering ad requests
// (GET .../ad?pid=<placement id>) from its data file ads.json, with no fill for an unknown placement,
// serving the SDK's remote config (GET /remote_config_v5.json) from the data's remoteConfig and the
// newer script archive lib-js.zip (VERSION 34) to the SDK's asset updater; answers are gzipped when
// the request accepts gzip. Every other request (the SDK's error reports, slot pixels) is recorded
// and answered 204.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

public class AdServer {

    private final JSONObject placements;
    private final JSONObject remoteConfig;
    private HttpServer server;
    private String baseUrl;
    /** "METHOD path?query" of each request, then its body when it has one, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public AdServer(JSONObject data) throws JSONException {
        this.placements = data.getJSONObject("placements");
        this.remoteConfig = data.optJSONObject("remoteConfig");
    }

    /** The server with its shipped data file. */
    public static AdServer withShippedData() throws IOException, JSONException {
        try (InputStream in = AdServer.class.getResourceAsStream("ads.json")) {
            return new AdServer(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Listens on 127.0.0.1 at the port of the given address (0: any free port); returns its base URL.
     * The SDK config names its ad endpoint as base + "ad" (the remote config: base + "v5/ad"), the
     * archive as base + "lib-js.zip".
     */
    public String start(String address) throws IOException {
        int port = Math.max(URI.create(address).getPort(), 0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String request = method + " " + uri + (body.isEmpty() ? "" : " " + body);
        requests.add(request);
        System.out.println("[ad-server] " + request);
        try {
            if (uri.getPath().endsWith("/ad")) {
                String pid = query(uri.getRawQuery(), "pid");
                send(exchange, 200, "application/json", ad(pid).toString().getBytes(StandardCharsets.UTF_8));
            } else if (uri.getPath().equals("/remote_config_v5.json")) {
                send(exchange, 200, "application/json", remoteConfig.toString().replace("{base}", baseUrl).getBytes(StandardCharsets.UTF_8));
            } else if (uri.getPath().equals("/lib-js.zip")) {
                URL archive = AdServer.class.getResource("lib-js.zip");
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                exchange.getResponseHeaders().add("Last-Modified",
                        format.format(new Date(archive.openConnection().getLastModified())));
                byte[] bytes;
                try (InputStream in = archive.openStream()) {
                    bytes = readAll(in);
                }
                if (method.equals("HEAD")) {
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                } else {
                    send(exchange, 200, "application/zip", bytes);
                }
            } else {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        } catch (JSONException e) {
            send(exchange, 500, "application/json", ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A new request id and the slot pixel for it, with the placement's ad if the data has one.
     */
    private JSONObject ad(String pid) throws JSONException {
        String requestId = UUID.randomUUID().toString();
        JSONObject answer = new JSONObject()
                .put("requestId", requestId)
                .put("adSlotVisible", new JSONArray().put(baseUrl + "pixel/slot?pid=" + pid + "&rid=" + requestId));
        if (pid != null && placements.has(pid)) {
            answer.put("ad", new JSONObject(placements.getJSONObject(pid).toString().replace("{base}", baseUrl)));
        }
        return answer;
    }

    private static String query(String rawQuery, String name) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream gzip = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
                out.write(bytes);
            }
            System.out.println("[ad-server]   answered gzip: " + bytes.length + " bytes in " + gzip.size());
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            bytes = gzip.toByteArray();
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
