/*
 * Persists accounts, category rules, the adult PIN, player and display options, the last live
 * channel, per-item playback positions, recents and favorites, all in one private
 * SharedPreferences file. Lists are stored as JSON array strings. Each mutator reads the whole
 * list, edits it in memory and writes it back through commit, which writes synchronously. Readers
 * swallow parse errors and return the items parsed before the failure, or an empty list. Account
 * and CategoryRule turn null strings into empty ones, so id comparisons with equals need no null
 * checks.
 */
package com.obnevio.xtreamtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class PanelStore {
    /**
     * All keys below share this one file, so renaming a key string leaves values saved under the
     * old name unread.
     */
    private static final String PREFS = "mini_panel";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final String KEY_CATEGORIES = "categories";
    private static final String KEY_ACTIVE = "active_account";
    private static final String KEY_PIN = "adult_pin";
    private static final String KEY_INFO_SECONDS = "info_seconds";
    private static final String KEY_SUBTITLE_SIZE = "subtitle_size";
    private static final String KEY_SUBTITLE_COLOR = "subtitle_color";
    private static final String KEY_LIGHT_THEME = "light_theme";
    private static final String KEY_PLAY_LAST_LIVE = "play_last_live";
    private static final String KEY_AUTO_FRAME_RATE = "auto_frame_rate";
    private static final String KEY_EXTERNAL_PLAYER = "external_player";
    private static final String KEY_LAST_LIVE = "last_live_channel";
    /**
     * Combined with account id, channel type and channel id in progressKey, giving one entry per
     * watched item.
     */
    private static final String KEY_PROGRESS_PREFIX = "progress_";
    private static final String KEY_RECENTS = "recents";
    /**
     * Suffixed with a channel type by recentStoreKey; clearRecents removes the same names by
     * appending "_live", "_vod" and "_series" to KEY_RECENTS.
     */
    private static final String KEY_RECENTS_PREFIX = "recents_";
    private static final String KEY_FAVORITES = "favorites";

    /**
     * Holds only static helpers, so instances are never needed.
     */
    private PanelStore() {
    }

    /**
     * Rebuilds Account objects from the stored JSON array. A missing key defaults to "[]", so a
     * fresh install yields an empty list.
     */
    static ArrayList<Account> accounts(Context context) {
        ArrayList<Account> accounts = new ArrayList<>();
        String value = prefs(context).getString(KEY_ACCOUNTS, "[]");
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // optString returns "" for absent fields, and the Account constructor blanks nulls
                // too, so no field comes back null.
                accounts.add(new Account(
                        item.optString("id"),
                        item.optString("name"),
                        item.optString("server"),
                        item.optString("username"),
                        item.optString("password")
                ));
            }
        } catch (Exception ignored) {
        }
        return accounts;
    }

    /**
     * Inserts or replaces one account by id, then makes it the active one.
     */
    static void saveAccount(Context context, Account account) {
        ArrayList<Account> accounts = accounts(context);
        // An account with no id gets the current time in milliseconds as its id, so a new entry is
        // appended rather than matched.
        if (account.id == null || account.id.length() == 0) {
            account = new Account(String.valueOf(System.currentTimeMillis()), account.name,
                    account.server, account.username, account.password);
        }
        boolean replaced = false;
        // Only the first entry with the same id is replaced; otherwise the account is added at the
        // end.
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).id.equals(account.id)) {
                accounts.set(i, account);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            accounts.add(account);
        }
        saveAccounts(context, accounts);
        // The active id is set after the list is written, so activeAccount can find the saved
        // entry at once.
        setActiveAccountId(context, account.id);
    }

    /**
     * Drops every entry with this id. It walks backwards so that removing an element does not
     * shift the next one past the index.
     */
    static void deleteAccount(Context context, String id) {
        ArrayList<Account> accounts = accounts(context);
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).id.equals(id)) {
                accounts.remove(i);
            }
        }
        // The active id is left unchanged; if it now points nowhere, activeAccount falls back to
        // the first remaining account.
        saveAccounts(context, accounts);
    }

    /**
     * Reads the category rules. A missing "type" defaults to live, and missing flags read as
     * false.
     */
    static ArrayList<CategoryRule> categories(Context context) {
        ArrayList<CategoryRule> rules = new ArrayList<>();
        String value = prefs(context).getString(KEY_CATEGORIES, "[]");
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                rules.add(new CategoryRule(
                        item.optString("id"),
                        item.optString("type", Channel.TYPE_LIVE),
                        item.optString("name"),
                        item.optBoolean("hidden"),
                        item.optBoolean("adult")
                ));
            }
        } catch (Exception ignored) {
        }
        return rules;
    }

    /**
     * Inserts or replaces a rule and never changes the order of existing rules.
     */
    static void saveCategory(Context context, CategoryRule rule) {
        ArrayList<CategoryRule> rules = categories(context);
        // A blank id is replaced by a millisecond timestamp, so the id test below has a non-empty
        // id to compare.
        if (rule.id == null || rule.id.length() == 0) {
            rule = new CategoryRule(String.valueOf(System.currentTimeMillis()), rule.type, rule.name,
                    rule.hidden, rule.adult);
        }
        boolean replaced = false;
        for (int i = 0; i < rules.size(); i++) {
            // Matches either the same id or the same type with a case-insensitive name. For
            // example, a new live rule named "sports" replaces a stored live rule "Sports" and
            // takes over its slot, but a vod rule "Sports" is left alone.
            if ((rule.id.length() > 0 && rules.get(i).id.equals(rule.id))
                    || (rules.get(i).type.equals(rule.type) && rules.get(i).name.equalsIgnoreCase(rule.name))) {
                rules.set(i, rule);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            rules.add(rule);
        }
        saveCategories(context, rules);
    }

    /**
     * Removes every rule with this id, walking backwards for the same reason as deleteAccount.
     */
    static void deleteCategory(Context context, String id) {
        ArrayList<CategoryRule> rules = categories(context);
        for (int i = rules.size() - 1; i >= 0; i--) {
            if (rules.get(i).id.equals(id)) {
                rules.remove(i);
            }
        }
        saveCategories(context, rules);
    }

    /**
     * Returns "0000" when no PIN has been saved.
     */
    static String adultPin(Context context) {
        return prefs(context).getString(KEY_PIN, "0000");
    }

    /**
     * Returns the account whose id matches the stored active id. If none matches, it returns the
     * first stored account, or null when there are none.
     */
    static Account activeAccount(Context context) {
        ArrayList<Account> accounts = accounts(context);
        String activeId = prefs(context).getString(KEY_ACTIVE, "");
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).id.equals(activeId)) {
                return accounts.get(i);
            }
        }
        return accounts.size() == 0 ? null : accounts.get(0);
    }

    static void setActiveAccountId(Context context, String id) {
        // A null id is stored as "", which matches no account because generated ids are never
        // empty.
        prefs(context).edit().putString(KEY_ACTIVE, id == null ? "" : id).commit();
    }

    static void saveAdultPin(Context context, String pin) {
        // A null or empty PIN resets to the same "0000" that adultPin returns by default.
        prefs(context).edit().putString(KEY_PIN, pin == null || pin.length() == 0 ? "0000" : pin).commit();
    }

    /**
     * Defaults to 5 seconds when unset.
     */
    static int infoBarSeconds(Context context) {
        return prefs(context).getInt(KEY_INFO_SECONDS, 5);
    }

    static void saveInfoBarSeconds(Context context, int seconds) {
        // Clamped to 1..30 before saving, so 0 becomes 1 and 45 becomes 30.
        if (seconds < 1) {
            seconds = 1;
        } else if (seconds > 30) {
            seconds = 30;
        }
        prefs(context).edit().putInt(KEY_INFO_SECONDS, seconds).commit();
    }

    static int subtitleSize(Context context) {
        // Defaults to 28 when unset.
        return prefs(context).getInt(KEY_SUBTITLE_SIZE, 28);
    }

    static void saveSubtitleSize(Context context, int size) {
        // Clamped to 18..42, so 12 is stored as 18 and 50 as 42.
        if (size < 18) {
            size = 18;
        } else if (size > 42) {
            size = 42;
        }
        prefs(context).edit().putInt(KEY_SUBTITLE_SIZE, size).commit();
    }

    static int subtitleColor(Context context) {
        // Defaults to opaque white when unset.
        return prefs(context).getInt(KEY_SUBTITLE_COLOR, Color.WHITE);
    }

    static void saveSubtitleColor(Context context, int color) {
        prefs(context).edit().putInt(KEY_SUBTITLE_COLOR, color).commit();
    }

    static boolean lightTheme(Context context) {
        return prefs(context).getBoolean(KEY_LIGHT_THEME, false);
    }

    static void saveLightTheme(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_LIGHT_THEME, enabled).commit();
    }

    static boolean playLastLive(Context context) {
        return prefs(context).getBoolean(KEY_PLAY_LAST_LIVE, false);
    }

    static void savePlayLastLive(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_PLAY_LAST_LIVE, enabled).commit();
    }

    static boolean externalPlayer(Context context) {
        return prefs(context).getBoolean(KEY_EXTERNAL_PLAYER, false);
    }

    static void saveExternalPlayer(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_EXTERNAL_PLAYER, enabled).commit();
    }

    static boolean autoFrameRate(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_FRAME_RATE, false);
    }

    static void saveAutoFrameRate(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_AUTO_FRAME_RATE, enabled).commit();
    }

    /**
     * Only live channels are remembered; a null or non-live channel leaves the previous value
     * untouched.
     */
    static void saveLastLive(Context context, Channel channel) {
        if (channel == null || !Channel.TYPE_LIVE.equals(channel.type)) {
            return;
        }
        try {
            // Type and epg are not written, because lastLive always rebuilds the channel as live
            // with an empty epg.
            JSONObject item = new JSONObject();
            item.put("id", channel.id);
            item.put("name", channel.name);
            item.put("categoryId", channel.categoryId);
            item.put("iconUrl", channel.iconUrl);
            item.put("extension", channel.extension);
            prefs(context).edit().putString(KEY_LAST_LIVE, item.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when nothing is saved or the stored JSON cannot be parsed.
     */
    static Channel lastLive(Context context) {
        String value = prefs(context).getString(KEY_LAST_LIVE, "");
        if (value.length() == 0) {
            return null;
        }
        try {
            JSONObject item = new JSONObject(value);
            // A missing extension falls back to "ts", matching the Channel constructor's default.
            return new Channel(item.optString("id"), item.optString("name"), item.optString("categoryId"),
                    item.optString("iconUrl"), item.optString("extension", "ts"), Channel.TYPE_LIVE);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns 0 when no position was saved for this account and item.
     */
    static long playbackPosition(Context context, Account account, Channel channel) {
        return prefs(context).getLong(progressKey(account, channel), 0);
    }

    static void savePlaybackPosition(Context context, Account account, Channel channel, long position) {
        // Live channels never get a position, and null arguments save nothing.
        if (account == null || channel == null || Channel.TYPE_LIVE.equals(channel.type)) {
            return;
        }
        // Negative positions are stored as 0.
        prefs(context).edit().putLong(progressKey(account, channel), Math.max(0, position)).commit();
    }

    /**
     * Uses the same key builder as the save, so it removes exactly that item's entry.
     */
    static void clearPlaybackPosition(Context context, Account account, Channel channel) {
        prefs(context).edit().remove(progressKey(account, channel)).commit();
    }

    static ArrayList<Channel> recents(Context context) {
        // An empty type maps to the general "recents" key, not to the per-type lists.
        return recents(context, "");
    }

    /**
     * Reads one recents list. Types other than live, vod and series read the general list.
     */
    static ArrayList<Channel> recents(Context context, String type) {
        ArrayList<Channel> channels = new ArrayList<>();
        String key = recentStoreKey(type);
        String value = prefs(context).getString(key, "[]");
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                channels.add(new Channel(item.optString("id"), item.optString("name"),
                        item.optString("categoryId"), item.optString("iconUrl"),
                        item.optString("extension", "ts"), item.optString("type", Channel.TYPE_LIVE),
                        item.optString("epg")));
            }
        } catch (Exception ignored) {
        }
        return channels;
    }

    /**
     * Moves the channel to the front of its type's list, removing earlier copies and keeping at
     * most 30 entries.
     */
    static void addRecent(Context context, Channel channel) {
        if (channel == null) {
            return;
        }
        // Episodes go into the series list, so recents(context, "series") shows both series and
        // episodes.
        String bucket = recentBucket(channel);
        ArrayList<Channel> channels = recents(context, bucket);
        String key = favoriteKey(channel);
        // Duplicates are found by type plus id, so the same id under a different type is kept.
        for (int i = channels.size() - 1; i >= 0; i--) {
            if (favoriteKey(channels.get(i)).equals(key)) {
                channels.remove(i);
            }
        }
        channels.add(0, channel);
        // For example, with 30 stored entries, adding a new one makes 31 and the oldest (last)
        // entry is dropped.
        while (channels.size() > 30) {
            channels.remove(channels.size() - 1);
        }
        saveChannelList(context, recentStoreKey(bucket), channels);
    }

    /**
     * Clears the general list and the three per-type lists in a single commit.
     */
    static void clearRecents(Context context) {
        prefs(context).edit().remove(KEY_RECENTS)
                .remove(KEY_RECENTS + "_live")
                .remove(KEY_RECENTS + "_vod")
                .remove(KEY_RECENTS + "_series")
                .commit();
    }

    /**
     * For example, "vod" gives "recents_vod", while "episode" or "" give "recents".
     */
    private static String recentStoreKey(String type) {
        if (Channel.TYPE_LIVE.equals(type) || Channel.TYPE_VOD.equals(type) || Channel.TYPE_SERIES.equals(type)) {
            return KEY_RECENTS_PREFIX + type;
        }
        return KEY_RECENTS;
    }

    // Episodes are kept in the series recents list.
    private static String recentBucket(Channel channel) {
        if (channel == null) {
            return "";
        }
        if (Channel.TYPE_EPISODE.equals(channel.type)) {
            return Channel.TYPE_SERIES;
        }
        return channel.type;
    }

    /**
     * Reads favorites in stored order, which is the order they were added.
     */
    static ArrayList<Channel> favorites(Context context) {
        ArrayList<Channel> channels = new ArrayList<>();
        String value = prefs(context).getString(KEY_FAVORITES, "[]");
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                channels.add(new Channel(item.optString("id"), item.optString("name"),
                        item.optString("categoryId"), item.optString("iconUrl"),
                        item.optString("extension", "ts"), item.optString("type", Channel.TYPE_LIVE),
                        item.optString("epg")));
            }
        } catch (Exception ignored) {
        }
        return channels;
    }

    /**
     * Compares the type:id key, so a vod and a live item with the same id are separate favorites.
     */
    static boolean isFavorite(Context context, Channel channel) {
        String needle = favoriteKey(channel);
        ArrayList<Channel> channels = favorites(context);
        for (int i = 0; i < channels.size(); i++) {
            if (favoriteKey(channels.get(i)).equals(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first stored match and returns; if none matches, the channel is appended to the
     * end of the list.
     */
    static void toggleFavorite(Context context, Channel channel) {
        if (channel == null) {
            return;
        }
        ArrayList<Channel> channels = favorites(context);
        String key = favoriteKey(channel);
        for (int i = channels.size() - 1; i >= 0; i--) {
            if (favoriteKey(channels.get(i)).equals(key)) {
                channels.remove(i);
                saveFavorites(context, channels);
                return;
            }
        }
        channels.add(channel);
        saveChannelList(context, KEY_FAVORITES, channels);
    }

    static void clearFavorites(Context context) {
        prefs(context).edit().remove(KEY_FAVORITES).commit();
    }

    /**
     * Builds the key in the same "type:id" form as favoriteKey, with nulls as "", and removes
     * every match.
     */
    static void removeFavorite(Context context, String type, String id) {
        ArrayList<Channel> channels = favorites(context);
        String key = (type == null ? "" : type) + ":" + (id == null ? "" : id);
        for (int i = channels.size() - 1; i >= 0; i--) {
            if (favoriteKey(channels.get(i)).equals(key)) {
                channels.remove(i);
            }
        }
        saveChannelList(context, KEY_FAVORITES, channels);
    }

    /**
     * For example, account "17" and vod "42" give "progress_17_vod_42"; a null account or channel
     * leaves an empty segment.
     */
    private static String progressKey(Account account, Channel channel) {
        return KEY_PROGRESS_PREFIX + (account == null ? "" : account.id) + "_"
                + (channel == null ? "" : channel.type) + "_" + (channel == null ? "" : channel.id);
    }

    /**
     * For example, a live channel with id "9" gives "live:9".
     */
    private static String favoriteKey(Channel channel) {
        return (channel == null ? "" : channel.type) + ":" + (channel == null ? "" : channel.id);
    }

    private static void saveFavorites(Context context, ArrayList<Channel> channels) {
        saveChannelList(context, KEY_FAVORITES, channels);
    }

    /**
     * Serializes the whole list and overwrites the key. An entry whose JSON put throws is skipped
     * rather than aborting the save.
     */
    private static void saveChannelList(Context context, String key, ArrayList<Channel> channels) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            try {
                JSONObject item = new JSONObject();
                item.put("id", channel.id);
                item.put("name", channel.name);
                item.put("categoryId", channel.categoryId);
                item.put("iconUrl", channel.iconUrl);
                item.put("extension", channel.extension);
                item.put("type", channel.type);
                item.put("epg", channel.epg);
                array.put(item);
            } catch (Exception ignored) {
            }
        }
        prefs(context).edit().putString(key, array.toString()).commit();
    }

    /**
     * Writes the full account list, replacing whatever was stored before.
     */
    private static void saveAccounts(Context context, ArrayList<Account> accounts) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            try {
                JSONObject item = new JSONObject();
                item.put("id", account.id);
                item.put("name", account.name);
                item.put("server", account.server);
                item.put("username", account.username);
                item.put("password", account.password);
                array.put(item);
            } catch (Exception ignored) {
            }
        }
        prefs(context).edit().putString(KEY_ACCOUNTS, array.toString()).commit();
    }

    /**
     * Writes the full rule list, including both flags, replacing the stored array.
     */
    private static void saveCategories(Context context, ArrayList<CategoryRule> rules) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < rules.size(); i++) {
            CategoryRule rule = rules.get(i);
            try {
                JSONObject item = new JSONObject();
                item.put("id", rule.id);
                item.put("type", rule.type);
                item.put("name", rule.name);
                item.put("hidden", rule.hidden);
                item.put("adult", rule.adult);
                array.put(item);
            } catch (Exception ignored) {
            }
        }
        prefs(context).edit().putString(KEY_CATEGORIES, array.toString()).commit();
    }

    /**
     * Each call looks up the same private preferences file by name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Server credentials plus a local id. Every field is non-null after construction.
     */
    static final class Account {
        final String id;
        final String name;
        final String server;
        final String username;
        final String password;

        Account(String id, String name, String server, String username, String password) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.server = server == null ? "" : server;
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
        }
    }

    /**
     * A per-category setting keyed by id or by type and name. Type is never empty and falls back
     * to live.
     */
    static final class CategoryRule {
        final String id;
        final String type;
        final String name;
        final boolean hidden;
        final boolean adult;

        CategoryRule(String id, String type, String name, boolean hidden, boolean adult) {
            this.id = id == null ? "" : id;
            this.type = type == null || type.length() == 0 ? Channel.TYPE_LIVE : type;
            this.name = name == null ? "" : name;
            this.hidden = hidden;
            this.adult = adult;
        }
    }
}
