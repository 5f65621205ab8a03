/*
 * Static pass-throughs to android.util.Base64, so callers pass the same flag bits and get exactly
 * its output.
 */
package com.jaldanix.do_.do_.codec;

import android.util.Base64;

/**
 * Base64 with android.util.Base64's flags (0 default, 2 no line wrap).
 */
public class Base64Codec {
    public static byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }

    public static String encode(byte[] bytes, int flags) {
        return Base64.encodeToString(bytes, flags);
    }
}
