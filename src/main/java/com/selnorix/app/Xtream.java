package com.selnorix.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fala com a API Xtream Codes: login, categorias e listas. */
public class Xtream {
    public static final String USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20";

    /**
     * Goes through Double so "12.9" or "1.7E9" are accepted and truncated, e.g. "12.9" gives 12;
     * null, blank, "null" or unparsable text gives 0.
     */
    static long parseLongSafe(String s) {
        if (s == null) return 0;
        s = s.trim();
        if (s.isEmpty() || s.equalsIgnoreCase("null")) return 0;
        try {
            return (long) Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same parsing as parseLongSafe but returns the caller's default on missing or bad input,
     * which lets -1 mean unknown for connection counts.
     */
    static int parseIntSafe(String s, int dflt) {
        if (s == null) return dflt;
        s = s.trim();
        if (s.isEmpty() || s.equalsIgnoreCase("null")) return dflt;
        try {
            return (int) Double.parseDouble(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    /** Dados da assinatura lidos do login Xtream (exp_date, is_trial, conexões). */
    public static class AccountInfo {
        public String username = "";
        public String status = "";
        public boolean isTrial = false;
        /** Timestamp Unix (segundos) da expiração; 0 = sem data / desconhecida. */
        public long expDateSec = 0;
        /**
         * -1 means the panel did not send the value; connectionsText shows it as "?".
         */
        public int activeCons = -1;
        public int maxCons = -1;

        public boolean hasExpiry() { return expDateSec > 0; }

        public boolean isExpired(long nowSec) {
            // A subscription whose expiry second equals nowSec already counts as expired.
            return hasExpiry() && expDateSec <= nowSec;
        }

        /** Dias inteiros restantes (arredondando para cima); -1 se sem data, 0 se já venceu. */
        public long daysRemaining(long nowSec) {
            if (!hasExpiry()) return -1;
            long diff = expDateSec - nowSec;
            if (diff <= 0) return 0;
            // Any started day counts as a whole day: 90000 seconds left gives (90000 + 86399) /
            // 86400 = 2.
            return (diff + 86399) / 86400;
        }

        /**
         * Nível de alerta para trocar a cor do vencimento:
         *  -1 = sem data, 0 = normal, 1 = atenção (restam 7 dias ou menos),
         *  2 = expirado.
         */
        public int expiryLevel(long nowSec) {
            if (!hasExpiry()) return -1;
            if (isExpired(nowSec)) return 2;
            long days = daysRemaining(nowSec);
            // Checked only after the expired case, so level 1 covers 1 to 7 remaining days.
            if (days <= 7) return 1;
            return 0;
        }

        /** Data legível de vencimento no fuso do celular. */
        public String expiryDateText() {
            if (!hasExpiry()) return "Sem data de expiração";
            try {
                SimpleDateFormat f = new SimpleDateFormat(
                    "dd/MM/yyyy 'às' HH:mm", new java.util.Locale("pt", "BR"));
                return f.format(new java.util.Date(expDateSec * 1000L));
            } catch (Throwable t) {
                return "data informada pela lista";
            }
        }

        public String statusText() {
            String s = status == null ? "" : status.trim().toLowerCase();
            String base;
            // Known panel statuses are translated; any other non-empty status is shown as sent,
            // trimmed, and an empty one becomes a dash.
            if (s.equals("active")) base = "Ativo";
            else if (s.equals("expired")) base = "Expirado";
            else if (s.equals("banned")) base = "Bloqueado";
            else if (s.equals("disabled")) base = "Desativado";
            else if (s.isEmpty()) base = "—";
            else base = status.trim();
            if (isTrial) base += " (teste/trial)";
            return base;
        }

        public String connectionsText() {
            // Returns "" only when both counts are unknown; if just one is known, the other shows
            // as "?", e.g. "2 de ? conexões em uso".
            if (activeCons < 0 && maxCons < 0) return "";
            String a = activeCons < 0 ? "?" : String.valueOf(activeCons);
            String m = maxCons < 0 ? "?" : String.valueOf(maxCons);
            return a + " de " + m + " conexões em uso";
        }

        /**
         * Combines expiry and connection texts into one line; a known expiry in the future also
         * adds the day count from daysRemaining, with the singular form for exactly one day.
         */
        public String summaryText(long nowSec) {
            StringBuilder sb = new StringBuilder();
            if (!hasExpiry()) {
                sb.append("Acesso sem data de expiração");
            } else if (isExpired(nowSec)) {
                sb.append("\u26A0 Acesso expirado em ").append(expiryDateText());
            } else {
                long days = daysRemaining(nowSec);
                sb.append("Acesso até ").append(expiryDateText());
                if (days == 1) sb.append(" • falta 1 dia");
                else sb.append(" • faltam ").append(days).append(" dias");
            }
            String conn = connectionsText();
            if (!conn.isEmpty()) sb.append(" • ").append(conn);
            return sb.toString();
        }
    }

    public static class Account {
        /**
         * Selects between panel login and a direct playlist; only isM3u() reads it in this code.
         */
        public String kind = "xtream"; // "xtream" | "m3u"
        public String name, server, user, pass;
        public Account(String name, String server, String user, String pass) {
            this.name = name; this.server = server; this.user = user; this.pass = pass;
        }
        public boolean isM3u() { return "m3u".equals(kind); }
        public String base() {
            String s = server == null ? "" : server.trim();
            String low = s.toLowerCase();
            if (s.isEmpty()) return s;
            if (!low.startsWith("http://") && !low.startsWith("https://")) s = "http://" + s;
            int q = s.indexOf('?');
            if (q >= 0) s = s.substring(0, q);
            if (s.toLowerCase().endsWith("/player_api.php")) s = s.substring(0, s.length() - "/player_api.php".length());
            while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            return s;
        }
    }

    public static class Cat {
        public String id, name;
        public Cat(String id, String name) { this.id = id; this.name = name; }
    }

    public static class Item {
        public String id, name, icon, cat, ext, type;
        /** Preenchido em listas M3U: URL direta do stream (vazia no Xtream). */
        public String url = "";
        /**
         * Filled only by code outside this class; parseStreams leaves it empty.
         */
        public String tvgId = "";
        /** added / last_modified em segundos Unix (pode ser 0 se a lista não informa). */
        public long added = 0;
        /** rating_5based nativo (0–5) ou -1 se não informado. */
        public double rating5 = -1;
        /**
         * Free-text rating as sent by the panel; SortMode falls back to it when rating5 is -1.
         */
        public String rating;
        /** Guardam de qual série o episódio veio. */
        public String seriesId = "", seriesName = "", season = "", episodeNum = "", episodeTitle = "";
        public Item(String id, String name, String icon, String cat, String ext, String type) {
            this.id = id; this.name = name; this.icon = icon; this.cat = cat; this.ext = ext; this.type = type;
        }
    }

    /** Episódio de série (Xtream) com capa/sinopse do /get_series_info. */
    public static class Episode {
        public String id, title, episodeNum, ext, icon, plot;
        public String duration = "", releaseDate = "", rating = "";
        public Episode(String id, String title, String episodeNum, String ext, String icon, String plot) {
            this.id = id; this.title = title; this.episodeNum = episodeNum; this.ext = ext; this.icon = icon; this.plot = plot;
        }
    }

    /**
     * Query-string encoding for user, password and ids; if encoding throws, the raw text is used
     * instead.
     */
    static String enc(String s) {
        if (s == null) return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Path-segment encoding for user and password in stream URLs: every UTF-8 byte outside
     * letters, digits and - _ . ~ becomes %XX, so "a b/c" gives "a%20b%2Fc" and a slash in a
     * password cannot add a path level.
     */
    static String encPath(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else {
                out.append(String.format("%%%02X", c));
            }
        }
        return out.toString();
    }

    /**
     * The action is appended without encoding, and extra must already start with "&" and be
     * encoded by the caller, as the category, stream and series requests do.
     */
    public static String apiUrl(Account a, String action, String extra) {
        return a.base() + "/player_api.php?username=" + enc(a.user) + "&password=" + enc(a.pass)
            + (action == null ? "" : "&action=" + action) + (extra == null ? "" : extra);
    }

    public static String alternateScheme(String url) {
        if (url == null) return "";
        if (url.startsWith("https://")) return "http://" + url.substring("https://".length());
        if (url.startsWith("http://")) return "https://" + url.substring("http://".length());
        return url;
    }

    public static String get(String url) throws Exception {
        try {
            return getOnce(url);
        } catch (Exception first) {
            if (url == null || !url.startsWith("http://")) throw first;
            String alt = alternateScheme(url);
            if (alt.equals(url)) throw first;
            return getOnce(alt);
        }
    }

    static String getOnce(String url) throws Exception {
        String current = url;
        // Redirects are followed by hand, at most six hops, so every hop gets the same timeouts
        // and User-Agent; a relative Location is resolved against the current URL.
        for (int redirects = 0; redirects < 6; redirects++) {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(current).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", USER_AGENT);
            int code = c.getResponseCode();
            // A redirect without a Location header is not retried and its body is read like a
            // normal response.
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = c.getHeaderField("Location");
                if (location != null && !location.isEmpty()) {
                    current = new java.net.URL(new java.net.URL(current), location).toString();
                    c.disconnect();
                    continue;
                }
            }
            // For error codes the error body is still drained before throwing "HTTP <code>"; a
            // missing stream throws at once.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) { c.disconnect(); throw new IOException("HTTP " + code); }
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Stops reading once the body passes 96 MiB so a huge playlist cannot fill
                    // memory.
                    if (out.size() > 96 * 1024 * 1024) throw new IOException("Resposta da lista grande demais");
                }
                if (code >= 400) throw new IOException("HTTP " + code);
                return out.toString("UTF-8");
            } finally {
                try { in.close(); } catch (Exception ignored) {}
                c.disconnect();
            }
        }
        throw new IOException("Muitos redirecionamentos");
    }

    public static JSONObject login(Account a) throws Exception {
        JSONObject j = new JSONObject(get(apiUrl(a, null, null)));
        JSONObject ui = j.optJSONObject("user_info");
        // optString also turns a numeric auth of 1 into "1"; any other value, or a missing
        // user_info, counts as a failed login.
        if (ui == null || !"1".equals(ui.optString("auth")))
            throw new Exception("Usuário ou senha inválidos");
        return j;
    }

    public static List<Cat> categories(Account a, String action) throws Exception {
        return parseCategories(get(apiUrl(a, action, null)));
    }

    /** Dados da assinatura a partir da resposta do login Xtream. */
    public static AccountInfo accountInfo(Account a) throws Exception {
        // Performs a full login request and throws on bad credentials; parseAccountInfoJson reuses
        // a login body already fetched.
        return parseAccountInfo(login(a));
    }

    public static AccountInfo parseAccountInfoJson(String body) throws Exception {
        return parseAccountInfo(new JSONObject(body));
    }

    public static AccountInfo parseAccountInfo(JSONObject j) {
        AccountInfo info = new AccountInfo();
        // Missing JSON or user_info gives an AccountInfo with all defaults (no expiry, unknown
        // connections).
        if (j == null) return info;
        JSONObject ui = j.optJSONObject("user_info");
        if (ui == null) return info;
        info.username = ui.optString("username", "");
        info.status = ui.optString("status", "");
        info.isTrial = "1".equals(ui.optString("is_trial", "0").trim());
        long exp = parseLongSafe(ui.optString("exp_date", ""));
        // A value with more than ten digits is taken as milliseconds, so 1700000000000 becomes
        // 1700000000.
        if (exp > 9_999_999_999L) exp = exp / 1000; // tolera painéis em milissegundos
        // Negative values and values above this cap are stored as 0, which hasExpiry() reads as no
        // expiry.
        info.expDateSec = (exp < 0 || exp > 4_102_444_800L) ? 0 : exp;
        info.activeCons = parseIntSafe(ui.optString("active_cons", ""), -1);
        info.maxCons = parseIntSafe(ui.optString("max_connections", ""), -1);
        return info;
    }

    /**
     * Panels return either a bare JSON array or an object holding one; in the second case the
     * first key whose value is an array is used, and an object with no array gives an empty list.
     * Text that is not JSON throws.
     */
    static JSONArray asArray(String body) throws Exception {
        String b = body == null ? "" : body.trim();
        if (b.startsWith("[")) return new JSONArray(b);
        JSONObject o = new JSONObject(b);
        java.util.Iterator<String> it = o.keys();
        while (it.hasNext()) {
            JSONArray a = o.optJSONArray(it.next());
            if (a != null) return a;
        }
        return new JSONArray();
    }

    public static List<Cat> parseCategories(String body) throws Exception {
        JSONArray a = asArray(body);
        List<Cat> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            out.add(new Cat(o.optString("category_id"), o.optString("category_name")));
        }
        return out;
    }

    public static List<Item> streams(Account a, String action, String catId, String type) throws Exception {
        return parseStreams(get(apiUrl(a, action, catId == null ? "" : "&category_id=" + enc(catId))), type);
    }

    public static List<Item> parseStreams(String body, String type) throws Exception {
        JSONArray a = asArray(body);
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            // The "series" type reads series_id and cover; every other type reads stream_id and
            // stream_icon.
            String id = o.optString(type.equals("series") ? "series_id" : "stream_id");
            String icon = o.optString(type.equals("series") ? "cover" : "stream_icon");
            Item it = new Item(id, o.optString("name"), icon, o.optString("category_id"),
                o.optString("container_extension", "mp4"), type);
            it.rating = o.optString("rating");
            // Usa o campo nativo rating_5based (0–5) para verdadeiro 1–10 depois.
            String r5s = o.optString("rating_5based", "");
            if (!r5s.isEmpty()) {
                // An unparsable rating_5based leaves rating5 at -1, so scoring falls back to the
                // text rating.
                try { it.rating5 = Double.parseDouble(r5s.replace(",", ".")); } catch (Exception ignored) {}
            }
            // Data de adição: "added", ou "last_modified" se ausente; em segundos Unix.
            long add = parseLongSafe(o.optString("added", ""));
            // A zero from "added" (missing, blank or bad) falls back to last_modified; both are
            // then put through the same millisecond and range rules as the expiry date.
            if (add == 0) add = parseLongSafe(o.optString("last_modified", ""));
            if (add > 9_999_999_999L) add = add / 1000;
            if (add < 0 || add > 4_102_444_800L) add = 0;
            it.added = add;
            out.add(it);
        }
        return out;
    }

