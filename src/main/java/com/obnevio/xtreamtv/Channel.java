/*
 * Immutable record for one playable item (a live stream, movie, series or episode) whose type is
 * one of the four constants below. The constructors fill defaults so that extension and type are
 * never null or empty, and epg is never null.
 */
package com.obnevio.xtreamtv;

final class Channel {
    static final String TYPE_LIVE = "live";
    static final String TYPE_VOD = "vod";
    static final String TYPE_SERIES = "series";
    static final String TYPE_EPISODE = "episode";

    final String id;
    final String name;
    final String categoryId;
    final String iconUrl;
    final String extension;
    final String type;
    final String epg;

    Channel(String id, String name, String categoryId, String iconUrl, String extension, String type) {
        this(id, name, categoryId, iconUrl, extension, type, "");
    }

    Channel(String id, String name, String categoryId, String iconUrl, String extension, String type, String epg) {
        this.id = id;
        this.name = name;
        this.categoryId = categoryId;
        this.iconUrl = iconUrl;
        // For example, new Channel("1", "A", "c", null, "", null) ends with extension "ts", type
        // "live" and epg "".
        this.extension = extension == null || extension.length() == 0 ? "ts" : extension;
        this.type = type == null || type.length() == 0 ? TYPE_LIVE : type;
        this.epg = epg == null ? "" : epg;
    }
}
