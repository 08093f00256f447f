/*
 * Checks the Progress helpers that track how far an item has been watched, using Robolectric's
 * SharedPreferences: when an entry counts as finished and where playback resumes, how keys keep
 * scopes and item kinds apart, and how an episode sequence is decoded and stepped through. It also
 * covers the end-of-item countdown, finding a stored account from its scope string, and building
 * an episode item whose address uses the series path.
 */
package com.selnorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    /**
     * JUnit 4 builds a new test instance for each method, so each test fetches these preferences
     * afresh.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("playmax", Context.MODE_PRIVATE);
    /**
     * Id "7" with kind "movie"; keysDifferByScopeTypeAndId pairs it with a series item of the same
     * id to show that the kind enters the key.
     */
    private final Xtream.Item movie = new Xtream.Item("7", "Filme", "", "1", "mp4", "movie");

    @Test public void finishedFromNinetyFivePercentAndResumeSkipsIt() {
        // The finished mark starts at 95% of the duration: 94_000 of 100_000 ms stays unfinished,
        // while 95_000 is finished.
        Progress.Entry almost = Progress.entryFor("s", movie, 94_000, 100_000);
        Progress.Entry done = Progress.entryFor("s", movie, 95_000, 100_000);
        assertFalse(almost.finished);
        assertTrue(done.finished);
        // A duration of -1 (unknown) never gives finished, even at the same position.
        assertFalse(Progress.entryFor("s", movie, 95_000, -1).finished);
        assertEquals(94_000, Progress.resumePosition(almost));
        // A finished entry resumes from 0, like a missing one, rather than from its saved
        // position.
        assertEquals(0, Progress.resumePosition(done));
        assertEquals(0, Progress.resumePosition(null));

        Progress.save(prefs, almost);
        Progress.Entry back = Progress.load(prefs, almost.key);
        assertEquals(94_000, back.pos);
        // percent() is pos over duration times 100, so 94_000 / 100_000 gives 94.0.
        assertEquals(94.0, back.percent(), 0.001);
        assertNull(Progress.load(prefs, "outro"));
        // Writes unparseable JSON straight under the key prefix Progress stores with, so this line
        // must follow that prefix; load then gives null instead of throwing.
        prefs.edit().putString("progress_v2:" + almost.key, "{quebrado").commit();
        assertNull(Progress.load(prefs, almost.key));
    }

    @Test public void keysDifferByScopeTypeAndId() {
        Xtream.Item episode = new Xtream.Item("7", "Ep", "", "", "mp4", "series");
        assertFalse(Progress.itemKey("a", movie).equals(Progress.itemKey("b", movie)));
        assertFalse(Progress.itemKey("a", movie).equals(Progress.itemKey("a", episode)));
    }

    @Test public void sequenceDecodingAndItsEnds() {
        assertTrue(Progress.decodeSeq(null).isEmpty());
        assertTrue(Progress.decodeSeq("  ").isEmpty());
        assertTrue(Progress.decodeSeq("[{\"id\":").isEmpty());
        // The middle object has no id and is dropped, so three objects decode to two refs.
        List<Progress.Ref> seq = Progress.decodeSeq("[{\"id\":\"1\",\"season\":\"1\",\"episode_num\":\"1\",\"title\":\"Piloto\"},"
                + "{\"season\":\"1\"},{\"id\":\"2\",\"season\":\"1\",\"episode_num\":\"2\",\"title\":\"\"}]");
        assertEquals(2, seq.size());
        // The label is "T" plus season, " E" plus episode number, then " · " and the title, which
        // is left off when empty.
        assertEquals("T1 E1 · Piloto", seq.get(0).label());
        assertEquals("T1 E2", seq.get(1).label());
        // At either end of the sequence, and for an id not in it, nextRef and prevRef give null
        // and indexOf gives -1.
        assertEquals("2", Progress.nextRef(seq, "1").id);
        assertNull(Progress.nextRef(seq, "2"));
        assertNull(Progress.prevRef(seq, "1"));
        assertEquals(-1, Progress.indexOf(seq, "9"));
        assertNull(Progress.nextRef(seq, "9"));
    }

    @Test public void countdownOnlyInTheLastTenSeconds() {
        // 10 s are left at 90_000 of 100_000 ms, which is the first value shown; the count rounds
        // up, so 500 ms left still reads 1.
        assertEquals(10, Progress.countdownSeconds(90_000, 100_000, true, true, false));
        assertEquals(1, Progress.countdownSeconds(99_500, 100_000, true, true, false));
        // 10_001 ms left is more than ten seconds, so there is no countdown.
        assertEquals(-1, Progress.countdownSeconds(89_999, 100_000, true, true, false));
        assertEquals(-1, Progress.countdownSeconds(95_000, -1, true, true, false));
        // The countdown needs the first two flags set and the third clear; turning any one of them
        // the other way gives -1.
        assertEquals(-1, Progress.countdownSeconds(95_000, 100_000, false, true, false));
        assertEquals(-1, Progress.countdownSeconds(95_000, 100_000, true, false, false));
        assertEquals(-1, Progress.countdownSeconds(95_000, 100_000, true, true, true));
        // No autoplay setting is written here, so autoplayNext reads as true by default.
        assertTrue(Progress.autoplayNext(prefs));
    }

    @Test public void accountIsFoundByItsScopeOnly() {
        prefs.edit().putString("accounts", "[{\"kind\":\"xtream\",\"name\":\"A\",\"server\":\"painel.example:8080/\","
                + "\"user\":\"ana\",\"pass\":\"x\"}]").commit();
        Xtream.Account acc = Progress.accountByScope(prefs, "http://painel.example:8080|ana");
        assertEquals("ana", acc.user);
        assertNull(Progress.accountByScope(prefs, "http://painel.example:8080|bia"));
        assertNull(Progress.accountByScope(prefs, ""));
    }

    @Test public void episodeItemStreamsFromTheSeriesPath() {
        Progress.Ref ref = new Progress.Ref("3012", "1", "2", "O Rio", "mkv");
        Xtream.Item it = Progress.episodeItem("301", "Fronteira", "capa", ref);
        assertTrue(Progress.isEpisodeItem(it));
        // A series item that was not built by episodeItem is not an episode item.
        assertFalse(Progress.isEpisodeItem(new Xtream.Item("301", "Fronteira", "", "", "", "series")));
        assertEquals("Fronteira - T1 E2 · O Rio", it.name);
        Xtream.Account acc = new Xtream.Account("A", "painel.example", "ana", "x");
        assertEquals("http://painel.example/series/ana/x/3012.mkv", Xtream.streamUrl(acc, it));
    }
}
