/*
 * Watch progress, the play order of a series' episodes and the account lookup that the player
 * needs to move between episodes. Everything lives in the "playmax" SharedPreferences that the
 * caller hands in, as org.json text:
 * - "progress_v2:" + itemKey: {"pos": ms, "dur": ms, "finished": bool}, where itemKey is
 *   scope + "|" + type + "|" + id and scope is the account's base address + "|" + user;
 * - "episode_seq:" + scope + "|" + seriesId: the play order, in the same form as the
 *   "episode_seq" extra, a JSON array of {"id","season","episode_num","title","ext"};
 * - "accounts": a JSON array of {"kind","name","server","user","pass"};
 * - "autoplay_next": boolean, true when absent.
 */
package com.selnorix.app;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Progresso por conta/item, sequência de episódios e próximo episódio. */
public class Progress {
    /** Um episódio na ordem de reprodução da série. */
    public static class Ref {
        public String id, season, episodeNum, title, ext;
        public Ref(String id, String season, String episodeNum, String title, String ext) {
            this.id = id; this.season = season; this.episodeNum = episodeNum; this.title = title; this.ext = ext;
        }

        /** "T1 E2 · Piloto"; sem título fica só "T1 E2". */
        public String label() {
            String s = "T" + season + " E" + episodeNum;
            return title == null || title.isEmpty() ? s : s + " \u00b7 " + title;
        }
    }

    /** Posição salva de um item; pos e dur em ms, dur 0 quando desconhecida. */
    public static class Entry {
        public String key;
        public long pos, dur;
        public boolean finished;
        public Entry(String key, long pos, long dur, boolean finished) {
            this.key = key; this.pos = pos; this.dur = dur; this.finished = finished;
        }

        public double percent() { return dur > 0 ? pos * 100.0 / dur : 0; }
    }

    public static List<Ref> decodeSeq(String json) {
        List<Ref> out = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null || o.optString("id").isEmpty()) continue;
                out.add(new Ref(o.optString("id"), o.optString("season"), o.optString("episode_num"),
                        o.optString("title"), o.optString("ext")));
            }
        } catch (Exception e) {
            out.clear();
        }
        return out;
    }

    public static List<Ref> loadSeq(SharedPreferences p, String scope, String seriesId) {
        return decodeSeq(p.getString("episode_seq:" + scope + "|" + seriesId, null));
    }

    public static int indexOf(List<Ref> seq, String id) {
        if (seq == null || id == null) return -1;
        for (int i = 0; i < seq.size(); i++) {
            if (id.equals(seq.get(i).id)) return i;
        }
        return -1;
    }

    public static Ref nextRef(List<Ref> seq, String id) {
        int i = indexOf(seq, id);
        return i >= 0 && i + 1 < seq.size() ? seq.get(i + 1) : null;
    }

    public static Ref prevRef(List<Ref> seq, String id) {
        int i = indexOf(seq, id);
        return i > 0 ? seq.get(i - 1) : null;
    }

    /** Episódio de série: tipo "series" com seriesId (a série em si, no catálogo, não tem). */
    public static boolean isEpisodeItem(Xtream.Item item) {
        return item != null && "series".equals(item.type) && item.seriesId != null && !item.seriesId.isEmpty();
    }

    public static Xtream.Item episodeItem(String seriesId, String seriesName, String icon, Ref ref) {
        Xtream.Item it = new Xtream.Item(ref.id, seriesName + " - " + ref.label(), icon, "", ref.ext, "series");
        it.seriesId = seriesId;
        it.seriesName = seriesName;
        it.season = ref.season;
        it.episodeNum = ref.episodeNum;
        it.episodeTitle = ref.title;
        return it;
    }

    public static String scope(Xtream.Account a) {
        return a.base() + "|" + a.user;
    }

    /** Conta salva em "accounts" cujo escopo é o pedido; null se nenhuma. */
    public static Xtream.Account accountByScope(SharedPreferences p, String scope) {
        try {
            JSONArray a = new JSONArray(p.getString("accounts", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                Xtream.Account acc = new Xtream.Account(o.optString("name"), o.optString("server"),
                        o.optString("user"), o.optString("pass"));
                acc.kind = o.optString("kind", "xtream");
                if (scope(acc).equals(scope)) return acc;
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static String itemKey(String scope, Xtream.Item item) {
        return scope + "|" + item.type + "|" + item.id;
    }

    public static Entry entryFor(String scope, Xtream.Item item, long pos, long dur) {
        long d = Math.max(dur, 0);
        // Concluído a partir de 95% de uma duração conhecida.
        return new Entry(itemKey(scope, item), pos, d, d > 0 && pos >= d * 0.95);
    }

    public static void save(SharedPreferences p, Entry e) {
        try {
            JSONObject o = new JSONObject().put("pos", e.pos).put("dur", e.dur).put("finished", e.finished);
            p.edit().putString("progress_v2:" + e.key, o.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static Entry load(SharedPreferences p, String key) {
        String s = p.getString("progress_v2:" + key, null);
        if (s == null) return null;
        try {
            JSONObject o = new JSONObject(s);
            return new Entry(key, o.getLong("pos"), o.optLong("dur"), o.optBoolean("finished"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Onde retomar: 0 sem registro ou já concluído. */
    public static long resumePosition(Entry e) {
        return e == null || e.finished ? 0 : e.pos;
    }

    public static boolean autoplayNext(SharedPreferences p) {
        return p.getBoolean("autoplay_next", true);
    }

    /** Segundos restantes (arredondados para cima) nos últimos 10 s; -1 fora da contagem. */
    public static int countdownSeconds(long pos, long dur, boolean hasNext, boolean autoplay, boolean cancelled) {
        if (!hasNext || !autoplay || cancelled || dur <= 0) return -1;
        long left = dur - pos;
        if (left <= 0 || left > 10000) return -1;
        return (int) ((left + 999) / 1000);
    }
}
