/*
 * Drives PlayerActivity end to end against a fresh PanelStub for each test, with intents built and
 * simulated time stepped by PlayerStart's helpers. Overlays are read by index. Activities started
 * through start() are recorded so that @After tears every one down before the panel closes. Waits
 * poll with run(100) and fail after 30 s of real time. The assertions pin down the user-visible
 * texts for URL fallback, reconnects, the error box, progress, episode autoplay and navigation,
 * screen mode, picture-in-picture and controller hiding.
 */
package com.selnorix.app;

import static com.selnorix.app.PlayerStart.ERROR;
import static com.selnorix.app.PlayerStart.NAV;
import static com.selnorix.app.PlayerStart.NEXT;
import static com.selnorix.app.PlayerStart.SCREEN;
import static com.selnorix.app.PlayerStart.STATUS;
import static com.selnorix.app.PlayerStart.TITLE;
import static com.selnorix.app.PlayerStart.overlay;
import static com.selnorix.app.PlayerStart.run;
import static com.selnorix.app.PlayerStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import panel.PanelStub;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private PanelStub panel;
    private Xtream.Account acc;
    /**
     * Controllers still to tear down; tests that take one out with remove(0) end it themselves.
     */
    private final List<ActivityController<PlayerActivity>> started = new ArrayList<>();

    @Before public void startPanel() throws Exception {
        panel = PanelStub.start();
        acc = new Xtream.Account("Painel", panel.server(), panel.user(), panel.pass());
    }

    /**
     * Activities are destroyed first, then the panel is closed.
     */
    @After public void stop() {
        for (ActivityController<PlayerActivity> c : started) c.pause().stop().destroy();
        panel.close();
    }

    /**
     * Movie 202 plays to its end on the panel; 998 and 999 are used as ids whose addresses fail.
     */
    private Xtream.Item movie() { return new Xtream.Item("202", "Ágata e o Trem", "", "10", "mp4", "movie"); }

    private PlayerActivity start(Intent intent) {
        ActivityController<PlayerActivity> c = PlayerStart.launch(intent);
        started.add(c);
        return c.get();
    }

    /**
     * Series 301 in play order; index 4 is its last episode, "T2 E2 · Retorno", so the sequence
     * holds five.
     */
    private PlayerActivity startEpisode(int index) throws Exception {
        List<Progress.Ref> seq = PlayerStart.episodes(acc, "301");
        return start(PlayerStart.intent(acc, Progress.episodeItem("301", "Fronteira", "", seq.get(index)), seq));
    }

    /**
     * The urls extra is overwritten after intent() builds the rest, so title and progress key stay
     * those of movie 202.
     */
    private PlayerActivity startWithUrls(String... urls) throws Exception {
        return start(PlayerStart.intent(acc, movie(), Collections.emptyList())
                .putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList(urls))));
    }

    private String movieUrl(String id) {
        return Xtream.streamUrl(acc, new Xtream.Item(id, "", "", "", "mp4", "movie"));
    }

    /** Runs simulated time until done holds (at most 30 s of real time), collecting the texts view shows. */
    private static Set<String> watch(TextView view, BooleanSupplier done) throws Exception {
        // The LinkedHashSet keeps each distinct text once, in first-seen order, so short-lived
        // statuses replaced between polls are still recorded.
        Set<String> seen = new LinkedHashSet<>();
        TextWatcher w = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { seen.add(s.toString()); }
        };
        view.addTextChangedListener(w);
        long limit = System.currentTimeMillis() + 30000;
        // done is checked before any step, so when it already holds the method returns an empty
        // set without advancing time.
        while (!done.getAsBoolean()) {
            assertTrue("timed out; seen " + seen, System.currentTimeMillis() < limit);
            run(100);
        }
        // Removed so the next watch on the same view starts from an empty set.
        view.removeTextChangedListener(w);
        return seen;
    }

    /**
     * A plain wait: the status texts collected are thrown away.
     */
    private static void until(PlayerActivity a, BooleanSupplier done) throws Exception {
        watch((TextView) overlay(a, STATUS), done);
    }

    private static boolean state(PlayerActivity a, int state) {
        return player(a).getPlaybackState() == state;
    }

    private static Player player(PlayerActivity a) {
        return ((PlayerView) overlay(a, 0)).getPlayer();
    }

    private static Button button(PlayerActivity a, int overlay, int child) {
        return (Button) ((ViewGroup) overlay(a, overlay)).getChildAt(child);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("playmax", Context.MODE_PRIVATE);
    }

    private static boolean keptOn(PlayerActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test public void playsFromTheNextAddressWhenTheFirstFails() throws Exception {
        PlayerActivity a = startWithUrls(movieUrl("999"), movieUrl("202"));
        assertEquals("Ágata e o Trem", text(overlay(a, TITLE)));
        Set<String> status = watch((TextView) overlay(a, STATUS), () -> state(a, Player.STATE_READY));
        // Address 999 fails, so the second of two addresses must be tried, and the status line
        // empties once playback is ready.
        assertTrue(status.toString(), status.contains("Tentando outra forma de conexão (2/2)..."));
        assertEquals("", text(overlay(a, STATUS)));
        // The screen stays on while playing and the flag is cleared once the item ends.
        assertTrue(keptOn(a));
        until(a, () -> state(a, Player.STATE_ENDED));
        assertFalse(keptOn(a));
    }

    @Test public void failureShowsTheErrorBoxWithRetryAndBack() throws Exception {
        PlayerActivity a = startWithUrls(movieUrl("998"), movieUrl("999"));
        Set<String> status = watch((TextView) overlay(a, STATUS), () -> overlay(a, ERROR).getVisibility() == View.VISIBLE);
        // Both addresses fail: the fallback message appears, then three numbered reconnects,
        // before the error box shows.
        assertTrue(status.toString(), status.containsAll(Arrays.asList(
                "Tentando outra forma de conexão (2/2)...", "Reconectando... (1/3)", "Reconectando... (3/3)")));
        String error = text(overlay(a, ERROR));
        assertTrue(error, error.startsWith("Não foi possível reproduzir: "));
        assertTrue(error, error.contains("Se continuar, tire uma foto desta tela e envie para o suporte."));

        // Child 1 of the error box retries, hiding the box and showing "Conectando..."; child 2
        // finishes the activity.
        button(a, ERROR, 1).performClick();
        assertEquals(View.GONE, overlay(a, ERROR).getVisibility());
        assertEquals("Conectando...", text(overlay(a, STATUS)));
        until(a, () -> overlay(a, ERROR).getVisibility() == View.VISIBLE);
        button(a, ERROR, 2).performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void emptyAddressListShowsTheError() throws Exception {
        PlayerActivity a = startWithUrls();
        // Checked right after setup, without running time.
        assertTrue(text(overlay(a, ERROR)).contains("endereço do conteúdo vazio"));
    }

    @Test public void progressIsSavedAndResumed() throws Exception {
        PlayerActivity a = start(PlayerStart.intent(acc, movie(), Collections.emptyList()));
        until(a, () -> state(a, Player.STATE_READY));
        run(8000);
        long pos = player(a).getCurrentPosition();
        // Removing the controller before teardown keeps @After from destroying it a second time.
        started.remove(0).pause().stop().destroy();
        Progress.Entry e = Progress.load(prefs(), Progress.itemKey(Progress.scope(acc), movie()));
        // Eight simulated seconds must leave at least 6 s saved, within 1 s of the player's
        // position, and not finished.
        assertTrue(e.pos + " / " + pos, e.pos >= 6000 && Math.abs(e.pos - pos) < 1000 && !e.finished);
        // The plain long under "pos_" plus the key extra must hold the same position.
        assertEquals(e.pos, prefs().getLong("pos_movie_202", 0));

        PlayerActivity b = start(PlayerStart.intent(acc, movie(), Collections.emptyList()));
        until(b, () -> state(b, Player.STATE_READY));
        // The second activity must resume at or after the saved position.
        assertTrue(player(b).getCurrentPosition() >= e.pos);
    }

    @Test public void finishedStaysWhenALaterSaveIsUnderHalf() throws Exception {
        // 30000 of 30000 ms is past the 95% mark in entryFor, so the entry is finished and
        // resumePosition gives 0.
        Progress.Entry done = Progress.entryFor(Progress.scope(acc), movie(), 30000, 30000);
        Progress.save(prefs(), done);
        PlayerActivity a = start(PlayerStart.intent(acc, movie(), Collections.emptyList()));
        until(a, () -> state(a, Player.STATE_READY));
        run(3000);
        // Playback restarts near the start: after 3 s it is under half of 30000.
        assertTrue(player(a).getCurrentPosition() < 15000);
        started.remove(0).pause();
        // Pausing at that position must not clear the finished flag.
        assertTrue(Progress.load(prefs(), done.key).finished);
    }

    @Test public void autoplaysTheNextEpisodeAtTheEnd() throws Exception {
        PlayerActivity a = startEpisode(0);
        TextView nextText = (TextView) ((ViewGroup) overlay(a, NEXT)).getChildAt(0);
        Set<String> next = watch(nextText, () -> text(overlay(a, TITLE)).equals("Fronteira - T1 E2 · O Rio"));
        // The countdown must show both 10s and 1s, so every second of it is displayed.
        assertTrue(next.toString(), next.containsAll(Arrays.asList(
                "Próximo episódio em 10s: T1 E2 · O Rio", "Próximo episódio em 1s: T1 E2 · O Rio")));
        // The next episode's stream is 3012, and the first episode, 3011, must be marked watched.
        assertTrue(player(a).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/3012.mp4"));
        until(a, () -> state(a, Player.STATE_READY));
        assertTrue(prefs().getBoolean("watched_3011", false));
    }

    @Test public void cancelOffersTheNextEpisodeAndNowPlaysIt() throws Exception {
        PlayerActivity a = startEpisode(0);
        until(a, () -> overlay(a, NEXT).getVisibility() == View.VISIBLE);
        // Child 2 of the next-episode box cancels the countdown, so the episode ends without
        // moving on.
        button(a, NEXT, 2).performClick();
        assertEquals(View.GONE, overlay(a, NEXT).getVisibility());
        until(a, () -> state(a, Player.STATE_ENDED));
        assertEquals("Fronteira - T1 E1 · Piloto", text(overlay(a, TITLE)));
        // After the end the box offers the next episode, and child 1 plays it at once.
        assertTrue(text(overlay(a, NEXT)).startsWith("Próximo episódio: T1 E2 · O Rio"));
        button(a, NEXT, 1).performClick();
        assertEquals("Fronteira - T1 E2 · O Rio", text(overlay(a, TITLE)));
    }

    @Test public void lastEpisodeEndsWithAToast() throws Exception {
        PlayerActivity a = startEpisode(4);
        until(a, () -> state(a, Player.STATE_ENDED));
        assertEquals("Fronteira - T2 E2 · Retorno", text(overlay(a, TITLE)));
        // At the end of the last episode the title stays on it and a toast says the series is
        // over.
        assertEquals("Você chegou ao último episódio da série ✓", ShadowToast.getTextOfLatestToast());
    }

    @Test public void previousAndNextButtonsFollowTheSequence() throws Exception {
        PlayerActivity a = startEpisode(0);
        // On the first episode the previous button, child 0, is hidden; child 1 moves forward.
        assertEquals(View.GONE, button(a, NAV, 0).getVisibility());
        button(a, NAV, 1).performClick();
        assertEquals("Fronteira - T1 E2 · O Rio", text(overlay(a, TITLE)));
        assertEquals(View.VISIBLE, button(a, NAV, 0).getVisibility());

        // The second activity is started without finishing the first; both are torn down in
        // @After.
        a = startEpisode(4);
        assertFalse(button(a, NAV, 1).isEnabled());
        // On the last episode the next button is disabled and relabelled.
        assertEquals("⏭ Último episódio", button(a, NAV, 1).getText().toString());
    }

    @Test public void screenModeMenuChangesAndSavesTheMode() throws Exception {
        PlayerActivity a = start(PlayerStart.intent(acc, movie(), Collections.emptyList()));
        assertEquals("Ajustar", text(overlay(a, SCREEN)));
        overlay(a, SCREEN).performClick();
        // The item index is the mode number, because LABELS follows the order of the constants.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ScreenMode.ZOOM);
        assertEquals("Zoom", text(overlay(a, SCREEN)));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) overlay(a, 0)).getResizeMode());
        assertEquals(ScreenMode.ZOOM, prefs().getInt("screen_mode", -1));
    }

    @Test public void pipButtonNeedsTheFeature() throws Exception {
        PlayerActivity a = start(PlayerStart.intent(acc, movie(), Collections.emptyList()));
        // The PiP feature is not enabled in this test, so pressing the button only shows a toast.
        View pip = overlay(a, 0).findViewById(R.id.exo_pip);
        pip.performClick();
        assertEquals("Janela flutuante não disponível neste aparelho", ShadowToast.getTextOfLatestToast());
        assertFalse(PlayerActivity.isPipActive());
    }

    @Test public void pipHidesTheOverlaysAndClosingItPauses() throws Exception {
        // Enables the feature so the PiP button shows and works.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        PlayerActivity a = startEpisode(0);
        View pip = overlay(a, 0).findViewById(R.id.exo_pip);
        assertEquals(View.VISIBLE, pip.getVisibility());
        pip.performClick();
        assertTrue(PlayerActivity.isPipActive());
        // The test calls the mode-change callback itself; all four overlays must then be GONE.
        a.onPictureInPictureModeChanged(true, new Configuration());
        for (int o : new int[] {TITLE, SCREEN, NAV, NEXT}) assertEquals(View.GONE, overlay(a, o).getVisibility());
        started.get(0).pause().stop();
        // Stopping while in PiP must stop playback, and restarting must bring it back.
        assertFalse(player(a).getPlayWhenReady());
        started.get(0).restart().resume();
        assertTrue(player(a).getPlayWhenReady());
        PlayerActivity.closePipIfAny();
        // Closing PiP must finish the activity.
        assertTrue(a.isFinishing());
    }

    @Test public void keyOrTouchShowsTheControlsThenTheyHide() throws Exception {
        PlayerActivity a = start(PlayerStart.intent(acc, movie(), Collections.emptyList()));
        until(a, () -> state(a, Player.STATE_READY));
        // A D-pad key and then a tap must each bring back the controls.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertControlsShownThenHidden(a);
        long now = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertControlsShownThenHidden(a);
    }

    private static void assertControlsShownThenHidden(PlayerActivity a) throws Exception {
        // Controls and title must be up within 2 s of the input and gone 8 s later.
        run(2000);
        assertEquals(View.VISIBLE, overlay(a, TITLE).getVisibility());
        assertTrue(((PlayerView) overlay(a, 0)).isControllerFullyVisible());
        run(8000);
        assertEquals(View.GONE, overlay(a, TITLE).getVisibility());
        assertFalse(((PlayerView) overlay(a, 0)).isControllerFullyVisible());
    }
}
