// Stand-in for an Xtream portal (not the real server): a small HTTP server on 127.0.0.1 answering
// player_api.php for the calls XtreamClient makes, from a data file (stubs/portal.json), checking the
// username and password. Any other path answers 404 without a body. The launcher and the tests use it.
package com.obnevio.xtreamtv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every request to one handler: a query to player_api.php is turned into a JSON string by
 * answer, and a null result, from an unknown action or a JSONException while reading the loaded
 * data, becomes a 404. Wrong credentials give user_info with auth 0 rather than an error. The list
 * actions filter on category_id only when it is non-empty. Short EPG titles are Base64-encoded on
 * copies, so the loaded data stays unchanged.
 */
final class PortalStub {
    private final JSONObject data;
    private final HttpServer server;

    PortalStub(int port, File file) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = null;
        try {
            if ("/player_api.php".equals(exchange.getRequestURI().getPath())) {
                body = answer(query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (JSONException error) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private String answer(Map<String, String> query) throws JSONException {
        JSONObject user = data.getJSONObject("user_info");
        if (!user.getString("username").equals(query.get("username"))
                || !user.getString("password").equals(query.get("password"))) {
            return new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString();
        }
        String action = query.getOrDefault("action", "");
        switch (action) {
            case "":
                return new JSONObject().put("user_info", user).toString();
            case "get_live_categories":
            case "get_vod_categories":
            case "get_series_categories":
                return data.getJSONArray(action.substring(4)).toString();
            case "get_live_streams":
            case "get_vod_streams":
            case "get_series":
                JSONArray all = data.getJSONArray(action.substring(4));
                String category = query.getOrDefault("category_id", "");
                JSONArray streams = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject item = all.getJSONObject(i);
                    if (category.isEmpty() || category.equals(item.optString("category_id"))) streams.put(item);
                }
                return streams.toString();
            case "get_series_info":
                JSONObject info = data.getJSONObject("series_info").optJSONObject(query.getOrDefault("series_id", ""));
                return (info == null ? new JSONObject().put("episodes", new JSONArray()) : info).toString();
            case "get_short_epg":
                JSONArray listings = data.getJSONObject("epg").optJSONArray(query.getOrDefault("stream_id", ""));
                int limit = Integer.parseInt(query.getOrDefault("limit", "4"));
                JSONArray encoded = new JSONArray();
                for (int i = 0; listings != null && i < listings.length() && i < limit; i++) {
                    JSONObject item = new JSONObject(listings.getJSONObject(i).toString());
                    item.put("title", Base64.getEncoder().encodeToString(
                            item.getString("title").getBytes(StandardCharsets.UTF_8)));
                    encoded.put(item);
                }
                return new JSONObject().put("epg_listings", encoded).toString();
            default:
                return null;
        }
    }

    private static Map<String, String> query(String raw) {
        HashMap<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] part = pair.split("=", 2);
            values.put(URLDecoder.decode(part[0], StandardCharsets.UTF_8),
                    part.length > 1 ? URLDecoder.decode(part[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }
}
