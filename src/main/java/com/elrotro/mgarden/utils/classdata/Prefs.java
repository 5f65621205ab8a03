/*
 * Names the libGDX Preferences files and the keys and values stored in them. The game's file holds
 * lesson states, page modes, guide flags and visit counts, each keyed by a prefix plus a subject
 * or scene name and the uid. "user" and one "class_" file per subject are separate files.
 */
package com.elrotro.mgarden.utils.classdata;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * The game's preferences and their keys. The game's own file is the one the Android side reads
 * through PrefsUtils (so the web pages see the lesson states); "user" holds the logged-in user;
 * "class_SUBJECT" the packages of a subject.
 */
public class Prefs {
    public static final String GAME = "mgarden";

    /** Prefix of a subject's lesson state or page mode: KEY_PREFIX + subject name + uid. */
    public static final String KEY_PREFIX = "level_";
    /** Prefix of the once-per-user house tips: keyPrefix + uid + scene name. */
    public static final String keyPrefix = "house_tip_";
    /** Prefix of a house link's open count: countKeyPrefix + scene name + uid. */
    public static final String countKeyPrefix = "house_count_";
    /**
     * A house count starts from this value when its key is missing, and Session adds one on each
     * visit.
     */
    public static final int initialCount = 0;

    /**
     * These are the values of a subject's lesson state, stored under KEY_PREFIX keys.
     */
    public static final int STATE_NONE = 0, STATE_MID = 1, STATE_END = 2;
    /**
     * MODE_ALT1 and MODE_ALT2 reuse the numbers of MODE_MEDIUM and MODE_SMALL, so a stored mode
     * number cannot tell the two pairs apart.
     */
    public static final int MODE_DEFAULT = 0, MODE_MEDIUM = 1, MODE_SMALL = 2, MODE_ALT1 = 1, MODE_ALT2 = 2;

    /** Guides already shown. */
    public static final String KEY_GUIDEPOST = "guide_guidepost", KEY_HOUSE = "guide_house", KEY_MAIN_SLIDE = "guide_main_slide",
            KEY_BACK = "guide_back", KEY_CLASS = "guide_class", HALO_SHOWN = "guide_halo";
    /** The slide guide, the last of the park's guides, completes them. */
    public static final String GUIDE_COMPLETED = KEY_MAIN_SLIDE;

    public static Preferences getPreferences() {
        return Gdx.app.getPreferences(GAME);
    }

    public static Preferences getUserPrefs() {
        return Gdx.app.getPreferences("user");
    }

    /**
     * The file name follows the enum constant's name, so renaming a Subject constant points at a
     * new, empty file.
     */
    public static Preferences getClassPrefs(ClassManager.Subject subject) {
        return Gdx.app.getPreferences("class_" + subject.name());
    }
}
