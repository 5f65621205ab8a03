/*
 * Builds and caches one DeviceInfo per process. On the first call with a context, getInfo reads
 * the serial from SerialProvider, gathers device and Android ids from DeviceIds, stamps the
 * current time and stores an Adler-32 checksum over those fields. Later calls get the cached
 * instance. A null result is stored but fails the non-null check, so generation runs again on the
 * next call.
 */
package com.jaldanix.do_.identity;

import android.content.Context;

import com.jaldanix.do_.do_.codec.DeviceIds;
import com.jaldanix.do_.do_.codec.StringUtils;

import java.util.zip.Adler32;

public class DeviceInfoManager {
    private static DeviceInfo sDeviceInfo = null;
    /**
     * Guards generation. getInfo is also synchronized on the class, so both locks are held while
     * generating.
     */
    static final Object lock = new Object();

    // Adler-32 over the concatenated fields of the info.
    static long computeChecksum(DeviceInfo info) {
        long sum = 0;

        if (info != null) {
            // Example: serial "abc", deviceId "d", timestamp 5, androidId "a" and uuid "d"
            // concatenate to "abcd5ad" before hashing.
            String format = String.format("%s%s%s%s%s", info.getSerial(),
                    info.getDeviceId(), "" + info.getTimestamp(), info.getAndroidId(), info.getUuid());
            if (!StringUtils.isEmpty(format)) {
                Adler32 adler32 = new Adler32();
                adler32.reset();
                adler32.update(format.getBytes());
                sum = adler32.getValue();
            }
        }

        return sum;
    }

    private static DeviceInfo generateInfo(Context context) {
        DeviceInfo info = null;
        if (context != null) {
            synchronized (lock) {
                String serial = SerialProvider.get(context).read();
                if (!StringUtils.isEmpty(serial)) {

                    // Strips a single trailing newline, so "abc\n" becomes "abc"; a preceding "\r"
                    // would remain.
                    if (serial.endsWith("\n")) {
                        serial = serial.substring(0, serial.length() - 1);
                    }
                    info = new DeviceInfo();
                    long timestamp = System.currentTimeMillis();

                    String deviceId = DeviceIds.getDeviceId(context);
                    String androidId = DeviceIds.getAndroidId(context);
                    info.setDeviceId(deviceId);
                    // The uuid is given the same value as the device id.
                    info.setUuid(deviceId);
                    info.setTimestamp(timestamp);
                    info.setAndroidId(androidId);
                    info.setSerial(serial);
                    info.setChecksum(computeChecksum(info));
                }
            }
        }
        return info;
    }

    // Returns the cached info, creating it on first call with a non-null context.
    public synchronized static DeviceInfo getInfo(Context context) {
        DeviceInfo info;
        if (DeviceInfoManager.sDeviceInfo != null) {
            info = DeviceInfoManager.sDeviceInfo;
        } else {
            if (context != null) {
                info = generateInfo(context);
                DeviceInfoManager.sDeviceInfo = info;
            } else {
                info = null;
            }
        }
        return info;
    }


}
