/*
 * Picks a device id: the serial from DeviceInfoManager's cached info when it is non-empty,
 * otherwise a constant.
 */
package com.jaldanix.do_.identity;

import android.content.Context;

import com.jaldanix.do_.do_.codec.StringUtils;

public class DeviceIdProvider {

    @Deprecated
    public static String getDeviceId(Context context) {
        return buildId(context);
    }

    // Uses the stored serial, or a fixed placeholder id when none is available.
    private static String buildId(Context context) {
        String deviceId = null;
        DeviceInfo info = DeviceInfoManager.getInfo(context);
        // Info is null when the context was null or no serial could be read, so the fallback below
        // covers those cases too.
        if (info != null) {
            if (!StringUtils.isEmpty(info.getSerial())) {
                deviceId = info.getSerial();
            }
        }

        if (deviceId == null) {
            deviceId = "ffffffffffffffffffffffff";
        }
        return deviceId;
    }
}
