/*
 * Percent-encodes values for portal URLs, with one form for query parameters and one for path
 * segments.
 */
package com.obnevio.xtreamtv;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class Urls {
    private Urls() {
    }

    static String encode(String value) {
        String safe = value == null ? "" : value;
        try {
            return URLEncoder.encode(safe, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return value == null ? "" : value;
        }
    }

    static String path(String value) {
        // URLEncoder writes a space as "+", which this turns into "%20" for paths, e.g. "a b"
        // becomes "a%20b"; a literal "+" was already encoded as "%2B" and is left alone.
        return encode(value).replace("+", "%20");
    }
}
