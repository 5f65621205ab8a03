/*
 * Static helpers over download URLs: two cut the last path segment out of the text, and toUri
 * makes the request tag.
 */
package com.elrotro.mgarden.utils;

import java.net.URI;

/**
 * Local names for downloaded files, taken from their URLs.
 */
public class FileUtils {
    /** The last path segment: "http://h/a/cover.png?x=1" gives "cover.png". */
    public static String getFileName(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // The query is cut first so slashes inside it are ignored; with no slash the whole text is
        // kept, and a trailing slash gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The last path segment without its extension: "http://h/a/l00en1.zip" gives "l00en1". */
    public static String toFileName(String url) {
        String name = getFileName(url);
        int dot = name.lastIndexOf('.');
        // The dot > 0 test keeps a name that only starts with a dot, such as ".cfg", whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The request tag of a download: its URL as a URI, or the text where it is none. */
    public static Object toUri(String url) {
        try {
            return new URI(url);
        } catch (Exception e) {
            // Text the URI parser rejects, such as a URL containing a space, comes back as the
            // plain string.
            return url;
        }
    }
}
