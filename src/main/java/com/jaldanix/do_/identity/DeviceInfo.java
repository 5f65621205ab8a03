/*
 * Holds the identifiers gathered for a device, with their creation time and an Adler-32 checksum.
 * The setters are package-private, so only classes in this package, such as DeviceInfoManager,
 * fill it in.
 */
package com.jaldanix.do_.identity;

public class DeviceInfo {
    /**
     * Fields start as empty strings and zero, so getters return null only after a setter was given
     * null.
     */
    private String uuid = "";
    private String androidId = "";
    private String deviceId = "";
    private String serial = "";
    private long timestamp = 0;
    private long checksum = 0;

    void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    long getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAndroidId() {
        return androidId;
    }

    void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSerial() {
        return serial;
    }

    void setSerial(String serial) {
        this.serial = serial;
    }
}
