/*
 * Stand-in for an IPTV panel that speaks the Xtream Codes API, for the tests and the start
 * example: no real panel can be had here. It serves 127.0.0.1 on a free port with
 * com.sun.net.httpserver and computes every answer from catalogue.json beside it and the request:
 * - /player_api.php: login (user_info), categories, streams filtered by category_id, series info,
 *   VOD info and short EPG (titles in Base64, as panels send them);
 * - /live|movie|series/<user>/<pass>/<id>.<ext>: a WAV of silence as long as the item's duration,
 *   made on request (404 for a wrong user, password or id);
 * - paths under a "moved" prefix: a 302 to the same path without it.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

public final class PanelStub implements AutoCloseable {
    private static final int RATE = 8000; // WAV: 8 kHz, 16-bit, mono
    private final JSONObject cat;
    private final JSONObject user;
    private final String username, password;
    private final HttpServer server;

    private PanelStub(JSONObject cat) throws Exception {
        this.cat = cat;
        this.user = cat.getJSONObject("user");
        username = user.getString("username");
        password = user.getString("password");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "panel-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the stand-in on a free port with stubs/panel/catalogue.json. */
    public static PanelStub start() throws Exception {
        return new PanelStub(new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/panel/catalogue.json")), StandardCharsets.UTF_8)));
    }

    /** Host and port, as an account's server field. */
    public String server() { return "127.0.0.1:" + server.getAddress().getPort(); }
    public String user() { return username; }
    public String pass() { return password; }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            JSONArray moved = cat.optJSONArray("moved");
            for (int i = 0; moved != null && i < moved.length(); i++) {
                String prefix = moved.getString(i);
                if (path.startsWith(prefix + "/")) {
                    ex.getResponseHeaders().set("Location", path.substring(prefix.length()) + (query == null ? "" : "?" + query));
                    send(ex, 302, "text/plain", new byte[0]);
                    return;
                }
            }
            if (path.equals("/player_api.php")) {
                Object body = api(params(query));
                send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] wav = stream(path);
            if (wav == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "audio/wav", wav);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) continue;
            p.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private boolean authorized(String u, String p) {
        return user().equals(u) && pass().equals(p);
    }

    private Object api(Map<String, String> p) throws Exception {
        if (!authorized(p.get("username"), p.get("password"))) {
            return new JSONObject().put("user_info", new JSONObject().put("auth", 0));
        }
        String action = p.getOrDefault("action", "");
        String catId = p.get("category_id");
        switch (action) {
            case "": return login();
            case "get_live_categories": return categories("live_categories");
            case "get_vod_categories": return categories("vod_categories");
            case "get_series_categories": return categories("series_categories");
            case "get_live_streams": return streams("live", catId);
            case "get_vod_streams": return streams("movies", catId);
            case "get_series": return streams("series", catId);
            case "get_series_info": return seriesInfo(p.get("series_id"));
            case "get_vod_info": return vodInfo(p.get("vod_id"));
            case "get_short_epg": return shortEpg(p.get("stream_id"), p.get("limit"));
            default: return new JSONObject().put("error", "unknown action " + action);
        }
    }

    private JSONObject login() throws Exception {
        // A real panel sends a fixed expiry date; here it is recomputed from the current time on
        // every login, so expires_in_days always stays the number of days remaining.
        long exp = System.currentTimeMillis() / 1000 + user.getLong("expires_in_days") * 86400;
        return new JSONObject().put("user_info", new JSONObject()
                .put("auth", 1)
                .put("username", user())
                .put("status", user.getString("status"))
                .put("exp_date", String.valueOf(exp))
                .put("is_trial", user.getBoolean("is_trial") ? "1" : "0")
                .put("active_cons", String.valueOf(user.getInt("active_cons")))
                .put("max_connections", String.valueOf(user.getInt("max_connections"))));
    }

    private JSONArray categories(String name) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray src = cat.getJSONArray(name);
        for (int i = 0; i < src.length(); i++) {
            JSONObject c = src.getJSONObject(i);
            out.put(new JSONObject().put("category_id", c.getString("id"))
                    .put("category_name", c.getString("name")).put("parent_id", 0));
        }
        return out;
    }

    private JSONArray streams(String list, String catId) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray src = cat.getJSONArray(list);
        boolean series = list.equals("series");
        for (int i = 0; i < src.length(); i++) {
            JSONObject s = src.getJSONObject(i);
            if (catId != null && !catId.isEmpty() && !catId.equals(s.getString("category"))) continue;
            JSONObject o = new JSONObject().put("num", i + 1).put("name", s.getString("name"))
                    .put(series ? "series_id" : "stream_id", s.getInt("id"))
                    .put(series ? "cover" : "stream_icon", "")
                    .put("category_id", s.getString("category"));
            if (list.equals("live")) o.put("stream_type", "live");
            if (list.equals("movies")) o.put("stream_type", "movie").put("container_extension", s.getString("ext"));
            if (s.has("rating")) o.put("rating", s.getString("rating"));
            if (s.has("rating_5based")) o.put("rating_5based", s.getDouble("rating_5based"));
            if (s.has("added")) o.put("added", String.valueOf(s.getLong("added")));
            if (s.has("last_modified")) o.put("last_modified", String.valueOf(s.getLong("last_modified")));
            out.put(o);
        }
        return out;
    }

    private static JSONObject find(JSONArray list, String id) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).getInt("id")).equals(id)) return list.getJSONObject(i);
        }
        return null;
    }

    private static String hms(int secs) {
        return String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    private JSONObject seriesInfo(String id) throws Exception {
        JSONObject s = find(cat.getJSONArray("series"), id);
        if (s == null) return new JSONObject().put("info", new JSONObject()).put("episodes", new JSONArray());
        JSONObject episodes = new JSONObject();
        JSONArray seasons = new JSONArray();
        JSONObject bySeason = s.getJSONObject("seasons");
        for (Iterator<String> it = bySeason.keys(); it.hasNext(); ) {
            String season = it.next();
            seasons.put(new JSONObject().put("season_number", Integer.parseInt(season)));
            JSONArray out = new JSONArray();
            JSONArray src = bySeason.getJSONArray(season);
            for (int i = 0; i < src.length(); i++) {
                JSONObject e = src.getJSONObject(i);
                out.put(new JSONObject().put("id", String.valueOf(e.getInt("id")))
                        .put("episode_num", e.getInt("episode_num")).put("title", e.getString("title"))
                        .put("container_extension", e.optString("ext", "mp4")).put("season", Integer.parseInt(season))
                        .put("info", new JSONObject().put("movie_image", "")
                                .put("plot", s.getString("name") + ": " + e.getString("title"))
                                .put("duration_secs", e.getInt("duration")).put("duration", hms(e.getInt("duration")))));
            }
            episodes.put(season, out);
        }
        return new JSONObject().put("seasons", seasons).put("episodes", episodes)
                .put("info", new JSONObject().put("name", s.getString("name")).put("cover", "")
                        .put("plot", s.getString("plot")).put("rating", s.optString("rating")));
    }

    private JSONObject vodInfo(String id) throws Exception {
        JSONObject m = find(cat.getJSONArray("movies"), id);
        if (m == null) return new JSONObject().put("info", new JSONArray()).put("movie_data", new JSONArray());
        return new JSONObject()
                .put("info", new JSONObject().put("name", m.getString("name")).put("plot", m.getString("plot"))
                        .put("rating", m.optString("rating")).put("duration_secs", m.getInt("duration"))
                        .put("duration", hms(m.getInt("duration"))))
                .put("movie_data", new JSONObject().put("stream_id", m.getInt("id")).put("name", m.getString("name"))
                        .put("category_id", m.getString("category")).put("container_extension", m.getString("ext")));
    }

    private JSONObject shortEpg(String streamId, String limit) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject ch = find(cat.getJSONArray("live"), streamId);
        JSONArray epg = ch == null ? null : ch.optJSONArray("epg");
        int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Unlike a real panel's published schedule, listings here are made up on each request:
        // they start at the top of the current hour and follow one another by each entry's
        // minutes.
        long start = System.currentTimeMillis() / 3600000 * 3600; // programmes run from the current hour
        for (int i = 0; epg != null && i < epg.length() && i < max; i++) {
            JSONObject e = epg.getJSONObject(i);
            long end = start + e.getInt("minutes") * 60L;
            out.put(new JSONObject().put("id", String.valueOf(i + 1)).put("channel_id", streamId)
                    .put("title", Base64.getEncoder().encodeToString(e.getString("title").getBytes(StandardCharsets.UTF_8)))
                    .put("start", f.format(new Date(start * 1000))).put("end", f.format(new Date(end * 1000)))
                    .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(end)));
            start = end;
        }
        return new JSONObject().put("epg_listings", out);
    }

    /** /kind/user/pass/id.ext -> WAV of silence, or null when anything doesn't match. */
    private byte[] stream(String path) throws Exception {
        String[] parts = path.split("/");
        if (parts.length != 5 || !authorized(parts[2], parts[3])) return null;
        // The extension is ignored: any matching live, movie or episode id returns the same silent
        // WAV sized to the item's duration, whereas a real panel streams the item's media in the
        // requested format.
        int dot = parts[4].lastIndexOf('.');
        String id = dot < 0 ? parts[4] : parts[4].substring(0, dot);
        JSONObject item = null;
        if (parts[1].equals("live")) item = find(cat.getJSONArray("live"), id);
        else if (parts[1].equals("movie")) item = find(cat.getJSONArray("movies"), id);
        else if (parts[1].equals("series")) {
            JSONArray series = cat.getJSONArray("series");
            for (int i = 0; i < series.length() && item == null; i++) {
                JSONObject seasons = series.getJSONObject(i).getJSONObject("seasons");
                for (Iterator<String> it = seasons.keys(); it.hasNext() && item == null; ) {
                    item = find(seasons.getJSONArray(it.next()), id);
                }
            }
        }
        return item == null ? null : silence(item.getInt("duration"));
    }

    private static byte[] silence(int seconds) {
        int data = seconds * RATE * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        return b.array();
    }
}
