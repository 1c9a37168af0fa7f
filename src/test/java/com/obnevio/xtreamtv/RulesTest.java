/*
 * Checks the rules behind the screens one at a time, without driving MainActivity: category rule
 * lookup, recents buckets and their limit, clamped settings, migration of an old single account,
 * stream URL building, and XtreamClient's parsing against a local PortalStub. Each test runs on a
 * fresh Robolectric application, so the stores start empty whatever order the tests run in.
 */
package com.obnevio.xtreamtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void categoryRulesMatchByTypeAndNameIgnoringCase() {
        // The second save names the same type and a name differing only in case. It replaces the
        // first rule, which is why the one rule left carries the second save's adult flag.
        PanelStore.saveCategory(context, new PanelStore.CategoryRule("1", "live", "Spor", true, false));
        PanelStore.saveCategory(context, new PanelStore.CategoryRule("2", "live", "SPOR", false, true));
        List<PanelStore.CategoryRule> rules = PanelStore.categories(context);
        assertEquals(1, rules.size());
        assertSame(rules.get(0), MainActivity.rule(rules, "live", "spor"));
        assertTrue(rules.get(0).adult);
        // Lookup ignores case on the name but not on the type, so a "vod" query misses a "live"
        // rule.
        assertNull(MainActivity.rule(rules, "vod", "Spor"));
    }

    @Test
    public void recentsKeepTheThirtyNewestPerBucketAndEpisodesGoToSeries() {
        // Ids 0 to 31 are added in order, then id 5 again. The newest comes first, the repeat
        // moves to the front instead of duplicating, and the bucket keeps 30, giving 5, 31, 30 …
        for (int i = 0; i < 32; i++) PanelStore.addRecent(context, new Channel("" + i, "K" + i, "1", "", "ts", "live"));
        PanelStore.addRecent(context, new Channel("5", "K5", "1", "", "ts", "live"));
        // Type "episode" is filed under the "series" bucket, not under a bucket of its own.
        PanelStore.addRecent(context, new Channel("9001", "S1E1 - Geliş", "900", "", "mp4", "episode"));
        List<Channel> live = PanelStore.recents(context, "live");
        assertEquals(30, live.size());
        assertEquals("5", live.get(0).id);
        assertEquals("31", live.get(1).id);
        assertEquals("9001", PanelStore.recents(context, "series").get(0).id);
        PanelStore.clearRecents(context);
        assertTrue(PanelStore.recents(context, "live").isEmpty() && PanelStore.recents(context, "series").isEmpty());
    }

    @Test
    public void settingsAreClamped() {
        // The info bar time is kept within 1 to 30 seconds and the subtitle size within 18 to 42,
        // so 0 reads back as 1 and 43 as 42.
        PanelStore.saveInfoBarSeconds(context, 0);
        assertEquals(1, PanelStore.infoBarSeconds(context));
        PanelStore.saveInfoBarSeconds(context, 31);
        assertEquals(30, PanelStore.infoBarSeconds(context));
        PanelStore.saveSubtitleSize(context, 17);
        assertEquals(18, PanelStore.subtitleSize(context));
        PanelStore.saveSubtitleSize(context, 43);
        assertEquals(42, PanelStore.subtitleSize(context));
    }

    @Test
    public void aLegacySingleAccountIsMigratedOnce() {
        // Writes the older single-account keys directly into the "portal" preferences. commit()
        // finishes the write before the migration reads it.
        context.getSharedPreferences("portal", Context.MODE_PRIVATE).edit().putString("server", "http://eski:8000/")
                .putString("username", "u").putString("password", "p").commit();
        List<PortalConfig> accounts = PortalConfig.accounts(context);
        assertEquals(1, accounts.size());
        // The migrated account loses the trailing slash, and load() returns that same account, not
        // another copy.
        assertEquals("http://eski:8000", accounts.get(0).server);
        assertEquals(accounts.get(0).id, PortalConfig.load(context).id);
    }

    @Test
    public void streamUrlsFollowTheChannelType() {
        PortalConfig config = new PortalConfig("http://p:80/", "a b", "c/d");
        // The type picks the path: null goes to live with the default "ts", "vod" goes to movie,
        // "episode" goes to series. The credentials are percent-encoded ("a b" becomes a%20b,
        // "c/d" becomes c%2Fd) and the trailing slash on the server is dropped.
        assertEquals("http://p:80/live/a%20b/c%2Fd/1.ts", config.streamUrl(new Channel("1", "x", "", "", null, null)));
        assertEquals("http://p:80/movie/a%20b/c%2Fd/2.mkv", config.streamUrl(new Channel("2", "x", "", "", "mkv", "vod")));
        assertEquals("http://p:80/series/a%20b/c%2Fd/3.mp4", config.streamUrl(new Channel("3", "x", "", "", "mp4", "episode")));
    }

    @Test
    public void clientNamesEpisodesDecodesEpgAndReportsAnErrorWithoutBody() throws Exception {
        PortalStub portal = new PortalStub(0, new File("stubs/portal.json"));
        try {
            XtreamClient client = new XtreamClient(new PortalConfig(portal.address(), "demo", "demo"));
            List<Channel> episodes = client.seriesEpisodes("900", "2");
            // Episode names are built as "S<season>E<number> - <title>" for the requested season
            // 2.
            assertEquals("S2E1 - Dönüş", episodes.get(0).name);
            assertEquals("S2E2 - Veda", episodes.get(1).name);
            // The portal sends EPG titles Base64-encoded, so this plain text shows the client
            // decodes them. Stream 102 has no listing and gives an empty title.
            assertEquals("Akşam Haberleri", client.shortEpg("101").title);
            assertEquals("", client.shortEpg("102").title);
            try {
                // The "/yok" prefix makes the portal answer 404 with no body, and the client must
                // still raise an IOException carrying the status.
                new XtreamClient(new PortalConfig(portal.address() + "/yok", "demo", "demo")).validate();
                fail("404 kabul edildi");
            } catch (IOException error) {
                assertEquals("Sunucu yanıtı: HTTP 404", error.getMessage());
            }
        } finally {
            // This portal isn't covered by an @After method, so it is stopped here even when an
            // assertion fails.
            portal.stop();
        }
    }
}
