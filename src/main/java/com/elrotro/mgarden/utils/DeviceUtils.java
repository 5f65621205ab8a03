/*
 * Holds one shared string, volatile so other threads see the startup write, and null until
 * DeviceIdUtils runs.
 */
package com.elrotro.mgarden.utils;

/**
 * The device id sent with every request; DeviceIdUtils sets it when the app starts.
 */
public class DeviceUtils {
    public static volatile String deviceId;
}
