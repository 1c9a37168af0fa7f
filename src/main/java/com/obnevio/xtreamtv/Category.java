/*
 * Immutable id and display name pair, used for categories and for series seasons.
 */
package com.obnevio.xtreamtv;

final class Category {
    final String id;
    final String name;

    Category(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
