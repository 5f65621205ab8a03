/*
 * Constructing it is the whole job: it reads the id from private preferences, makes and stores one
 * if none is there, then publishes it to DeviceUtils.deviceId.
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldanix.do_.identity.DeviceIdProvider;

/**
 * Makes the device id once, with the device-id library in the tree, and keeps it in the
 * "device_id.xml" preferences so it stays the same across starts; DeviceUtils.deviceId holds it.
 */
public class DeviceIdUtils {
    public DeviceIdUtils(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", "");
        // An empty stored value counts as missing and is replaced.
        if (id.length() == 0) {
            id = DeviceIdProvider.getDeviceId(context);
            // commit writes synchronously, so the id is on disk before the constructor returns.
            prefs.edit().putString("device_id", id).commit();
        }
        DeviceUtils.deviceId = id;
    }
}
