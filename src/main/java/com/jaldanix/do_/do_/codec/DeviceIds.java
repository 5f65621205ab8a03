/*
 * Static readers of two platform identifiers. Callers must be ready for null from either of them.
 */
package com.jaldanix.do_.do_.codec;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The phone's own ids. Either may be null: the device id needs READ_PHONE_STATE and a phone.
 */
public class DeviceIds {
    public static String getDeviceId(Context context) {
        // Any exception, such as a SecurityException when the phone permission is missing, becomes
        // null and does not reach the caller.
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service gives null instead of a NullPointerException.
            return telephony == null ? null : telephony.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
