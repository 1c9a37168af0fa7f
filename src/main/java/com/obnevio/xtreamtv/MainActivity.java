/*
 * Builds and drives a full-screen UI for a portal reached through XtreamClient, with login, home,
 * category, stream, season, episode, favorites, recents, accounts, settings, PIN and player
 * screens all created in code. Each screen is a Runnable that replaces the content view; history
 * is a stack of them, where open pushes and runs, back pops and reruns the new top, and restart
 * clears it. Network calls run on background threads through load, and their results are applied
 * on the UI thread only if the screen that started them is still on top. The web* methods and
 * webPanelHtml are package-visible entry points that edit stored accounts, category rules, the
 * adult PIN and favorites, and render the HTML form page for them. The player state in video,
 * playing and infoBar is shared by showPlayer, onKeyDown, showInfo and stopPlayer, and back,
 * restart and destroy call stopPlayer(true) so the position is saved before the player is left.
 */
package com.obnevio.xtreamtv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * Text color for light-theme screens; dark themes use white (see textColor).
     */
    private static final int DARK_TEXT = 0xFF102030;
    /**
     * Parallel arrays: SUBTITLE_COLORS[i] is labelled SUBTITLE_COLOR_NAMES[i], and the settings
     * row cycles through them in order, wrapping back to the first.
     */
    private static final int[] SUBTITLE_COLORS = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN};
    private static final String[] SUBTITLE_COLOR_NAMES = {"Beyaz", "Sarı", "Camgöbeği", "Yeşil"};

    /**
     * Navigation stack whose last entry is the visible screen; running an entry rebuilds its
     * views, so going back re-creates the screen (and restarts any load it makes) instead of
     * restoring the old views.
     */
    private final ArrayList<Runnable> history = new ArrayList<>();
    /**
     * Main-looper handler so the delayed hideInfo runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView infoBar;
    /**
     * Held as one instance so showInfo and stopPlayer can cancel the pending hide by identity.
     */
    private final Runnable hideInfo = () -> infoBar.setVisibility(View.GONE);
    private WebPanelServer webPanel;
    /**
     * Latest web panel status line, kept so a home screen built later still shows it even if the
     * status arrived before any home view existed.
     */
    private String webPanelText = "Web panel başlatılıyor...";
    /**
     * Status view of the most recent home screen, or null before the first one is built.
     */
    private TextView webPanelView;
    /**
     * Non-null only while the built-in player is active; stopPlayer and onKeyDown test it.
     */
    private VideoView video;
    /**
     * Channel in the player, used by stopPlayer to key the saved playback position.
     */
    private Channel playing;

    /**
     * Background work given a client; its result or exception is routed back through load.
     */
    private interface Load<T> {
        T run(XtreamClient client) throws Exception;
    }

    private interface Show<T> {
        void run(T value);
    }

    /**
     * Receives the index of the row clicked or long-pressed in showList.
     */
    private interface Choice {
        void run(int index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The panel is started before the first screen; its status text is buffered in
        // webPanelText until a home screen shows it.
        webPanel = new WebPanelServer(this);
        webPanel.start();
        restart();
        // Autoplay needs a complete portal, the setting on and a saved channel; play then pushes
        // the player above the root screen, so back returns to it.
        Channel last = PanelStore.lastLive(this);
        if (PortalConfig.load(this).isComplete() && PanelStore.playLastLive(this) && last != null) play(last);
    }

    @Override
    protected void onDestroy() {
        stopPlayer(true);
        webPanel.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Saves the playback position and stops the player before any navigation, even when the
        // activity is about to finish.
        stopPlayer(true);
        // With only the root screen left, back falls through to the default finish.
        if (history.size() < 2) {
            super.onBackPressed();
            return;
        }
        // Pops the current screen and rebuilds the previous one by running its Runnable.
        history.remove(history.size() - 1);
        top().run();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the player is showing, every key except back only reveals the info bar and is
        // consumed; back keeps its default handling, which ends in onBackPressed.
        if (video != null && keyCode != KeyEvent.KEYCODE_BACK) {
            showInfo();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void onWebPanelStarted(int port) {
        showWebPanel("Web panel: http://" + deviceAddress() + ":" + port + "/?key=" + webPanel.key);
    }

    void onWebPanelError(String error) {
        showWebPanel("Web panel başlatılamadı: " + error);
    }

    /**
     * Finds the stored account whose id equals the form's id (the last match wins; an unknown or
     * absent id leaves base null), lets PortalConfig.fromWeb combine the form with it, saves, then
     * rebuilds the UI through runOnUiThread so it works from any calling thread.
     */
    void webSaveAccount(Map<String, String> data) {
        String id = data.get("id");
        PortalConfig base = null;
        for (PortalConfig account : PortalConfig.accounts(this)) {
            if (account.id.equals(id)) base = account;
        }
        PortalConfig.fromWeb(id, data.get("name"), data.get("server"), data.get("username"), data.get("password"),
                data.get("pin"), base).save(this);
        runOnUiThread(this::restart);
    }

    /**
     * Deletes the account and rebuilds the UI, posted through runOnUiThread like webSaveAccount.
     */
    void webDeleteAccount(String id) {
        PortalConfig.delete(this, id);
        runOnUiThread(this::restart);
    }

    void webSavePin(String pin) {
        PanelStore.saveAdultPin(this, pin);
    }

    /**
     * HTML forms submit a checkbox only when it is ticked, so the presence of hidden or adult, not
     * their value, sets each flag.
     */
    void webSaveCategory(Map<String, String> data) {
        PanelStore.saveCategory(this, new PanelStore.CategoryRule(data.get("id"), data.get("type"), data.get("name"),
                data.containsKey("hidden"), data.containsKey("adult")));
    }

    void webDeleteCategory(String id) {
        PanelStore.deleteCategory(this, id);
    }

    void webClearFavorites() {
        PanelStore.clearFavorites(this);
    }

    void webDeleteFavorite(String type, String id) {
        PanelStore.removeFavorite(this, type, id);
    }

    /**
     * Renders the page from current stored state on every call: one form per account plus a blank
     * add form, the PIN form, category rules with delete links, an add-rule form, and favorites
     * with delete and clear links. Every form carries webPanel.key as a hidden field and every
     * link as a query parameter; ids pass through Urls.encode and then escape, and & inside link
     * attributes is written as &amp;.
     */
    String webPanelHtml() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Xtream TV</title></head><body>"
                + "<h1>Xtream TV web panel</h1><h2>Hesaplar</h2>");
        for (PortalConfig account : PortalConfig.accounts(this)) accountForm(html, account);
        // A null account yields the blank form used to add a new account.
        accountForm(html, null);
        html.append("<h2>Yetişkin PIN</h2><form action=\"/pin/save\">" + keyField()
                + "<input name=\"pin\" type=\"password\" placeholder=\"Yeni PIN\"> <button>Kaydet</button></form>"
                + "<h2>Kategori kuralları</h2><ul>");
        for (PanelStore.CategoryRule rule : PanelStore.categories(this)) {
            html.append("<li>").append(escape(rule.type + " / " + rule.name)).append(rule.hidden ? " [gizli]" : "")
                    .append(rule.adult ? " [yetişkin]" : "").append(" <a href=\"/category/delete?key=")
                    .append(webPanel.key).append("&amp;id=")
                    .append(escape(Urls.encode(rule.id))).append("\">Sil</a></li>");
        }
        html.append("</ul><form action=\"/category/save\">" + keyField() + "<select name=\"type\">"
                + "<option value=\"live\">Canlı</option>"
                + "<option value=\"vod\">Film</option><option value=\"series\">Dizi</option></select>"
                + " <input name=\"name\" placeholder=\"Kategori adı\">"
                + " <label><input type=\"checkbox\" name=\"hidden\">Gizli</label>"
                + " <label><input type=\"checkbox\" name=\"adult\">Yetişkin</label> <button>Ekle</button></form>"
                + "<h2>Favoriler</h2><ul>");
        for (Channel channel : PanelStore.favorites(this)) {
            html.append("<li>").append(escape(channel.name)).append(" <a href=\"/favorite/delete?key=")
                    .append(webPanel.key).append("&amp;type=")
                    .append(escape(Urls.encode(channel.type))).append("&amp;id=").append(escape(Urls.encode(channel.id)))
                    .append("\">Sil</a></li>");
        }
        return html.append("</ul><a href=\"/favorites/clear?key=").append(webPanel.key)
                .append("\">Tümünü temizle</a></body></html>").toString();
    }

    /**
     * A known account puts its id in the hidden field so saving targets it and gets a delete link;
     * the blank form sends an empty id and an add button.
     */
    private void accountForm(StringBuilder html, PortalConfig account) {
        boolean known = account != null;
        html.append("<form action=\"/account/save\"><input type=\"hidden\" name=\"id\" value=\"")
                .append(escape(known ? account.id : "")).append("\">").append(keyField());
        field(html, "name", "Ad", known ? account.name : "");
        field(html, "server", "Sunucu", known ? account.server : "");
        field(html, "username", "Kullanıcı adı", known ? account.username : "");
        field(html, "password", "Şifre", known ? account.password : "");
        html.append(" <button>").append(known ? "Kaydet" : "Ekle").append("</button>");
        if (known) {
            html.append(" <a href=\"/account/delete?key=").append(webPanel.key).append("&amp;id=")
                    .append(escape(Urls.encode(account.id))).append("\">Sil</a>");
        }
        html.append("</form>");
    }

    private String keyField() {
        return "<input type=\"hidden\" name=\"key\" value=\"" + webPanel.key + "\">";
    }

    /**
     * Only the value is escaped; name and label are literals supplied by this class.
     */
    private static void field(StringBuilder html, String name, String label, String value) {
        html.append(" <input name=\"").append(name).append("\" placeholder=\"").append(label).append("\" value=\"")
                .append(escape(value)).append("\">");
    }

    /**
     * & is replaced first so the entities made by later replacements are not escaped again; e.g.
     * a<b&"c becomes a&lt;b&amp;&quot;c. Null gives an empty string.
     */
    static String escape(String value) {
        return (value == null ? "" : value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Both the shared field and the view are touched only on the UI thread.
     */
    private void showWebPanel(String text) {
        runOnUiThread(() -> {
            webPanelText = text;
            if (webPanelView != null) webPanelView.setText(text);
        });
    }

    /**
     * Stops the player, drops all history and shows home when the saved portal is complete,
     * otherwise login, as the single root entry.
     */
    private void restart() {
        stopPlayer(true);
        history.clear();
        open(PortalConfig.load(this).isComplete() ? this::showHome : this::showLogin);
    }

    /**
     * Pushes before running so top() inside the screen, and any load it starts, already sees this
     * entry.
     */
    private void open(Runnable screen) {
        history.add(screen);
        screen.run();
    }

    /**
     * Null when history is empty.
     */
    private Runnable top() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    /**
     * Runs load.run on a new thread and hands its result to show on the UI thread, but only while
     * the Runnable that was on top when load was called is still the same instance on top; after
     * back, a new open or restart the result is dropped. Failures are shown as a toast whatever
     * screen is current.
     */
    private <T> void load(XtreamClient client, Load<T> load, Show<T> show) {
        Runnable screen = top();
        new Thread(() -> {
            try {
                T value = load.run(client);
                runOnUiThread(() -> {
                    if (top() == screen) show.run(value);
                });
            } catch (Exception error) {
                runOnUiThread(() -> message(error.getMessage()));
            }
        }).start();
    }

    /**
     * Fresh client from the currently saved portal on each call, so an account switch takes effect
     * on the next load.
     */
    private XtreamClient client() {
        return new XtreamClient(PortalConfig.load(this));
    }

    private void message(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private boolean light() {
        return PanelStore.lightTheme(this);
    }

    private int textColor() {
        return light() ? DARK_TEXT : Color.WHITE;
    }

    /**
     * Replaces the whole content view with a new scrolling column headed by a large title label;
     * callers add rows to the returned column.
     */
    private LinearLayout screen(String title, int background, int color) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(48, 32, 48, 32);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(background);
        scroll.addView(column);
        setContentView(scroll);
        label(column, title, 26, color);
        return column;
    }

    private TextView label(LinearLayout parent, String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(24, 12, 24, 12);
        // The view must be added first: the parent assigns the LinearLayout.LayoutParams that the
        // next line casts and edits, and before addView they are null.
        parent.addView(view);
        ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = 8;
        return view;
    }

    /**
     * The focused entry is added before the empty state set, which matches any state, because
     * StateListDrawable uses the first entry that matches; the view is made focusable so key
     * navigation can reach it.
     */
    private <V extends TextView> V states(V view, int normal, int focused) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, getDrawable(focused));
        states.addState(new int[0], getDrawable(normal));
        view.setBackground(states);
        view.setFocusable(true);
        return view;
    }

    private TextView row(LinearLayout parent, String text, int normal, int focused, int color, View.OnClickListener click) {
        TextView view = states(label(parent, text, 20, color), normal, focused);
        view.setOnClickListener(click);
        return view;
    }

    /**
     * Rebuilds a full list screen where row i calls click.run(i) and, when longClick is given, a
     * long press calls longClick.run(i). An empty labels list gives a title-only screen, used as
     * the loading placeholder.
     */
    private void showList(String title, List<String> labels, Choice click, Choice longClick) {
        LinearLayout list = screen(title, light() ? R.drawable.home_background_light : R.drawable.home_background,
                textColor());
        for (int i = 0; i < labels.size(); i++) {
            // Effectively final copy of i for the listeners.
            int index = i;
            TextView view = row(list, labels.get(i), R.drawable.list_item, R.drawable.selected_item, Color.WHITE,
                    v -> click.run(index));
            if (longClick != null) {
                view.setOnLongClickListener(v -> {
                    longClick.run(index);
                    return true;
                });
            }
            // The first row takes focus so key navigation starts at the top.
            if (i == 0) view.requestFocus();
        }
    }

    private void showLogin() {
        LinearLayout form = screen("Portal girişi", R.drawable.login_background, Color.WHITE);
        EditText server = input(form, "Sunucu (http://adres:port)", InputType.TYPE_TEXT_VARIATION_URI);
        EditText username = input(form, "Kullanıcı adı", InputType.TYPE_TEXT_VARIATION_NORMAL);
        EditText password = input(form, "Şifre", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        row(form, "Giriş yap", R.drawable.login_primary_button, R.drawable.login_primary_button_focused, Color.WHITE, v -> {
            PortalConfig config = new PortalConfig(server.getText().toString(), username.getText().toString(),
                    password.getText().toString());
            if (!config.isComplete()) {
                message("Sunucu, kullanıcı adı ve şifre gerekli.");
                return;
            }
            message("Bağlanılıyor...");
            // Validation runs off the UI thread; only if client.validate returns without an
            // exception, and this login screen is still on top, is the config saved and the UI
            // restarted onto the new portal.
            load(new XtreamClient(config), client -> {
                client.validate();
                return config;
            }, valid -> {
                valid.save(this);
                restart();
            });
        });
        server.requestFocus();
    }

    private EditText input(LinearLayout form, String hint, int variation) {
        EditText input = states(new EditText(this), R.drawable.login_input, R.drawable.login_input_focused);
        input.setHint(hint);
        // The variation flags only refine TYPE_CLASS_TEXT, so the class is OR-ed in; e.g. the
        // password variation becomes a masked single-line text field.
        input.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        input.setSingleLine(true);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.LTGRAY);
        input.setPadding(24, 16, 24, 16);
        // Added before the margin is set, for the same layout-params reason as in label.
        form.addView(input);
        ((LinearLayout.LayoutParams) input.getLayoutParams()).topMargin = 8;
        return input;
    }

    private void showHome() {
        PortalConfig config = PortalConfig.load(this);
        boolean light = light();
        LinearLayout home = screen(config.name, light ? R.drawable.home_background_light : R.drawable.home_background,
                textColor());
        TextView status = label(home, "Hesap bilgisi yükleniyor...", 18, textColor());
        status.setBackgroundResource(light ? R.drawable.home_status_pill_light : R.drawable.home_status_pill);
        // Kept so showWebPanel can update this screen's status line later.
        webPanelView = label(home, webPanelText, 16, textColor());
        int card = light ? R.drawable.home_card_light : R.drawable.home_card;
        int small = light ? R.drawable.home_small_button_light : R.drawable.home_small_button;
        row(home, "Canlı TV", card, R.drawable.home_card_focused, textColor(),
                v -> open(() -> showCategories(Channel.TYPE_LIVE))).requestFocus();
        row(home, "Filmler", card, R.drawable.home_card_focused, textColor(),
                v -> open(() -> showCategories(Channel.TYPE_VOD)));
        row(home, "Diziler", card, R.drawable.home_card_focused, textColor(),
                v -> open(() -> showCategories(Channel.TYPE_SERIES)));
        row(home, "Favoriler", small, R.drawable.home_small_button_focused, textColor(),
                v -> open(() -> showChannels("Favoriler", PanelStore.favorites(this))));
        row(home, "Son izlenenler", small, R.drawable.home_small_button_focused, textColor(), v -> open(this::showRecents));
        row(home, "Hesaplar", small, R.drawable.home_small_button_focused, textColor(), v -> open(this::showAccounts));
        row(home, "Ayarlar", small, R.drawable.home_small_button_focused, textColor(), v -> open(() -> showSettings(0)));
        // The status line fills in asynchronously; if the user leaves home first, load drops the
        // result.
        load(new XtreamClient(config), XtreamClient::accountInfo,
                info -> status.setText("Durum: " + info.status + "   Bitiş: " + date(info.expiry)));
    }

    /**
     * Treats the input as Unix seconds and multiplies by 1000 for Date's milliseconds, formatting
     * in the default time zone; e.g. "86400" gives 02.01.1970 in UTC. Non-numeric input is
     * returned unchanged.
     */
    static String date(String unixTime) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(Long.parseLong(unixTime) * 1000L));
        } catch (NumberFormatException error) {
            return unixTime;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order; if none is found
     * or the lookup throws, it falls back to 127.0.0.1.
     */
    private static String deviceAddress() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }

    /**
     * First rule with exactly the same type whose trimmed name equals name ignoring case; only the
     * rule's name is trimmed, so rule " News " matches category "news" but not " news". Null when
     * none match.
     */
    static PanelStore.CategoryRule rule(List<PanelStore.CategoryRule> rules, String type, String name) {
        for (PanelStore.CategoryRule rule : rules) {
            if (rule.type.equals(type) && rule.name.trim().equalsIgnoreCase(name)) return rule;
        }
        return null;
    }

    /**
     * Any type other than VOD or series gets the live title.
     */
    private static String title(String type) {
        return Channel.TYPE_VOD.equals(type) ? "Filmler" : Channel.TYPE_SERIES.equals(type) ? "Diziler" : "Canlı TV";
    }

    private void showCategories(String type) {
        // Empty placeholder list first, so the new history entry shows a screen while the
        // categories load.
        showList(title(type) + " yükleniyor...", new ArrayList<>(), null, null);
        load(client(), client -> Channel.TYPE_VOD.equals(type) ? client.vodCategories()
                : Channel.TYPE_SERIES.equals(type) ? client.seriesCategories() : client.liveCategories(), categories -> {
            // Rules are read once per load; hidden categories are skipped, and shown and names
            // stay parallel so a row index maps to its Category.
            ArrayList<PanelStore.CategoryRule> rules = PanelStore.categories(this);
            ArrayList<Category> shown = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (Category category : categories) {
                PanelStore.CategoryRule rule = rule(rules, type, category.name);
                if (rule != null && rule.hidden) continue;
                shown.add(category);
                names.add(category.name);
            }
            showList(title(type), names, i -> {
                Category category = shown.get(i);
                PanelStore.CategoryRule rule = rule(rules, type, category.name);
                Runnable streams = () -> showStreams(type, category);
                // A category under an adult rule opens the PIN screen first, which replaces itself
                // with the streams screen after a correct PIN.
                open(rule != null && rule.adult ? () -> showPin(streams) : streams);
            }, null);
        });
    }

    private void showPin(Runnable next) {
        LinearLayout form = screen("Yetişkin içerik: PIN girin", R.drawable.login_background, Color.WHITE);
        EditText pin = input(form, "PIN", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        row(form, "Aç", R.drawable.login_primary_button, R.drawable.login_primary_button_focused, Color.WHITE, v -> {
            // The entry is compared exactly as typed, with no trimming.
            if (!PanelStore.adultPin(this).equals(pin.getText().toString())) {
                message("PIN hatalı.");
                return;
            }
            // Removes the PIN screen's own history entry before opening next, so back from the
            // streams returns to the categories instead of the PIN prompt.
            history.remove(history.size() - 1);
            open(next);
        });
        pin.requestFocus();
    }

    private void showStreams(String type, Category category) {
        showList(category.name + " yükleniyor...", new ArrayList<>(), null, null);
        // Picks the stream call by type; anything other than VOD or series is treated as live.
        load(client(), client -> Channel.TYPE_VOD.equals(type) ? client.vodStreams(category.id)
                : Channel.TYPE_SERIES.equals(type) ? client.seriesStreams(category.id) : client.liveStreams(category.id),
                channels -> showChannels(category.name, channels));
    }

    private void showChannels(String title, List<Channel> channels) {
        ArrayList<String> names = new ArrayList<>();
        for (Channel channel : channels) names.add(channel.name);
        // Click plays or opens a channel; long press toggles it as a favorite.
        showList(title, names, i -> choose(channels.get(i)), i -> toggleFavorite(channels.get(i)));
    }

    private void choose(Channel channel) {
        // Series need a season and an episode pick before anything plays; every other type plays
        // directly.
        if (Channel.TYPE_SERIES.equals(channel.type)) open(() -> showSeasons(channel));
        else play(channel);
    }

    private void toggleFavorite(Channel channel) {
        PanelStore.toggleFavorite(this, channel);
        // The state is read after the toggle, so the message matches the new state.
        message((PanelStore.isFavorite(this, channel) ? "Favorilere eklendi: " : "Favorilerden çıkarıldı: ")
                + channel.name);
    }

    private void showSeasons(Channel series) {
        showList(series.name + " yükleniyor...", new ArrayList<>(), null, null);
        // Seasons come back as Category id/name pairs; a season's id is passed with the series id
        // to fetch its episodes.
        load(client(), client -> client.seriesSeasons(series.id), seasons -> {
            ArrayList<String> names = new ArrayList<>();
            for (Category season : seasons) names.add(season.name);
            showList(series.name, names, i -> open(() -> showEpisodes(series, seasons.get(i))), null);
        });
    }

    private void showEpisodes(Channel series, Category season) {
        showList(season.name + " yükleniyor...", new ArrayList<>(), null, null);
        load(client(), client -> client.seriesEpisodes(series.id, season.id),
                episodes -> showChannels(series.name + " - " + season.name, episodes));
    }

    private void showRecents() {
        // Live, then VOD, then series recents form one list, with an extra last row that clears
        // the history.
        ArrayList<Channel> recents = PanelStore.recents(this, Channel.TYPE_LIVE);
        recents.addAll(PanelStore.recents(this, Channel.TYPE_VOD));
        recents.addAll(PanelStore.recents(this, Channel.TYPE_SERIES));
        ArrayList<String> names = new ArrayList<>();
        for (Channel channel : recents) names.add(channel.name);
        // This extra row has index recents.size(), which the click handler tells apart from real
        // entries.
        names.add("Geçmişi temizle");
        showList("Son izlenenler", names, i -> {
            if (i < recents.size()) {
                choose(recents.get(i));
                return;
            }
            PanelStore.clearRecents(this);
            // Redraws without pushing history, so one back press still returns to the screen
            // before recents.
            showRecents();
        }, i -> {
            // A long press on the clear row does nothing.
            if (i < recents.size()) toggleFavorite(recents.get(i));
        });
    }

    private void showAccounts() {
        List<PortalConfig> accounts = PortalConfig.accounts(this);
        String active = PortalConfig.load(this).id;
        ArrayList<String> names = new ArrayList<>();
        for (PortalConfig account : accounts) {
            // The active account, matched by id against the loaded config, is prefixed with a
            // check mark.
            names.add((account.id.equals(active) ? "✓ " : "") + account.name + " (" + account.username + " @ "
                    + account.server + ")");
        }
        names.add("Hesap ekle");
        showList("Hesaplar", names, i -> {
            // The row after the accounts opens login to add one; any other row activates that
            // account and rebuilds the UI from scratch.
            if (i == accounts.size()) {
                open(this::showLogin);
                return;
            }
            PortalConfig.activate(this, accounts.get(i).id);
            restart();
        }, null);
    }

    /**
     * Redraws the settings from stored values and focuses row focus; each click saves one changed
     * value from this snapshot and redraws with the same row focused, without adding a history
     * entry.
     */
    private void showSettings(int focus) {
        boolean light = light();
        int seconds = PanelStore.infoBarSeconds(this);
        int size = PanelStore.subtitleSize(this);
        int subtitleColor = PanelStore.subtitleColor(this);
        boolean lastLive = PanelStore.playLastLive(this);
        boolean frameRate = PanelStore.autoFrameRate(this);
        boolean external = PanelStore.externalPlayer(this);
        int color = 0;
        // Index of the saved color in SUBTITLE_COLORS; a color missing from the table shows as
        // index 0.
        for (int i = 0; i < SUBTITLE_COLORS.length; i++) {
            if (SUBTITLE_COLORS[i] == subtitleColor) color = i;
        }
        String[] rows = {
                "Bilgi çubuğu süresi: " + seconds + " sn",
                "Altyazı boyutu: " + size,
                "Altyazı rengi: " + SUBTITLE_COLOR_NAMES[color],
                "Açık tema: " + onOff(light),
                "Son canlı kanalı oynat: " + onOff(lastLive),
                "Otomatik kare hızı: " + onOff(frameRate),
                "Harici oynatıcı: " + onOff(external)};
        LinearLayout list = screen("Ayarlar", light ? R.drawable.settings_panel_light : R.drawable.settings_panel,
                textColor());
        // The next color wraps, so from index 3 the click stores index 0.
        int next = (color + 1) % SUBTITLE_COLORS.length;
        for (int i = 0; i < rows.length; i++) {
            int index = i;
            TextView view = row(list, rows[i], light ? R.drawable.settings_row_light : R.drawable.settings_row,
                    R.drawable.settings_row_focused, textColor(), v -> {
                        // Info bar seconds step by 5 and wrap to 1 once at 30 or more (1, 6, …,
                        // 26, 31, then 1); subtitle size steps by 4 and wraps to 18 once at 42 or
                        // more (18, 22, …, 42, then 18).
                        if (index == 0) PanelStore.saveInfoBarSeconds(this, seconds >= 30 ? 1 : seconds + 5);
                        else if (index == 1) PanelStore.saveSubtitleSize(this, size >= 42 ? 18 : size + 4);
                        else if (index == 2) PanelStore.saveSubtitleColor(this, SUBTITLE_COLORS[next]);
                        else if (index == 3) PanelStore.saveLightTheme(this, !light);
                        else if (index == 4) PanelStore.savePlayLastLive(this, !lastLive);
                        else if (index == 5) PanelStore.saveAutoFrameRate(this, !frameRate);
                        else PanelStore.saveExternalPlayer(this, !external);
                        // The redraw reads the new value and keeps focus on the clicked row.
                        showSettings(index);
                    });
            if (i == focus) view.requestFocus();
        }
    }

    private static String onOff(boolean value) {
        return value ? "Açık" : "Kapalı";
    }

    /**
     * Snapshot of the active portal, used to key saved playback positions per account.
     */
    private PanelStore.Account account() {
        PortalConfig config = PortalConfig.load(this);
        return new PanelStore.Account(config.id, config.name, config.server, config.username, config.password);
    }

    /**
     * Records the channel as recent and as last played before choosing the player.
     */
    private void play(Channel channel) {
        PanelStore.addRecent(this, channel);
        PanelStore.saveLastLive(this, channel);
        String url = PortalConfig.load(this).streamUrl(channel);
        if (PanelStore.externalPlayer(this)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
            } catch (ActivityNotFoundException error) {
                message("Harici oynatıcı bulunamadı.");
            }
            return;
        }
        open(() -> showPlayer(channel, url));
    }

    private void showPlayer(Channel channel, String url) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        VideoView view = new VideoView(this);
        // Children stack in add order: the video fills the frame, subtitles sit at the bottom and
        // the info bar at the top, both drawn above the video.
        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        TextView subtitles = new TextView(this);
        subtitles.setTextSize(PanelStore.subtitleSize(this));
        subtitles.setTextColor(PanelStore.subtitleColor(this));
        subtitles.setGravity(Gravity.CENTER);
        root.addView(subtitles, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        infoBar = new TextView(this);
        infoBar.setText(channel.name);
        infoBar.setTextSize(20);
        infoBar.setTextColor(Color.WHITE);
        infoBar.setPadding(32, 16, 32, 16);
        infoBar.setBackgroundResource(R.drawable.player_control_bar);
        root.addView(infoBar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        setContentView(root);
        // Setting video and playing marks the player as active for onKeyDown and stopPlayer.
        video = view;
        playing = channel;
        PanelStore.Account account = account();
        // The resume position is read before preparing and applied in onPrepared; 0 or less starts
        // from the beginning, and the value is cast to int for seekTo.
        long resume = PanelStore.playbackPosition(this, account, channel);
        view.setOnPreparedListener(player -> {
            if (resume > 0) view.seekTo((int) resume);
            tracks(player, view, subtitles);
        });
        // At the end the saved position is cleared and the player stopped without saving, so the
        // following onBackPressed finds video null, saves nothing, and just pops the player
        // screen.
        view.setOnCompletionListener(player -> {
            PanelStore.clearPlaybackPosition(this, account, channel);
            stopPlayer(false);
            onBackPressed();
        });
        view.setVideoURI(Uri.parse(url));
        view.start();
        showInfo();
        // Program info is fetched only when the channel's epg value is non-empty; the local bar
        // ties the result to this player's info bar, and load drops it if the screen changed.
        if (channel.epg.length() > 0) {
            TextView bar = infoBar;
            load(client(), client -> client.shortEpg(channel.id),
                    epg -> bar.setText(channel.name + "\n" + epg.title + "   " + epg.start + " - " + epg.end));
        }
    }

    /**
     * Selects only the first timed-text track and, on API 30 (R) or later with the auto frame rate
     * setting on, asks the surface to match each video track's frame rate as a fixed source. A
     * RuntimeException anywhere stops the remaining setup, including the subtitle listener, but
     * playback continues.
     */
    private void tracks(MediaPlayer player, VideoView view, TextView subtitles) {
        try {
            MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
            boolean text = false;
            for (int i = 0; i < tracks.length; i++) {
                int type = tracks[i].getTrackType();
                if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT && !text) {
                    player.selectTrack(i);
                    text = true;
                }
                MediaFormat format = tracks[i].getFormat();
                if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO && PanelStore.autoFrameRate(this)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && format != null && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    view.getHolder().getSurface().setFrameRate(format.getNumber(MediaFormat.KEY_FRAME_RATE).floatValue(),
                            Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                }
            }
            // Each timed-text event replaces the subtitle line; a null event clears it.
            player.setOnTimedTextListener((source, timedText) ->
                    subtitles.setText(timedText == null ? "" : timedText.getText()));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Restarts the hide timer: any pending hide is cancelled, then a new one is posted
     * infoBarSeconds later, e.g. 5 gives 5000 ms.
     */
    private void showInfo() {
        infoBar.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfo);
        handler.postDelayed(hideInfo, PanelStore.infoBarSeconds(this) * 1000L);
    }

    /**
     * Does nothing when no player is active, so repeated calls from back, restart and destroy have
     * no effect. With save, the current position is stored for the active account and the playing
     * channel before stopping.
     */
    private void stopPlayer(boolean save) {
        if (video == null) return;
        if (save) PanelStore.savePlaybackPosition(this, account(), playing, video.getCurrentPosition());
        video.stopPlayback();
        // Clearing video is what ends key interception in onKeyDown.
        video = null;
        // Stops a pending hide from running after playback ends.
        handler.removeCallbacks(hideInfo);
    }
}
