/*
 * Start example: plays one catalogue item in PlayerActivity with Robolectric as the Android host
 * and the panel stand-in (stubs/panel) as the IPTV panel. It does the part of the catalogue
 * screens, which are not in this repository: log in, pick an item, build the Intent.
 *   mvn -B -q test -Dtest=PlayerStart [-Dkind=live|movie|series] [-Did=ID] [-Dsort=0..4] [-Dseconds=90]
 * The tests start the player through intent() the same way.
 */
package com.selnorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import panel.PanelStub;

/**
 * Runs under Robolectric, which supplies the application, the "playmax" preferences and a main
 * looper that moves only when idled. The helpers are package-visible because PlayerActivityTest
 * reuses them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    /** The play order of a series, as the catalogue screens pass it in "episode_seq". */
    static List<Progress.Ref> episodes(Xtream.Account acc, String seriesId) throws Exception {
        // Seasons come in the iteration order of the map that parseEpisodes returns, and each
        // season's episodes in list order. Every Ref takes its season from the map key, not from
        // the episode, and a series with no episodes gives an empty list.
        List<Progress.Ref> seq = new ArrayList<>();
        for (Map.Entry<String, List<Xtream.Episode>> season
                : Xtream.parseEpisodes(Xtream.seriesInfo(acc, seriesId)).entrySet()) {
            for (Xtream.Episode e : season.getValue()) {
                seq.add(new Progress.Ref(e.id, season.getKey(), e.episodeNum, e.title, e.ext));
            }
        }
        return seq;
    }

    /** Saves the account under "accounts" and builds the Intent that starts the player on item. */
    static Intent intent(Xtream.Account acc, Xtream.Item item, List<Progress.Ref> seq) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Replaces "accounts" with a one-element array holding only acc, in the fields
        // Progress.accountByScope reads back. That lets the player find the account from the
        // progress_scope extra. apply() updates the in-memory preferences at once, so the activity
        // launched next already sees it.
        ctx.getSharedPreferences("playmax", Context.MODE_PRIVATE).edit().putString("accounts", new JSONArray()
                .put(new JSONObject().put("kind", acc.kind).put("name", acc.name).put("server", acc.server)
                        .put("user", acc.user).put("pass", acc.pass)).toString()).apply();
        // Uses the field names Progress.decodeSeq reads, so decoding the extra gives the same
        // order back; decodeSeq would skip a ref with an empty id.
        JSONArray order = new JSONArray();
        for (Progress.Ref r : seq) {
            order.put(new JSONObject().put("id", r.id).put("season", r.season).put("episode_num", r.episodeNum)
                    .put("title", r.title).put("ext", r.ext));
        }
        // The key extra joins type and id, so movie 202 gives "movie_202". live is true only for
        // type "live". episode_seq is null when seq is empty, so movies and live items carry no
        // play order.
        return new Intent(ctx, PlayerActivity.class)
                .putExtra("title", item.name)
                .putExtra("key", item.type + "_" + item.id)
                .putExtra("live", "live".equals(item.type))
                .putStringArrayListExtra("urls", new ArrayList<>(Xtream.streamUrls(acc, item)))
                .putExtra("progress_scope", Progress.scope(acc))
                .putExtra("item_id", item.id).putExtra("item_icon", item.icon).putExtra("item_cat", item.cat)
                .putExtra("item_ext", item.ext).putExtra("item_type", item.type).putExtra("item_url", item.url)
                .putExtra("series_id", item.seriesId).putExtra("series_name", item.seriesName)
                .putExtra("season", item.season).putExtra("episode_num", item.episodeNum)
                .putExtra("episode_title", item.episodeTitle)
                .putExtra("episode_seq", seq.isEmpty() ? null : order.toString());
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is returned so
     * callers can pause, stop and destroy it.
     */
    static ActivityController<PlayerActivity> launch(Intent intent) {
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /** Lets simulated time run in small steps, with a short real pause so the player's thread runs. */
    static void run(long ms) throws InterruptedException {
        // Works in steps of 100 ms, so ms is rounded up: run(150) advances 200 ms, and run(8000)
        // takes 80 steps and about 0.8 s of real time. Each step runs the main-looper tasks that
        // fall due, and the sleep gives the player's thread time.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The player's overlays, in the order PlayerActivity adds them to its root. */
    static View overlay(PlayerActivity a, int index) {
        // Child 0 of android.R.id.content is the activity's root layout; index 0 among its
        // children is the PlayerView, which the tests cast.
        ViewGroup content = a.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    static final int TITLE = 1, SCREEN = 2, NAV = 3, NEXT = 4, STATUS = 5, ERROR = 6;

    /**
     * Only v's own visibility is checked, so a GONE or INVISIBLE view reads as "". A disabled
     * TextView, Buttons included, gets " (desativado)". A group joins its non-empty child texts
     * with " | ": a label "A", a hidden child and a disabled button "B" give "A | B (desativado)".
     */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            return ((TextView) v).getText() + (v.isEnabled() ? "" : " (desativado)");
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() == 0 ? "" : " | ").append(t);
            }
        }
        return sb.toString();
    }

    @Test
    public void start() throws Exception {
        // Defaults: a series, the first listed item, sort 0 and 90 seconds; a non-numeric sort or
        // seconds throws before the panel starts.
        String kind = System.getProperty("kind", "series");
        String id = System.getProperty("id", "");
        int sort = Integer.parseInt(System.getProperty("sort", "0"));
        long seconds = Long.parseLong(System.getProperty("seconds", "90"));
        try (PanelStub panel = PanelStub.start()) {
            Xtream.Account acc = new Xtream.Account("Painel", panel.server(), panel.user(), panel.pass());
            Xtream.AccountInfo info = Xtream.parseAccountInfo(Xtream.login(acc));
            System.out.println("Conta: " + info.summaryText(System.currentTimeMillis() / 1000));

            String action = kind.equals("live") ? "get_live_streams" : kind.equals("movie") ? "get_vod_streams" : "get_series";
            List<Xtream.Item> list = SortMode.sort(Xtream.streams(acc, action, null, kind), sort);
            System.out.println("Lista (" + SortMode.label(sort) + "):");
            Xtream.Item item = null;
            for (Xtream.Item it : list) {
                System.out.println("  " + it.id + "  " + it.name + "  " + SortMode.ratingText(it));
                // With no id this keeps the first item in sorted order, otherwise the first with
                // that id. The loop keeps going so the whole list is printed.
                if (item == null && (id.isEmpty() || id.equals(it.id))) item = it;
            }
            if (item == null) throw new IllegalArgumentException("sem item " + kind + " " + id);

            List<Progress.Ref> seq = new ArrayList<>();
            // A catalogue series is replaced by its first episode in play order, and seq.get(0)
            // throws when there are none. For live and movie, seq stays empty.
            if (kind.equals("series")) {
                seq = episodes(acc, item.id);
                item = Progress.episodeItem(item.id, item.name, item.icon, seq.get(0));
            }
            System.out.println("Tocando: " + item.name);

            ActivityController<PlayerActivity> c = launch(intent(acc, item, seq));
            String[] names = {"", "título", "tela", "episódios", "próximo", "status", "erro"};
            String[] shown = new String[names.length];
            // Samples every 100 ms of simulated time, limit included (901 samples for 90 s), and
            // prints an overlay only when its text changes. Because shown starts as nulls, the
            // first sample prints all six overlays.
            for (long t = 0; t <= seconds * 1000; t += 100) {
                for (int i = TITLE; i <= ERROR; i++) {
                    String now = text(overlay(c.get(), i));
                    if (!now.equals(shown[i])) {
                        System.out.printf("[%5.1fs] %s: %s%n", t / 1000.0, names[i], now.replace('\n', ' '));
                        shown[i] = now;
                    }
                }
                run(100);
            }
            // progressIsSavedAndResumed expects the saved position to be in the preferences after
            // this teardown.
            c.pause().stop().destroy();
            SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("playmax", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
                // Prints only the records that Progress.save writes and the watched_ flags.
                if (e.getKey().startsWith("progress_v2:") || e.getKey().startsWith("watched_")) {
                    System.out.println("Progresso salvo: " + e.getKey() + " = " + e.getValue());
                }
            }
        }
    }
}