    public static String streamUrl(Account a, Item it) {
        return streamUrls(a, it).get(0);
    }

    public static List<String> streamUrls(Account a, Item it) {
        List<String> out = new ArrayList<>();
        if (a == null || it == null) return out;
        if (it.url != null && !it.url.isEmpty()) {
            addWithAlt(out, it.url);
            return out;
        }
        String u = encPath(a.user), p = encPath(a.pass), id = it.id;
        // A null type is treated as live.
        String type = it.type == null ? "live" : it.type;
        if (type.equals("live")) {
            // Live channels get the .ts address first and .m3u8 second, each followed by its https
            // twin, so a player can try up to four URLs in that order.
            addWithAlt(out, a.base() + "/live/" + u + "/" + p + "/" + id + ".ts");
            addWithAlt(out, a.base() + "/live/" + u + "/" + p + "/" + id + ".m3u8");
        } else {
            String kind = type.equals("movie") ? "movie" : "series";
            // A stored extension such as ".mkv" loses its dots; a missing one defaults to mp4.
            String ext = (it.ext == null || it.ext.isEmpty()) ? "mp4" : it.ext.replace(".", "");
            addWithAlt(out, a.base() + "/" + kind + "/" + u + "/" + p + "/" + id + "." + ext);
        }
        return out;
    }

