/*
 * Answers the shared AppConfig question for Android builds: subjects are always enabled, and no
 * stored setting is read.
 */
package com.elrotro.mgarden.utils;

import com.elrotro.mgarden.utils.guide.AppConfig;

/**
 * The settings of the Android builds.
 */
public class DefaultGameSettings implements AppConfig {
    @Override
    public boolean isSubjectEnabled() {
        return true;
    }
}
