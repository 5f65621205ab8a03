/*
 * Keeps the current user in a static field, mirrored to the user preferences by init. Passing a
 * user writes its six fields and flushes; passing null reads them back. get returns null until
 * init runs, when nothing was saved, and after dispose.
 */
package com.elrotro.mgarden.utils.netutils;

import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.utils.classdata.Prefs;

/**
 * The logged-in user. init(user) makes it the current one and saves it in the "user" preferences;
 * init(null) restores the saved one, or leaves none when nothing is saved.
 */
public class UserInfo {
    private static UserInfo current;

    private String uid;
    private String token;
    private String phone;
    private String alias;
    private int sex;
    private long birthday;

    public static UserInfo get() {
        return current;
    }

    public static void init(UserInfo user) {
        Preferences prefs = Prefs.getUserPrefs();
        if (user == null) {
            String uid = prefs.getString("uid", null);
            // An empty uid counts as no saved user, just like a missing one.
            if (uid == null || uid.length() == 0) {
                current = null;
                return;
            }
            user = new UserInfo();
            user.uid = uid;
            // The other fields come back as saved; strings that were null had their keys removed,
            // so they return null again.
            user.token = prefs.getString("token", null);
            user.phone = prefs.getString("phone", null);
            user.alias = prefs.getString("alias", null);
            user.sex = prefs.getInteger("sex", 0);
            user.birthday = prefs.getLong("birthday", 0);
        } else {
            // A null string removes its key instead of storing a value, so the next restore yields
            // null.
            put(prefs, "uid", user.uid);
            put(prefs, "token", user.token);
            put(prefs, "phone", user.phone);
            put(prefs, "alias", user.alias);
            // sex and birthday are always written; 0 is both their default and what a restore
            // gives when nothing was saved.
            prefs.putInteger("sex", user.sex);
            prefs.putLong("birthday", user.birthday);
            prefs.flush();
        }
        // Changes made through the setters after this are not saved until init is called with the
        // user again.
        current = user;
    }

    private static void put(Preferences prefs, String key, String value) {
        if (value == null) {
            prefs.remove(key);
        } else {
            prefs.putString(key, value);
        }
    }

    public static void dispose() {
        // Clears only the in-memory user; the preferences stay, so a later init(null) restores it.
        current = null;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }
}