    static void addWithAlt(List<String> out, String url) {
        // Skips URLs already in the list, so repeated or identical candidates appear once.
        if (!out.contains(url)) out.add(url);
        if (url == null || !url.startsWith("http://")) return;
        String alt = alternateScheme(url);
        if (!alt.equals(url) && !out.contains(alt)) out.add(alt);
    }

    public static List<String[]> shortEpg(Account a, String streamId) throws Exception {
        // Asks the panel for at most six programme entries of the given channel.
        JSONObject j = new JSONObject(get(apiUrl(a, "get_short_epg", "&stream_id=" + enc(streamId) + "&limit=6")));
        JSONArray listings = j.optJSONArray("epg_listings");
        List<String[]> out = new ArrayList<>();
        if (listings == null) return out;
        for (int i = 0; i < listings.length(); i++) {
            JSONObject o = listings.optJSONObject(i);
            if (o == null) continue;
            String title = o.optString("title");
            // Titles are Base64 text decoded as UTF-8; if decoding fails the title is kept as
            // sent.
            try { title = new String(java.util.Base64.getDecoder().decode(title), StandardCharsets.UTF_8); } catch (Exception ignored) {}
            // Each entry is {start, end, title}, with start and end as the panel's strings.
            out.add(new String[] { o.optString("start"), o.optString("end"), title });
        }
        return out;
    }

