/*
 * Passes a login's user info to the platform and counts one user's visits to each house scene in
 * the game's preferences.
 */
package com.elrotro.mgarden.utils.classdata;

import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.utils.SceneType;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.platform.AppInfo;

/**
 * What this run of the game knows about the logged-in session.
 */
public class Session {
    private static final Session instance = new Session();

    public static Session getInstance() {
        return instance;
    }

    /** Hands the login's user to the platform, for the jobs that run for that user. */
    public void saveLogin(UserResult.LoginResult result) {
        AppInfo.getPlatform().saveUserInfo(result.getInfo());
    }

    /** Counts a user's visits to a scene of the house (Prefs.countKeyPrefix + scene + uid). */
    public void recordSceneEntered(SceneType sceneType, String uid) {
        Preferences prefs = Prefs.getPreferences();
        String key = Prefs.countKeyPrefix + sceneType.name() + uid;
        // A missing key starts from Prefs.initialCount, so the first visit stores 1 and a count of
        // 4 becomes 5. flush writes the count to storage at once.
        prefs.putInteger(key, prefs.getInteger(key, Prefs.initialCount) + 1);
        prefs.flush();
    }
}
