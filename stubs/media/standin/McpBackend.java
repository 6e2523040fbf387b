/*
 * Playlists are built from the data file, but relative URLs in it are prefixed with the base URL
 * that start fixes, so start must run before any request. A request is routed by its first path
 * segment and, except for media, answered with JSON. An unknown path gets a 404 error object, and
 * a failing JSON lookup gets a 500 error object.
 */
package media.standin;

// Stand-in for the MCP playlist backend (the video platform's playlist service): a small HTTP server
// on 127.0.0.1 answering from its data file (mcp-data.json) and from the request (playlists with each
// video's view-ping address, feeds, VAST, a channel's program metadata by event id), and serving
// audio media of the length a request asks. It records every request it is sent, tracking and view
// pings among them.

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class McpBackend {

    private final JSONObject data;
    private HttpServer server;
    private String baseUrl;
    /** "METHOD path?query" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public McpBackend(JSONObject data) {
        this.data = data;
    }

    /** The backend with its shipped data file. */
    public static McpBackend withShippedData() throws IOException, JSONException {
        try (InputStream in = McpBackend.class.getResourceAsStream("mcp-data.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new McpBackend(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Listens on 127.0.0.1 at the port of the given address (0: any free port); returns its base URL.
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
        requests.add(exchange.getRequestMethod() + " " + uri);
        System.out.println("[mcp-backend] " + exchange.getRequestMethod() + " " + uri);
        String[] path = uri.getPath().substring(1).split("/");
        Map<String, String> query = query(uri.getRawQuery());
        if (path[0].equals("media") && path[path.length - 1].endsWith(".mp3")) {
            // MPEG-1 layer III frame headers (128 kbit/s, 44.1 kHz, mono) with empty payloads, for
            // the seconds asked
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC4;
            // Unlike a real media server, the body is only silent frames. Each frame covers 1152
            // samples at 44.1 kHz, so seconds=2 gives 2 × 44100 / 1152 = 76.56, truncated to 76
            // frames of 417 bytes, which is 31692 bytes.
            int frames = (int) (Double.parseDouble(query.getOrDefault("seconds", "1")) * 44100 / 1152);
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, (long) frame.length * frames);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < frames; i++) {
                    out.write(frame);
                }
            }
            return;
        }
        int code = 200;
        String body;
        try {
            if ((path[0].equals("mcp") || path[0].equals("mcpdirect")) && path.length == 2 && data.getJSONObject("videos").has(path[1])) {
                body = playlist(path[1], "true".equals(query.get("failover")), query.get("paln")).toString();
            } else if (path[0].equals("feed") && path.length == 2 && data.getJSONObject("feeds").has(path[1])) {
                body = data.getJSONObject("feeds").getJSONObject(path[1]).toString();
            } else if (path[0].equals("vast") && path.length == 2 && data.getJSONObject("vast").has(path[1])) {
                body = data.getJSONObject("vast").getString(path[1]);
            } else if (path[0].equals("event") && data.getJSONObject("events").has(query.getOrDefault("id", ""))) {
                body = new JSONObject().put("event", data.getJSONObject("events").getJSONObject(query.get("id"))).toString();
            } else if (path[0].equals("track") || path[0].equals("ping")) {
                body = "{}";
            } else {
                code = 404;
                body = new JSONObject().put("error", "unknown " + uri.getPath()).toString();
            }
        } catch (JSONException e) {
            code = 500;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The video's ads (their click-tracking URLs carrying the PAL nonce, if sent) then its content; the content's
     * failover URLs on a failover request; the video's info and its view-ping address.
     */
    private JSONObject playlist(String id, boolean failover, String nonce) throws JSONException {
        JSONObject video = data.getJSONObject("videos").getJSONObject(id);
        JSONArray items = new JSONArray();
        JSONArray ads = video.optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject ad = new JSONObject(data.getJSONObject("ads").getJSONObject(ads.getString(i)).toString());
            JSONArray tracking = ad.optJSONArray("clicktracking");
            for (int t = 0; tracking != null && t < tracking.length(); t++) {
                tracking.put(t, resolve(tracking.getString(t)) + (nonce != null ? "?paln=" + nonce : ""));
            }
            String url = resolve(ad.getString("url"));
            items.put(new JSONObject().put("kind", ad.optBoolean("vast") ? "vast" : "ad").put("vod", true)
                    .put("duration", ad.getInt("duration")).put("urls", new JSONArray().put(url)).put("ad", ad));
        }
        JSONArray urls = new JSONArray();
        JSONArray source = failover && video.has("failoverUrls") ? video.getJSONArray("failoverUrls") : video.getJSONArray("urls");
        for (int i = 0; i < source.length(); i++) {
            urls.put(resolve(source.getString(i)));
        }
        boolean vod = video.optBoolean("vod", true);
        items.put(new JSONObject().put("kind", "content").put("vod", vod).put("duration", video.optInt("duration"))
                .put("urls", urls).put("tracking", new JSONArray().put(baseUrl + "track/" + id)));
        JSONObject info = new JSONObject().put("mcp_id", id).put("def_title", video.optString("title"))
                .put("upload_id", video.optString("upload_id")).put("duration", video.optInt("duration")).put("video_type", vod ? "1" : "2");
        return new JSONObject().put("video", info).put("metadata", video.optJSONObject("metadata")).put("items", items)
                .put("viewPing", resolve(video.getString("viewPing")));
    }

    private String resolve(String url) {
        return url.contains("://") ? url : baseUrl + url;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }
}