    public static JSONObject vodInfo(Account a, String id) throws Exception {
        return new JSONObject(get(apiUrl(a, "get_vod_info", "&vod_id=" + enc(id))));
    }

    /** /get_series_info: episódios, capa, sinopse, ano etc. por temporada. */
    public static JSONObject seriesInfo(Account a, String id) throws Exception {
        return new JSONObject(get(apiUrl(a, "get_series_info", "&series_id=" + enc(id))));
    }

    /** Lê o primeiro campo preenchido entre as possíveis chaves do episódio ou do "info". */
    static String epField(JSONObject e, JSONObject info, String... keys) {
        // For each key the episode object is checked before its "info" object, and only then the
        // next key, so key order beats object order; blank values and the text "null" are skipped.
        for (String k : keys) {
            String v = e.optString(k, "");
            if (v != null && !v.isEmpty() && !"null".equals(v)) return v;
            if (info != null) {
                String w = info.optString(k, "");
                if (w != null && !w.isEmpty() && !"null".equals(w)) return w;
            }
        }
        return "";
    }

    static Episode parseEpisode(JSONObject e) {
        if (e == null) return null;
        JSONObject info = e.optJSONObject("info");
        String icon = epField(e, info, "movie_image", "cover_big", "cover");
        String plot = epField(e, info, "plot", "description", "overview");
        String ext = e.optString("container_extension", "mp4");
        Episode ep = new Episode(e.optString("id"), e.optString("title"),
            e.optString("episode_num", ""), ext.isEmpty() ? "mp4" : ext, icon, plot);
        ep.duration = epField(e, info, "duration", "duration_secs", "runtime");
        ep.releaseDate = epField(e, info, "releasedate", "releaseDate", "release_date", "air_date", "added");
        ep.rating = epField(e, info, "rating", "rating_5based", "vote_average");
        return ep;
    }

