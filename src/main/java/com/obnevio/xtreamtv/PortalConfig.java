/*
 * Models one portal account (server, username, password, adult PIN and per-type sets of hidden
 * category ids). It builds player_api.php and stream URLs from that account. It also persists
 * every account as one JSON array in the "portal" SharedPreferences, together with the id of the
 * active account. When accounts() finds no stored list, it moves a complete set of older
 * single-account keys into the list. save, delete and activate rewrite the stored data, while
 * withHidden and fromWeb return new instances built with copied sets.
 */
package com.obnevio.xtreamtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalConfig {
    /**
     * One preferences file holds the account list, the active id and the older per-field keys.
     */
    private static final String PREFS = "portal";
    /**
     * The older single-account keys; only legacy() reads them.
     */
    private static final String KEY_SERVER = "server";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    /**
     * Stores the JSON array that saveAccounts writes and accounts() parses.
     */
    private static final String KEY_ACCOUNTS = "accounts";
    /**
     * Holds the id of the selected account, or "" when none is selected; load falls back to the
     * first account if this id matches nothing.
     */
    private static final String KEY_ACTIVE = "active_account";

    /**
     * Matches entries in save, delete and load; the constructor fills it from the clock when it is
     * null or empty.
     */
    final String id;
    final String name;
    final String server;
    final String username;
    final String password;
    final String adultPin;
    /**
     * Category ids the user hid, one set per content type; LinkedHashSet keeps insertion order
     * through the JSON round trip.
     */
    final LinkedHashSet<String> hiddenLiveCategories;
    final LinkedHashSet<String> hiddenVodCategories;
    final LinkedHashSet<String> hiddenSeriesCategories;

    /**
     * Creates a new account with a fresh id, name "Portal", PIN "0000" and empty hidden sets.
     */
    PortalConfig(String server, String username, String password) {
        this(makeId(), "Portal", server, username, password, "0000", new LinkedHashSet<String>(),
                new LinkedHashSet<String>(), new LinkedHashSet<String>());
    }

    /**
     * Every construction path ends here, so these defaults always apply: a null or empty id gets a
     * new id, a blank name becomes "Portal", credentials are trimmed and null becomes "", and a
     * blank PIN becomes "0000". The given sets are stored as passed, and null becomes an empty
     * set.
     */
    PortalConfig(String id, String name, String server, String username, String password, String adultPin,
                 LinkedHashSet<String> hiddenLiveCategories, LinkedHashSet<String> hiddenVodCategories,
                 LinkedHashSet<String> hiddenSeriesCategories) {
        this.id = id == null || id.length() == 0 ? makeId() : id;
        this.name = name == null || name.trim().length() == 0 ? "Portal" : name.trim();
        this.server = normalizeServer(server);
        this.username = username == null ? "" : username.trim();
        this.password = password == null ? "" : password.trim();
        this.adultPin = adultPin == null || adultPin.trim().length() == 0 ? "0000" : adultPin.trim();
        this.hiddenLiveCategories = hiddenLiveCategories == null ? new LinkedHashSet<String>() : hiddenLiveCategories;
        this.hiddenVodCategories = hiddenVodCategories == null ? new LinkedHashSet<String>() : hiddenVodCategories;
        this.hiddenSeriesCategories = hiddenSeriesCategories == null ? new LinkedHashSet<String>() : hiddenSeriesCategories;
    }

    boolean isComplete() {
        // Name and PIN always carry defaults, so only the three connection fields decide
        // completeness.
        return !TextUtils.isEmpty(server) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    String apiUrl(String action) {
        return server + "/player_api.php?username=" + Urls.encode(username)
                + "&password=" + Urls.encode(password)
                + "&action=" + Urls.encode(action);
    }

    String liveUrl(Channel channel) {
        // Path segments go through Urls.path so spaces become %20; the extension is appended
        // unencoded, e.g. id "12" with "ts" ends in "/12.ts".
        return server + "/live/" + Urls.path(username) + "/" + Urls.path(password) + "/"
                + Urls.path(channel.id) + "." + channel.extension;
    }

    String vodUrl(Channel channel) {
        return server + "/movie/" + Urls.path(username) + "/" + Urls.path(password) + "/"
                + Urls.path(channel.id) + "." + channel.extension;
    }

    String seriesUrl(Channel channel) {
        return server + "/series/" + Urls.path(username) + "/" + Urls.path(password) + "/"
                + Urls.path(channel.id) + "." + channel.extension;
    }

    String streamUrl(Channel channel) {
        // A VOD type maps to /movie/ and an episode type to /series/; every other type, including
        // null, gets the live path.
        if (Channel.TYPE_VOD.equals(channel.type)) return vodUrl(channel);
        if (Channel.TYPE_EPISODE.equals(channel.type)) return seriesUrl(channel);
        return liveUrl(channel);
    }

    void save(Context context) {
        // Reading the list first may trigger the legacy migration in accounts().
        List<PortalConfig> accounts = accounts(context);
        boolean replaced = false;
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).id.equals(id)) {
                // Replacing the entry in place keeps the account's position in the list; an
                // unknown id is appended instead.
                accounts.set(i, this);
                replaced = true;
                break;
            }
        }
        if (!replaced) accounts.add(this);
        // Writes the whole list and makes this account the active one.
        saveAccounts(context, accounts, id);
    }

    static PortalConfig load(Context context) {
        List<PortalConfig> accounts = accounts(context);
        String activeId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACTIVE, "");
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).id.equals(activeId)) return accounts.get(i);
        }
        // No stored id matched, so the first account wins.
        if (accounts.size() > 0) return accounts.get(0);
        // With no list, this returns an account built from the older keys; it may be incomplete,
        // and it gets a new id on each call.
        return legacy(context);
    }

    static List<PortalConfig> accounts(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ArrayList<PortalConfig> accounts = new ArrayList<PortalConfig>();
        String json = prefs.getString(KEY_ACCOUNTS, "");
        if (json.length() > 0) {
            try {
                // A parse error stops the loop, and entries already added are kept; missing fields
                // come back from optString as "", so the constructor's defaults fill them.
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    accounts.add(new PortalConfig(item.optString("id"), item.optString("name"), item.optString("server"),
                            item.optString("username"), item.optString("password"), item.optString("adultPin", "0000"),
                            set(item.optJSONArray("hiddenLive")), set(item.optJSONArray("hiddenVod")),
                            set(item.optJSONArray("hiddenSeries"))));
                }
            } catch (Exception ignored) {
            }
        }
        // Migration runs only when nothing was parsed and the older keys form a complete account;
        // writing it back makes later reads use the JSON list, with this account active.
        if (accounts.size() == 0) {
            PortalConfig legacy = legacy(context);
            if (legacy.isComplete()) {
                accounts.add(legacy);
                saveAccounts(context, accounts, legacy.id);
            }
        }
        return accounts;
    }

    /**
     * Serializes every account and the active id; an entry whose put throws is left out of the
     * array.
     */
    static void saveAccounts(Context context, List<PortalConfig> accounts, String activeId) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < accounts.size(); i++) {
            PortalConfig account = accounts.get(i);
            try {
                JSONObject item = new JSONObject();
                item.put("id", account.id);
                item.put("name", account.name);
                item.put("server", account.server);
                item.put("username", account.username);
                item.put("password", account.password);
                item.put("adultPin", account.adultPin);
                item.put("hiddenLive", array(account.hiddenLiveCategories));
                item.put("hiddenVod", array(account.hiddenVodCategories));
                item.put("hiddenSeries", array(account.hiddenSeriesCategories));
                array.put(item);
            } catch (Exception ignored) {
            }
        }
        // Both keys go in one edit, and commit writes synchronously, so the list and the active id
        // change together before this returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACCOUNTS, array.toString())
                .putString(KEY_ACTIVE, activeId == null ? "" : activeId)
                .commit();
    }

    static void delete(Context context, String id) {
        List<PortalConfig> accounts = accounts(context);
        // Walks backwards so removing an index does not shift entries not yet visited; every entry
        // with a matching id is removed.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).id.equals(id)) accounts.remove(i);
        }
        String active = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACTIVE, "");
        // Deleting the active account moves activation to the first remaining one, or to "" when
        // the list is empty.
        if (active.equals(id)) active = accounts.size() > 0 ? accounts.get(0).id : "";
        saveAccounts(context, accounts, active);
    }

    static void activate(Context context, String id) {
        // Only stores the id and does not check that the account exists.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACTIVE, id == null ? "" : id).commit();
    }

    /**
     * Returns a copy with one category added to or removed from the set for the type (series, VOD,
     * otherwise live); the receiver's sets are left unchanged, and the caller must save the
     * result.
     */
    PortalConfig withHidden(String type, String categoryId, boolean hidden) {
        LinkedHashSet<String> live = new LinkedHashSet<String>(hiddenLiveCategories);
        LinkedHashSet<String> vod = new LinkedHashSet<String>(hiddenVodCategories);
        LinkedHashSet<String> series = new LinkedHashSet<String>(hiddenSeriesCategories);
        LinkedHashSet<String> target = Channel.TYPE_SERIES.equals(type)
                ? series
                : Channel.TYPE_VOD.equals(type) ? vod : live;
        if (hidden) target.add(categoryId);
        else target.remove(categoryId);
        return new PortalConfig(id, name, server, username, password, adultPin, live, vod, series);
    }

    boolean isHidden(String type, String categoryId) {
        if (Channel.TYPE_SERIES.equals(type)) return hiddenSeriesCategories.contains(categoryId);
        // Uses the same type-to-set mapping as withHidden.
        return (Channel.TYPE_VOD.equals(type) ? hiddenVodCategories : hiddenLiveCategories).contains(categoryId);
    }

    /**
     * Builds an account from panel form values and carries copies of base's hidden sets, so an
     * edit does not reset them; a null base gives empty sets, and the constructor applies its
     * defaults, e.g. a blank PIN becomes "0000".
     */
    static PortalConfig fromWeb(String id, String name, String server, String username, String password,
                                String pin, PortalConfig base) {
        LinkedHashSet<String> live = base == null ? new LinkedHashSet<String>()
                : new LinkedHashSet<String>(base.hiddenLiveCategories);
        LinkedHashSet<String> vod = base == null ? new LinkedHashSet<String>()
                : new LinkedHashSet<String>(base.hiddenVodCategories);
        LinkedHashSet<String> series = base == null ? new LinkedHashSet<String>()
                : new LinkedHashSet<String>(base.hiddenSeriesCategories);
        return new PortalConfig(id, name, server, username, password, pin, live, vod, series);
    }

    private static PortalConfig legacy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new PortalConfig(makeId(), "Portal", prefs.getString(KEY_SERVER, ""),
                prefs.getString(KEY_USERNAME, ""), prefs.getString(KEY_PASSWORD, ""), "0000",
                new LinkedHashSet<String>(), new LinkedHashSet<String>(), new LinkedHashSet<String>());
    }

    private static String normalizeServer(String server) {
        String value = server == null ? "" : server.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    private static String makeId() {
        // The current time in milliseconds as a decimal string.
        return String.valueOf(System.currentTimeMillis());
    }

    private static LinkedHashSet<String> set(JSONArray array) {
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        if (array == null) return result;
        // Duplicates collapse into one entry, and optString turns non-string elements into their
        // string form.
        for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
        return result;
    }

    private static JSONArray array(LinkedHashSet<String> values) {
        JSONArray array = new JSONArray();
        // Follows the set's iteration order, so insertion order is what gets saved.
        for (String value : values) array.put(value);
        return array;
    }
}
