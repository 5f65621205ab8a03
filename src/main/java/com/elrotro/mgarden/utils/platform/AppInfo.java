/*
 * Holds two static references that the launcher sets and the core reads; both getters return null
 * until their setter runs.
 */
package com.elrotro.mgarden.utils.platform;

/**
 * Where the game core finds its platform: the bridge the launcher sets, and the listener told of
 * keyboard layout changes.
 */
public class AppInfo {
    private static PlatformBridge platform;
    private static LayoutChangeListener layoutChangeListener;

    public static void setPlatform(PlatformBridge platform) {
        AppInfo.platform = platform;
    }

    public static PlatformBridge getPlatform() {
        return platform;
    }

    public static void setLayoutChangeListener(LayoutChangeListener listener) {
        layoutChangeListener = listener;
    }

    public static LayoutChangeListener getLayoutChangeListener() {
        return layoutChangeListener;
    }
}
