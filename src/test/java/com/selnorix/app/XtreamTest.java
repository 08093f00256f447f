/*
 * Runs the Xtream client against the local panel stub, started once per class. It covers login and
 * the subscription summary built from user_info, and the error raised for a wrong password. It
 * also checks category and stream lists with and without a category filter, and stream addresses
 * for each kind. Series episodes grouped by season, the short EPG, VOD info, and a plain GET that
 * has to follow a redirect complete it.
 */
package com.selnorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import panel.PanelStub;

public class XtreamTest {
    private static PanelStub panel;
    private static Xtream.Account acc;

    @BeforeClass public static void start() throws Exception {
        panel = PanelStub.start();
        acc = new Xtream.Account("Painel", panel.server(), panel.user(), panel.pass());
    }

    @AfterClass public static void stop() { panel.close(); }

    private static List<String> names(List<Xtream.Item> items) {
        List<String> out = new ArrayList<>();
        for (Xtream.Item it : items) out.add(it.name);
        return out;
    }

    @Test public void loginGivesTheSubscription() throws Exception {
        Xtream.AccountInfo info = Xtream.accountInfo(acc);
        // In seconds, to match the Unix-seconds expiry the stub sends.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("demo", info.username);
        assertEquals("Ativo (teste/trial)", info.statusText());
        // The stub sets the expiry from the current time on each login, so the day count does not
        // drift between runs.
        assertEquals(30, info.daysRemaining(now));
        assertEquals(0, info.expiryLevel(now));
        // The summary is passed as the assertion message, so a failure prints it whole.
        assertTrue(info.summaryText(now), info.summaryText(now).startsWith("Acesso até "));
        // The connection part comes from active_cons and max_connections in user_info.
        assertTrue(info.summaryText(now).endsWith(" • faltam 30 dias • 1 de 2 conexões em uso"));
    }

    @Test public void wrongPasswordIsRefused() {
        try {
            // The stub answers a bad password with HTTP 200 and auth 0, so login must read auth to
            // throw. fail() raises an AssertionError, which catch (Exception) does not take, so a
            // login that goes through fails the test.
            Xtream.login(new Xtream.Account("Painel", panel.server(), panel.user(), "errada"));
            fail();
        } catch (Exception e) {
            assertEquals("Usuário ou senha inválidos", e.getMessage());
        }
    }

    @Test public void categoriesAndStreamsByCategory() throws Exception {
        List<Xtream.Cat> cats = Xtream.categories(acc, "get_live_categories");
        assertEquals("Esportes", cats.get(1).name);
        // Only the two live streams of the second category come back, in the stub's list order.
        assertEquals(List.of("Esporte Total", "Futebol ao Vivo"),
                names(Xtream.streams(acc, "get_live_streams", cats.get(1).id, "live")));
        // A null category sends no filter, so all four movies are listed.
        assertEquals(4, Xtream.streams(acc, "get_vod_streams", null, "movie").size());
        List<Xtream.Item> action = Xtream.streams(acc, "get_vod_streams", "10", "movie");
        assertEquals(List.of("Ágata e o Trem", "Bruno Contra Todos"), names(action));
        assertEquals("mkv", action.get(1).ext);
        // The stub sends added as a string, and the client turns it into a long.
        assertEquals(1760000000L, action.get(0).added);
        List<Xtream.Item> series = Xtream.streams(acc, "get_series", "20", "series");
        assertEquals("301", series.get(0).id);
        assertEquals(1765000000L, series.get(0).added);
        assertEquals("Drama", Xtream.categories(acc, "get_series_categories").get(0).name);
    }

    @Test public void streamAddressesForEachKind() throws Exception {
        String base = "http://" + panel.server();
        Xtream.Item live = new Xtream.Item("101", "", "", "", "", "live");
        // A live item gets four candidate addresses: .ts and then .m3u8, each over http and then
        // https.
        assertEquals(List.of(base + "/live/demo/s3nha/101.ts", "https://" + panel.server() + "/live/demo/s3nha/101.ts",
                base + "/live/demo/s3nha/101.m3u8", "https://" + panel.server() + "/live/demo/s3nha/101.m3u8"),
                Xtream.streamUrls(acc, live));
        assertEquals(base + "/movie/demo/s3nha/203.mkv",
                Xtream.streamUrl(acc, new Xtream.Item("203", "", "", "", ".mkv", "movie")));
        Xtream.Item direct = new Xtream.Item("9", "", "", "", "", "live");
        // A direct url on the item replaces all panel addresses.
        direct.url = "https://cdn.example/x.m3u8";
        assertEquals(List.of("https://cdn.example/x.m3u8"), Xtream.streamUrls(acc, direct));
        Xtream.Account odd = new Xtream.Account("P", panel.server(), "a b", "p/q");
        // User and password are URL-encoded (space as %20, slash as %2F), and a null kind falls
        // back to the live path with .ts.
        assertEquals(base + "/live/a%20b/p%2Fq/1.ts", Xtream.streamUrl(odd, new Xtream.Item("1", "", "", "", "", null)));
    }

    @Test public void seriesEpisodesInOrder() throws Exception {
        LinkedHashMap<String, List<Xtream.Episode>> seasons = Xtream.parseEpisodes(Xtream.seriesInfo(acc, "301"));
        // Seasons keep the order the stub lists them in, and season 1 comes out as episodes 1, 2,
        // 3.
        assertEquals(List.of("1", "2"), new ArrayList<>(seasons.keySet()));
        List<String> s1 = new ArrayList<>();
        for (Xtream.Episode e : seasons.get("1")) s1.add(e.episodeNum + " " + e.title);
        assertEquals(List.of("1 Piloto", "2 O Rio", "3 A Ponte"), s1);
        // The stub writes the duration as hh:mm:ss, here 20 seconds, and the plot as the series
        // name, a colon and the episode title.
        assertEquals("00:00:20", seasons.get("1").get(0).duration);
        assertEquals("Fronteira: Piloto", seasons.get("1").get(0).plot);
        assertEquals("3021", seasons.get("2").get(0).id);
        // For an unknown series the stub gives an empty episodes value, which parses to an empty
        // map.
        assertTrue(Xtream.parseEpisodes(Xtream.seriesInfo(acc, "999")).isEmpty());
    }

    @Test public void shortEpgDecodesTitles() throws Exception {
        List<String[]> epg = Xtream.shortEpg(acc, "101");
        assertEquals(3, epg.size());
        // Titles arrive Base64-encoded and are decoded into index 2 of each entry.
        assertEquals("Jornal da Manhã", epg.get(0)[2]);
        assertEquals("Previsão do Tempo", epg.get(1)[2]);
        // The stub chains programmes end to start, so entry 0's second field equals entry 1's
        // first.
        assertEquals(epg.get(0)[1], epg.get(1)[0]);
        // Channel 102 has no programmes, which gives an empty list.
        assertTrue(Xtream.shortEpg(acc, "102").isEmpty());
    }

    @Test public void vodInfo() throws Exception {
        JSONObject info = Xtream.vodInfo(acc, "202");
        assertEquals("Perseguição num trem noturno.", info.getJSONObject("info").getString("plot"));
        assertEquals("mp4", info.getJSONObject("movie_data").getString("container_extension"));
    }

    @Test public void getFollowsARedirect() throws Exception {
        // The request under /antigo is expected to get a redirect to the same path without that
        // prefix, which get must follow to reach the login JSON.
        String body = Xtream.get("http://" + panel.server() + "/antigo/player_api.php?username=demo&password=s3nha");
        assertEquals("demo", new JSONObject(body).getJSONObject("user_info").getString("username"));
    }
}
