/*
 * Static lookups the app makes about itself and the device: build constants, the manifest
 * debuggable flag and meta-data, the running process, the default keyboard, the IMEI and Wi-Fi
 * MAC, and whether the HMS package is installed. Each lookup stands alone, and those that can fail
 * turn a missing service, permission or entry into null or false instead of an exception.
 */
package com.elrotro.mgarden.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elrotro.mgarden.BuildConfig;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Facts about the installed app and the device.
 */
public class AppUtils {
    static final String HMS_PACKAGE = "com.huawei.hwid";

    public static String getChannel(Context context) {
        // The context is not read; the channel is fixed into BuildConfig when the app is built.
        return BuildConfig.channel;
    }

    public static boolean isDebug(Context context) {
        // Reads the installed package's debuggable flag, so the result follows the manifest rather
        // than any build constant.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Whether the running package is the one this build was made for. */
    public static boolean isPackageValid(Context context) {
        return BuildConfig.APPLICATION_ID.equals(context.getPackageName());
    }

    /** The name of the calling process, or null when it is not listed. */
    public static String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The process list may be null, and it is fetched a second time for the loop.
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static String getCurrentInputMethod(Context context) {
        // Gives the stored component string of the default keyboard, or null when the setting is
        // unset.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    /** The phone's IMEI, or null without READ_PHONE_STATE or a phone. */
    public static String getDeviceImei(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephony == null ? null : telephony.getDeviceId();
        } catch (Exception e) {
            // Covers the SecurityException thrown without the phone-state permission, among other
            // failures.
            return null;
        }
    }

    /** The Wi-Fi MAC address ("aa:bb:..."), or null where the system hides it. */
    public static String getMacAddress() {
        try {
            // Only the interface named wlan0 counts; interfaces without a hardware address are
            // passed over, and a null interface list ends in the catch.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if ("wlan0".equalsIgnoreCase(nif.getName()) && mac != null) {
                    StringBuilder text = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two lowercase hex digits, with a negative byte printed
                        // unsigned: bytes 10 and -1 give "0a:ff".
                        text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", b));
                    }
                    return text.toString();
                }
            }
        } catch (Exception e) {
            // no interfaces to read
        }
        return null;
    }

    /** Whether Huawei Mobile Services are installed. */
    public static boolean isHmsAvailable(Context context) {
        try {
            // Only whether the lookup succeeds matters; an absent package throws
            // NameNotFoundException.
            context.getPackageManager().getPackageInfo(HMS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The HMS app id of the manifest meta-data "com.huawei.hms.client.appid", or null. */
    public static String getHwAppId(Context context) {
        return getMetaData(context, "com.huawei.hms.client.appid");
    }

    /** The WeChat app id of the manifest meta-data "WX_APP_ID", or null. */
    public static String getWxAppId(Context context) {
        return getMetaData(context, "WX_APP_ID");
    }

    private static String getMetaData(Context context, String name) {
        try {
            // GET_META_DATA is needed for metaData to be filled; getString gives null for a
            // missing key or for a value that is not a string.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
