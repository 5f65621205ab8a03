/*
 * Thin static wrappers over the default SharedPreferences file, fetched anew on each call; every
 * write goes through commit.
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * The app's default Android preferences: the login keys (SP_UID_KEY, SP_TOKEN_KEY, ...) the sync
 * jobs read, and the activation flag.
 */
public class PrefsUtils {
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key) {
        // Gives null when the key is absent.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes to disk before returning, so a call on the main thread waits for the
        // write.
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // A key stored under another type throws ClassCastException rather than giving defValue.
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    public static Map<String, ?> getAll(Context context) {
        // Treat the returned map as read-only; changes to it do not reach the stored preferences.
        return prefs(context).getAll();
    }
}
