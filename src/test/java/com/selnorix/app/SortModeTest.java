/*
 * Loads the four movies the local panel stub serves, once for the whole class, and checks the
 * order each SortMode gives, compared by item id. It also checks the mode labels, and the score
 * and rating text read from each movie's rating fields.
 */
package com.selnorix.app;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import panel.PanelStub;

public class SortModeTest {
    /**
     * Shared by every test and stopped once in close().
     */
    private static PanelStub panel;
    private static List<Xtream.Item> movies;

    @BeforeClass public static void load() throws Exception {
        panel = PanelStub.start();
        movies = Xtream.streams(new Xtream.Account("P", panel.server(), panel.user(), panel.pass()),
                "get_vod_streams", null, "movie");
    }

    @AfterClass public static void close() { panel.close(); }

    private static List<String> ids(int mode) {
        List<String> out = new ArrayList<>();
        for (Xtream.Item it : SortMode.sort(movies, mode)) out.add(it.id);
        return out;
    }

    @Test public void sortsInEachMode() {
        assertEquals(List.of("201", "202", "203", "204"), ids(SortMode.PADRAO));
        assertEquals(List.of("204", "202", "201", "203"), ids(SortMode.RECENTES));
        assertEquals(List.of("202", "203", "204", "201"), ids(SortMode.AZ));
        assertEquals(List.of("201", "204", "203", "202"), ids(SortMode.ZA));
        assertEquals(List.of("202", "203", "201", "204"), ids(SortMode.TOP));
        // An unknown mode such as 9 falls back to the list's own order, and -1 gets the default
        // label.
        assertEquals(ids(SortMode.PADRAO), ids(9));
        assertEquals("Padrão da lista", SortMode.label(-1));
        assertEquals("Top ★", SortMode.shortLabel(SortMode.TOP));
    }

    @Test public void scoresAndRatingTexts() {
        assertEquals(8.4, SortMode.score(movies.get(1)), 0.001);   // rating_5based 4.2
        assertEquals(7.0, SortMode.score(movies.get(2)), 0.001);   // "7,0"
        // A movie without any rating scores -1 and gets an empty rating text.
        assertEquals(-1, SortMode.score(movies.get(3)), 0.001);
        // The text uses a decimal comma and drops a zero fraction, so 4.2 reads ★ 4,2 and "7,0"
        // reads ★ 7.
        assertEquals("★ 4,2", SortMode.ratingText(movies.get(1)));
        assertEquals("★ 7", SortMode.ratingText(movies.get(2)));
        assertEquals("", SortMode.ratingText(movies.get(3)));
    }
}
