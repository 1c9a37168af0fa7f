/*
 * Queries a portal's player_api.php over HTTP and turns its JSON replies into Category, Channel,
 * EpgInfo and AccountInfo values. Each public method builds a request URL, either by hand with the
 * URL-encoded username and password or from config.apiUrl plus an action name, then fetches the
 * body through get and maps each JSON item to a value object. The only shared state is the final
 * PortalConfig reference, and every call makes its own blocking request, so no call order is
 * needed. The two series methods both fetch get_series_info, so listing seasons and then episodes
 * costs two requests.
 */
package com.obnevio.xtreamtv;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class XtreamClient {
    private final PortalConfig config;

    XtreamClient(PortalConfig config) {
        this.config = config;
    }

    /**
     * Passes only when the reply holds a user_info object whose status equals "Active" in any
     * letter case. For example, "active" passes, while "Expired" or a missing user_info throws
     * IOException. A body that is not a JSON object throws JSONException.
     */
    void validate() throws IOException, JSONException {
        String body = get(config.server + "/player_api.php?username=" + Urls.encode(config.username)
                + "&password=" + Urls.encode(config.password));
        JSONObject root = new JSONObject(body);
        JSONObject user = root.optJSONObject("user_info");
        if (user == null || !"Active".equalsIgnoreCase(user.optString("status"))) {
            throw new IOException("Portal girişi aktif değil veya bilgiler hatalı.");
        }
    }

    /**
     * Sends the same request as validate but never rejects the account. A missing user_info gives
     * placeholder values, and isNull is true for an absent or JSON-null exp_date, so both cases
     * give "--".
     */
    AccountInfo accountInfo() throws IOException, JSONException {
        String body = get(config.server + "/player_api.php?username=" + Urls.encode(config.username)
                + "&password=" + Urls.encode(config.password));
        JSONObject user = new JSONObject(body).optJSONObject("user_info");
        if (user == null) return new AccountInfo("Bilinmiyor", "--");
        return new AccountInfo(user.optString("status", "Bilinmiyor"),
                user.isNull("exp_date") ? "--" : user.optString("exp_date"));
    }

    /**
     * The body must be a JSON array, so an object reply such as an error message throws
     * JSONException. Missing fields become "" through optString, and names pass through clean.
     */
    List<Category> liveCategories() throws IOException, JSONException {
        JSONArray array = new JSONArray(get(config.apiUrl("get_live_categories")));
        ArrayList<Category> categories = new ArrayList<Category>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            categories.add(new Category(item.optString("category_id"), clean(item.optString("category_name"))));
        }
        return categories;
    }

    List<Channel> liveStreams() throws IOException, JSONException {
        return liveStreams("");
    }

    /**
     * A null or empty categoryId adds no filter, so the portal returns streams from all
     * categories. Any other id is appended URL-encoded.
     */
    List<Channel> liveStreams(String categoryId) throws IOException, JSONException {
        String url = config.apiUrl("get_live_streams");
        if (categoryId != null && categoryId.length() > 0) url = url + "&category_id=" + Urls.encode(categoryId);
        JSONArray array = new JSONArray(get(url));
        ArrayList<Channel> channels = new ArrayList<Channel>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Only the presence of an EPG id is kept: the Channel gets the marker "EPG" when the
            // id is non-empty and "" otherwise. The id itself is not stored, and the container
            // defaults to "ts".
            String epg = item.isNull("epg_channel_id") ? "" : item.optString("epg_channel_id");
            channels.add(new Channel(
                    item.optString("stream_id"),
                    clean(item.optString("name")),
                    item.optString("category_id"),
                    "",
                    item.optString("container_extension", "ts"),
                    Channel.TYPE_LIVE,
                    epg == null || epg.length() == 0 ? "" : "EPG"));
        }
        return channels;
    }

    EpgInfo shortEpg(String streamId) throws IOException, JSONException {
        // limit=1 asks for just the current listing; only index 0 is read below either way.
        String url = config.apiUrl("get_short_epg") + "&stream_id=" + Urls.encode(streamId) + "&limit=1";
        JSONObject root = new JSONObject(get(url));
        JSONArray listings = root.optJSONArray("epg_listings");
        // With no listings, every field is empty rather than null, so callers need no null checks.
        if (listings == null || listings.length() == 0) return new EpgInfo("", "", "");
        JSONObject item = listings.getJSONObject(0);
        // Only the title goes through decodeMaybeBase64; start and end are passed on as the portal
        // sent them.
        return new EpgInfo(
                decodeMaybeBase64(item.optString("title")),
                item.optString("start"),
                item.optString("end"));
    }

    List<Category> vodCategories() throws IOException, JSONException {
        JSONArray array = new JSONArray(get(config.apiUrl("get_vod_categories")));
        ArrayList<Category> categories = new ArrayList<Category>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            categories.add(new Category(item.optString("category_id"), clean(item.optString("category_name"))));
        }
        return categories;
    }

    List<Channel> vodStreams() throws IOException, JSONException {
        return vodStreams("");
    }

    /**
     * Uses the same category filter as liveStreams, but the container defaults to "mp4" and the
     * six-argument Channel constructor sets no EPG marker.
     */
    List<Channel> vodStreams(String categoryId) throws IOException, JSONException {
        String url = config.apiUrl("get_vod_streams");
        if (categoryId != null && categoryId.length() > 0) url = url + "&category_id=" + Urls.encode(categoryId);
        JSONArray array = new JSONArray(get(url));
        ArrayList<Channel> channels = new ArrayList<Channel>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            channels.add(new Channel(
                    item.optString("stream_id"),
                    clean(item.optString("name")),
                    item.optString("category_id"),
                    "",
                    item.optString("container_extension", "mp4"),
                    Channel.TYPE_VOD));
        }
        return channels;
    }

    List<Category> seriesCategories() throws IOException, JSONException {
        JSONArray array = new JSONArray(get(config.apiUrl("get_series_categories")));
        ArrayList<Category> categories = new ArrayList<Category>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            categories.add(new Category(item.optString("category_id"), clean(item.optString("category_name"))));
        }
        return categories;
    }

    List<Channel> seriesStreams() throws IOException, JSONException {
        return seriesStreams("");
    }

    List<Channel> seriesStreams(String categoryId) throws IOException, JSONException {
        String url = config.apiUrl("get_series");
        if (categoryId != null && categoryId.length() > 0) url = url + "&category_id=" + Urls.encode(categoryId);
        JSONArray array = new JSONArray(get(url));
        ArrayList<Channel> channels = new ArrayList<Channel>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Series entries use series_id as their id, and the extension is fixed to "mp4"
            // because the series list carries no playable file.
            channels.add(new Channel(
                    item.optString("series_id"),
                    clean(item.optString("name")),
                    item.optString("category_id"),
                    "",
                    "mp4",
                    Channel.TYPE_SERIES));
        }
        return channels;
    }

    List<Channel> seriesEpisodes(String seriesId) throws IOException, JSONException {
        return seriesEpisodes(seriesId, "");
    }

    /**
     * Each season is a key of the episodes object. The key serves as the season id, with the label
     * formed as the prefix plus the key. A missing episodes object, or one with no keys, gives an
     * empty list.
     */
    List<Category> seriesSeasons(String seriesId) throws IOException, JSONException {
        JSONObject root = new JSONObject(get(config.apiUrl("get_series_info") + "&series_id=" + Urls.encode(seriesId)));
        JSONObject episodes = root.optJSONObject("episodes");
        ArrayList<Category> seasons = new ArrayList<Category>();
        if (episodes == null) return seasons;
        JSONArray seasonNames = episodes.names();
        if (seasonNames == null) return seasons;
        for (int s = 0; s < seasonNames.length(); s++) {
            String seasonNo = seasonNames.optString(s);
            seasons.add(new Category(seasonNo, "Sezon " + seasonNo));
        }
        return seasons;
    }

    List<Channel> seriesEpisodes(String seriesId, String seasonId) throws IOException, JSONException {
        JSONObject root = new JSONObject(get(config.apiUrl("get_series_info") + "&series_id=" + Urls.encode(seriesId)));
        JSONObject episodes = root.optJSONObject("episodes");
        ArrayList<Channel> channels = new ArrayList<Channel>();
        if (episodes == null) return channels;
        JSONArray seasonNames = episodes.names();
        if (seasonNames == null) return channels;
        for (int s = 0; s < seasonNames.length(); s++) {
            String seasonNo = seasonNames.optString(s);
            // A null or empty seasonId keeps all seasons; otherwise only the key equal to it is
            // read.
            if (seasonId != null && seasonId.length() > 0 && !seasonId.equals(seasonNo)) continue;
            JSONArray episodeArray = episodes.optJSONArray(seasonNo);
            if (episodeArray == null) continue;
            for (int i = 0; i < episodeArray.length(); i++) {
                JSONObject item = episodeArray.getJSONObject(i);
                // When episode_num is absent, the 1-based position is used, and the title falls
                // back to a label built from that number. For season key "2", episode_num 5 and
                // title "Pilot", the name becomes "S2E5 - Pilot".
                String epNo = item.optString("episode_num", String.valueOf(i + 1));
                String title = clean(item.optString("title", "Bölüm " + epNo));
                channels.add(new Channel(
                        item.optString("id"),
                        "S" + seasonNo + "E" + epNo + " - " + title,
                        seriesId,
                        item.optString("info"),
                        item.optString("container_extension", "mp4"),
                        Channel.TYPE_EPISODE));
            }
        }
        return channels;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The 15 s connect and 25 s read timeouts bound how long a dead portal can block the
        // calling thread.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        connection.setRequestProperty("User-Agent", "CodexIPTV/1.0 Android");
        connection.setRequestProperty("Accept", "application/json,*/*");

        InputStream stream = null;
        try {
            int code = connection.getResponseCode();
            InputStream raw = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // An error without a body has no error stream; read gives "" for it.
            stream = raw == null ? null : new BufferedInputStream(raw);
            // For a status of 400 or above, the error body is read and then dropped. The thrown
            // message carries only the status code.
            String body = read(stream);
            if (code >= 400) throw new IOException("Sunucu yanıtı: HTTP " + code);
            return body;
        } finally {
            // This runs on every path, including failures in getResponseCode or read, so the
            // stream is closed and the connection released.
            if (stream != null) stream.close();
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) builder.append(line);
        return builder.toString();
    }

    private static String clean(String value) {
        // Turns "\/" sequences into "/" and trims spaces; null becomes "".
        return value == null ? "" : value.replace("\\/", "/").trim();
    }

    /**
     * Tries a Base64 decode first. If decoding throws, or gives only whitespace, the cleaned
     * original text is returned instead.
     */
    private static String decodeMaybeBase64(String value) {
        if (value == null || value.length() == 0) return "";
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            String decoded = new String(bytes, "UTF-8").trim();
            return decoded.length() == 0 ? clean(value) : decoded;
        } catch (Exception e) {
            return clean(value);
        }
    }

    /**
     * The constructor maps null to "", so every field is non-null.
     */
    static final class EpgInfo {
        final String title;
        final String start;
        final String end;

        EpgInfo(String title, String start, String end) {
            this.title = title == null ? "" : title;
            this.start = start == null ? "" : start;
            this.end = end == null ? "" : end;
        }
    }

    /**
     * Unlike EpgInfo, values are stored exactly as given, with no null replacement.
     */
    static final class AccountInfo {
        final String status;
        final String expiry;

        AccountInfo(String status, String expiry) {
            this.status = status;
            this.expiry = expiry;
        }
    }
}
