/*
 * Two fixed sets of manifest permission names: every name the app may request at run time, and the
 * three of them requested at start. Being HashSets, they keep no order, so a request built from
 * them can list the permissions in any order.
 */
package com.elrotro.mgarden.utils;

import android.Manifest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PermissionList {
    /** The dangerous permissions the app may ask for at run time. */
    public static final Set<String> dangerousPermissions = new HashSet<>(Arrays.asList(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO));

    /** The ones the game asks for when it starts. */
    public static final Set<String> permissions = new HashSet<>(Arrays.asList(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION));
}
