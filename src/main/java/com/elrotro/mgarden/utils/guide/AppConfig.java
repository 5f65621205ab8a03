package com.elrotro.mgarden.utils.guide;

/**
 * The game's settings for a build, from PlatformBridge.getAppConfig().
 */
public interface AppConfig {
    /** Whether the subjects shown are fetched from the server for each user. */
    boolean isSubjectEnabled();
}