    /** Agrupa os episódios do /get_series_info por temporada, ordenados por número. */
    public static LinkedHashMap<String, List<Episode>> parseEpisodes(JSONObject j) {
        LinkedHashMap<String, List<Episode>> out = new LinkedHashMap<>();
        if (j == null) return out;
        Object eps = j.opt("episodes");
        // Seasons are ordered numerically when both keys are integers, so "2" comes before "10";
        // if either key is not an integer they are compared as text.
        TreeMap<String, List<Episode>> bySeason = new TreeMap<>((a, b) -> {
            try {
                return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
            } catch (Exception e) {
                return a.compareTo(b);
            }
        });
        // The object form maps season keys to an episode array or a single episode; seasons left
        // with no episode having an id are not added.
        if (eps instanceof JSONObject) {
            JSONObject obj = (JSONObject) eps;
            java.util.Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String season = it.next();
                Object val = obj.opt(season);
                List<Episode> list = new ArrayList<>();
                if (val instanceof JSONArray) {
                    JSONArray a = (JSONArray) val;
                    for (int i = 0; i < a.length(); i++) {
                        Episode ep = parseEpisode(a.optJSONObject(i));
                        if (ep != null && !ep.id.isEmpty()) list.add(ep);
                    }
                } else if (val instanceof JSONObject) {
                    Episode ep = parseEpisode((JSONObject) val);
                    if (ep != null && !ep.id.isEmpty()) list.add(ep);
                }
                if (!list.isEmpty()) bySeason.put(season, list);
            }
        } else if (eps instanceof JSONArray) {
            JSONArray a = (JSONArray) eps;
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.optJSONObject(i);
                if (e == null) continue;
                String season = e.optString("season", "1");
                if (season.isEmpty()) season = "1";
                Episode ep = parseEpisode(e);
                // Episodes without an id are dropped, since an id is needed to build a stream URL.
                if (ep == null || ep.id.isEmpty()) continue;
                bySeason.computeIfAbsent(season, k -> new ArrayList<>()).add(ep);
            }
        }
        for (Map.Entry<String, List<Episode>> en : bySeason.entrySet()) {
            List<Episode> list = en.getValue();
            // Sorts by integer episode number; any pair where either number is not an integer
            // compares as equal, and since the sort is stable such pairs keep their parsed order.
            list.sort((x, y) -> {
                try {
                    return Integer.compare(Integer.parseInt(x.episodeNum), Integer.parseInt(y.episodeNum));
                } catch (Exception ex) {
                    return 0;
                }
            });
            // The LinkedHashMap keeps the sorted season order of the TreeMap for the caller.
            out.put(en.getKey(), list);
        }
        return out;
    }
}
