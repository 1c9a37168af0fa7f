/*
 * Drives MainActivity end to end under Robolectric against a local PortalStub HTTP server fed from
 * stubs/portal.json, with one user flow per test. Each test seeds accounts and settings through
 * PortalConfig and PanelStore, starts the activity, then moves through it by visible text with
 * click, see and type. Those helpers poll Screen instead of sleeping for fixed times. Results are
 * checked on the rendered text, on Robolectric's toast and intent shadows, and on the stores read
 * back. The activity also serves the web panel on the fixed WebPanelServer.PORT, which panel()
 * reaches over real HTTP.
 */
package com.obnevio.xtreamtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PortalStub portal;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Key appended to every web panel request. Only the web panel test fills it, by reading it off
     * the home screen. Until then requests carry no valid key, and the first test expects such a
     * request to be refused.
     */
    private String key = "";

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port for each test, and address() reports the port
        // actually bound, so a fresh portal never collides with the previous one.
        portal = new PortalStub(0, new File("stubs/portal.json"));
    }

    @After
    public void tearDown() {
        // Controller is null when a test never started the activity or destroyed it itself.
        // Destroying it here closes the web panel, as the first test proves, so the fixed
        // WebPanelServer.PORT is free for the next test's activity.
        if (controller != null) controller.pause().stop().destroy();
        portal.stop();
    }

    /**
     * Account "a" with the portal's demo credentials. The angle brackets in its name let the web
     * panel test check HTML escaping. Saving it before start() makes the activity open on the home
     * screen instead of the login form.
     */
    private PortalConfig login() {
        PortalConfig config = PortalConfig.fromWeb("a", "Ev <1>", portal.address(), "demo", "demo", null, null);
        config.save(context);
        return config;
    }

    private void start() {
        // setup() carries the activity through create, start and resume until it is visible, so
        // the first screen is laid out when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void see(String text) throws InterruptedException {
        Screen.waitFor(activity, text);
    }

    /**
     * Waits first because lists filled from the portal can appear only after several looper turns.
     * Screen.find then clicks the first view whose text or hint matches exactly, or else the first
     * whose text starts with the given text.
     */
    private void click(String text) throws InterruptedException {
        see(text);
        Screen.find(activity, text).performClick();
    }

    /**
     * The hint is matched exactly or as a text prefix, like any other text. The cast fails if the
     * first match is not an EditText, and unlike click there is no wait.
     */
    private void type(String hint, String text) {
        ((EditText) Screen.find(activity, hint)).setText(text);
    }

    /**
     * Returns the first visible VideoView in depth-first order, or fails the test when no player
     * is on screen.
     */
    private VideoView video() {
        for (View view : Screen.views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof VideoView) return (VideoView) view;
        }
        throw new AssertionError("video yok");
    }

    /**
     * The root view is the first child of the content frame. The drawable shadow reports the
     * resource id the background was inflated from, so tests can compare it against R.drawable ids
     * to check the theme.
     */
    private int background() {
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(root.getBackground()).getCreatedFromResId();
    }

    /**
     * Adds the key with "&" or "?" depending on whether the path already has a query. For example
     * "/pin/save?pin=9999" becomes "/pin/save?pin=9999&key=…", and "/" becomes "/?key=…".
     */
    private String panel(String path) throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + WebPanelServer.PORT + path
                        + (path.contains("?") ? "&" : "?") + "key=" + key).openConnection();
                // For status 400 and above the body is read from the error stream, so a refusal
                // message can be asserted like a normal page.
                try (InputStream input = connection.getResponseCode() < 400 ? connection.getInputStream()
                        : connection.getErrorStream()) {
                    return new String(input.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (ConnectException error) {
                // The panel may not be listening yet right after start. The call is retried 100
                // times, 20 ms apart (about 2 s), and the 101st refused connection is rethrown.
                if (i == 100) throw error;
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void startShowsLoginAndRunsTheWebPanelUntilDestroyed() throws Exception {
        start();
        see("Portal girişi");
        // A request without a valid key must be refused, and the PIN must still read as "0000",
        // which shows the refused save changed nothing.
        assertTrue(panel("/pin/save?pin=9999").startsWith("Web panel anahtarı eksik veya hatalı"));
        assertEquals("0000", PanelStore.adultPin(context));
        controller.pause().stop().destroy();
        // Cleared so tearDown doesn't run the lifecycle on an already destroyed activity.
        controller = null;
        // Connecting must throw. A successful connection means the panel outlived the activity.
        try (Socket socket = new Socket("127.0.0.1", WebPanelServer.PORT)) {
            fail("web panel hâlâ açık");
        } catch (IOException expected) {
        }
    }

    @Test
    public void loginRefusesAnIncompleteFormAndAWrongPasswordThenOpensHome() throws Exception {
        start();
        click("Giriş yap");
        assertEquals("Sunucu, kullanıcı adı ve şifre gerekli.", ShadowToast.getTextOfLatestToast());
        type("Sunucu (http://adres:port)", portal.address() + "/");
        type("Kullanıcı adı", "demo");
        type("Şifre", "yanlış");
        click("Giriş yap");
        see("Portal girişi aktif değil veya bilgiler hatalı.");
        type("Şifre", "demo");
        click("Giriş yap");
        see("Durum: Active   Bitiş: 31.12.2026");
        see("Web panel: http://");
        assertEquals(portal.address(), PortalConfig.load(context).server);
    }

    @Test
    public void liveTvLeavesHiddenOutAsksThePinAndPlaysWithEpg() throws Exception {
        login();
        // The fourth argument keeps the portal's "Spor" category off the list, matched ignoring
        // case. The fifth marks "Yetişkin" so that opening it asks for the PIN stored below.
        PanelStore.saveCategory(context, new PanelStore.CategoryRule("1", "live", "spor", true, false));
        PanelStore.saveCategory(context, new PanelStore.CategoryRule("2", "live", "Yetişkin", false, true));
        PanelStore.saveAdultPin(context, "1234");
        start();
        click("Canlı TV");
        see("Ulusal");
        assertFalse(Screen.text(activity).contains("Spor"));
        click("Yetişkin");
        type("PIN", "0000");
        click("Aç");
        assertEquals("PIN hatalı.", ShadowToast.getTextOfLatestToast());
        type("PIN", "1234");
        click("Aç");
        see("Gece Kanalı");
        // Back from the adult channel list returns to the categories, so "Ulusal" can be opened
        // next.
        activity.onBackPressed();
        click("Ulusal");
        click("Haber 1");
        see("[video: " + portal.address() + "/live/demo/demo/101.ts]");
        // The player line shows the channel name, then the current EPG title with its start and
        // end times, decoded from the portal's short EPG answer.
        see("Haber 1\nAkşam Haberleri   2026-12-18 20:00:00 - 2026-12-18 21:00:00");
        assertEquals("101", PanelStore.lastLive(context).id);
    }

    @Test
    public void movieResumesSavesItsPositionOnBackAndClearsItOnCompletion() throws Exception {
        PortalConfig config = login();
        // Playback positions are stored per account and per channel, so the test builds the same
        // account from the saved config to read them back.
        PanelStore.Account account = new PanelStore.Account(config.id, config.name, config.server, config.username, config.password);
        Channel movie = new Channel("501", "Son Görev", "10", "", "mkv", "vod");
        PanelStore.savePlaybackPosition(context, account, movie, 42000);
        start();
        click("Filmler");
        click("Aksiyon");
        click("Son Görev");
        see("[video: " + portal.address() + "/movie/demo/demo/501.mkv]");
        // The VideoView shadow never prepares media by itself, so the test fires the listener the
        // activity registered. On prepare, the activity seeks to the stored 42000 ms.
        shadowOf(video()).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(42000, video().getCurrentPosition());
        video().seekTo(50000);
        // Leaving with back stores the current position (50000 after the seek), replacing the
        // 42000 loaded at start.
        activity.onBackPressed();
        assertEquals(50000, PanelStore.playbackPosition(context, account, movie));
        click("Son Görev");
        // On completion the stored position drops to 0 and the activity returns to the category's
        // movie list.
        shadowOf(video()).getOnCompletionListener().onCompletion(null);
        assertEquals(0, PanelStore.playbackPosition(context, account, movie));
        see("Aksiyon");
    }

    @Test
    public void seriesGoesThroughSeasonsToAnEpisode() throws Exception {
        login();
        start();
        click("Diziler");
        click("Dram");
        click("Kasaba");
        click("Sezon 2");
        click("S2E1 - Dönüş");
        see("[video: " + portal.address() + "/series/demo/demo/9011.mkv]");
        // An episode played from a season goes into the series bucket of recents, with the episode
        // id 9011.
        assertEquals("9011", PanelStore.recents(context, Channel.TYPE_SERIES).get(0).id);
    }

    @Test
    public void longPressTogglesAFavoriteThatTheFavoritesScreenPlays() throws Exception {
        login();
        start();
        click("Canlı TV");
        click("Ulusal");
        see("Haber 1");
        Screen.find(activity, "Haber 1").performLongClick();
        assertEquals("Favorilere eklendi: Haber 1", ShadowToast.getTextOfLatestToast());
        // The first back leaves the channel list and the second leaves the category list, ending
        // on the home screen, where "Favoriler" is.
        activity.onBackPressed();
        activity.onBackPressed();
        click("Favoriler");
        click("Haber 1");
        see("[video: " + portal.address() + "/live/demo/demo/101.ts]");
        see("Haber 1\nAkşam Haberleri");
        activity.onBackPressed();
        // Back from the player lands on the favorites list, where a long press toggles the same
        // channel off again.
        Screen.find(activity, "Haber 1").performLongClick();
        assertEquals("Favorilerden çıkarıldı: Haber 1", ShadowToast.getTextOfLatestToast());
        assertTrue(PanelStore.favorites(context).isEmpty());
    }

    @Test
    public void recentsPlayAgainAndClear() throws Exception {
        login();
        PanelStore.addRecent(context, new Channel("502", "Tatil Macerası", "11", "", "mp4", "vod"));
        start();
        click("Son izlenenler");
        click("Tatil Macerası");
        see("[video: " + portal.address() + "/movie/demo/demo/502.mp4]");
        activity.onBackPressed();
        // Clearing happens on the recents screen, and the entry must disappear both from the
        // screen and from the store.
        click("Geçmişi temizle");
        assertFalse(Screen.text(activity).contains("Tatil Macerası"));
        assertTrue(PanelStore.recents(context, Channel.TYPE_VOD).isEmpty());
    }

    @Test
    public void accountsScreenMarksTheActiveOneAndSwitches() throws Exception {
        login();
        // Saving a second account makes it the active one, as the check mark on "Yazlık" shows.
        PortalConfig.fromWeb("b", "Yazlık", portal.address(), "demo", "demo", null, null).save(context);
        start();
        click("Hesaplar");
        see("✓ Yazlık");
        click("Ev <1>");
        see("Durum: Active");
        // After switching accounts the home screen's first text line is the active account's name.
        assertEquals("Ev <1>", Screen.text(activity).split("\n")[0]);
        click("Hesaplar");
        click("Hesap ekle");
        see("Portal girişi");
    }

    @Test
    public void settingsRowsSaveAndLightThemeSwitchesTheDrawables() throws Exception {
        login();
        start();
        assertEquals(R.drawable.home_background, background());
        click("Ayarlar");
        // One click moves the info bar time from 5 to 10 seconds and saves it at once.
        click("Bilgi çubuğu süresi: 5 sn");
        see("Bilgi çubuğu süresi: 10 sn");
        assertEquals(10, PanelStore.infoBarSeconds(context));
        click("Açık tema: Kapalı");
        see("Açık tema: Açık");
        // The settings panel's own background switches to its light drawable immediately, and the
        // home background follows after back.
        assertEquals(R.drawable.settings_panel_light, background());
        activity.onBackPressed();
        assertEquals(R.drawable.home_background_light, background());
    }

    @Test
    public void lastLiveChannelPlaysAtStartWithTheSubtitleAndInfoBarSettings() throws Exception {
        login();
        PanelStore.saveInfoBarSeconds(context, 3);
        PanelStore.saveSubtitleSize(context, 30);
        PanelStore.saveSubtitleColor(context, Color.YELLOW);
        PanelStore.saveLastLive(context, new Channel("102", "Belgesel", "1", "", "ts", "live"));
        PanelStore.savePlayLastLive(context, true);
        start();
        see("[video: " + portal.address() + "/live/demo/demo/102.ts]");
        // The info bar is located by the channel name while it is visible. Screen skips views that
        // are not visible, so the reference can't be looked up once the bar hides.
        View bar = Screen.find(activity, "Belgesel");
        // The subtitle TextView is the second child of the video's parent. Its 30 sp size is
        // compared in pixels after conversion with the display metrics.
        TextView subtitles = (TextView) ((ViewGroup) video().getParent()).getChildAt(1);
        assertEquals(Color.YELLOW, subtitles.getCurrentTextColor());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30,
                context.getResources().getDisplayMetrics()), subtitles.getTextSize(), 0.01f);
        // With a 3-second info bar, the bar is still shown after 2.5 s of looper time and gone
        // after a further 1 s. A DPAD center key brings it back.
        Screen.idle(2500);
        assertEquals(View.VISIBLE, bar.getVisibility());
        Screen.idle(1000);
        assertEquals(View.GONE, bar.getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void externalPlayerGetsAViewIntentAndTheChannelIsStillRecorded() throws Exception {
        login();
        PanelStore.saveExternalPlayer(context, true);
        start();
        click("Canlı TV");
        click("Ulusal");
        click("Haber 1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(portal.address() + "/live/demo/demo/101.ts", intent.getDataString());
        assertEquals("video/*", intent.getType());
        assertEquals("101", PanelStore.lastLive(context).id);
        assertEquals("101", PanelStore.recents(context, Channel.TYPE_LIVE).get(0).id);
    }

    @Test
    public void webPanelListsTheStoresAndItsFormsReachTheApp() throws Exception {
        // Hides live category "3" on account "a" only. The account save below must keep that
        // hidden flag.
        login().withHidden("live", "3", true).save(context);
        PortalConfig.fromWeb("b", "Yazlık", portal.address(), "demo", "demo", null, null).save(context);
        PanelStore.saveCategory(context, new PanelStore.CategoryRule("r1", "vod", "Aksiyon", true, false));
        PanelStore.toggleFavorite(context, new Channel("101", "Haber 1", "1", "", "ts", "live"));
        start();
        see("/?key=");
        // The DOTALL flag lets ".*" span lines, so the whole screen text collapses to the word
        // characters after "?key=". For example, "…/?key=ab12\n…" becomes "ab12".
        key = Screen.text(activity).replaceAll("(?s).*\\?key=(\\w+).*", "$1");
        String page = panel("/");
        // The account name and the "&" in links arrive HTML-escaped in the page.
        assertTrue(page.contains("value=\"Ev &lt;1&gt;\""));
        assertTrue(page.contains("vod / Aksiyon [gizli] <a href=\"/category/delete?key=" + key + "&amp;id=r1\">"));
        assertTrue(page.contains("<a href=\"/favorite/delete?key=" + key + "&amp;type=live&amp;id=101\">"));
        // Saving with an existing id updates account "a" in place, so its hidden live category
        // survives.
        panel("/account/save?id=a&name=Ev&server=" + Urls.encode(portal.address()) + "&username=demo&password=demo");
        assertTrue(PortalConfig.load(context).isHidden("live", "3"));
        // An empty id creates a third account. It becomes active, and the home screen shows it
        // without a restart.
        panel("/account/save?id=&name=Yeni&server=" + Urls.encode(portal.address()) + "&username=demo&password=demo");
        see("Yeni\nDurum: Active");
        assertEquals(3, PortalConfig.accounts(context).size());
        // A checkbox value "on" sets the adult flag. The omitted hidden field leaves the rule
        // visible.
        panel("/category/save?type=live&name=Spor&adult=on");
        PanelStore.CategoryRule rule = MainActivity.rule(PanelStore.categories(context), "live", "spor");
        assertTrue(rule.adult && !rule.hidden);
        panel("/category/delete?id=r1");
        assertEquals(1, PanelStore.categories(context).size());
        panel("/pin/save?pin=4321");
        assertEquals("4321", PanelStore.adultPin(context));
        panel("/favorite/delete?type=live&id=101");
        assertTrue(PanelStore.favorites(context).isEmpty());
        // Deleting the inactive "b" leaves "Yeni" active. Deleting the other two accounts as well
        // leaves none, so the app falls back to the login form.
        panel("/account/delete?id=b");
        assertEquals("Yeni", PortalConfig.load(context).name);
        panel("/account/delete?id=" + PortalConfig.load(context).id);
        panel("/account/delete?id=a");
        see("Portal girişi");
    }
}
