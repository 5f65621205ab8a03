/*
 * Remembers, in one shared instance, the subject last passed to setBackground; each call replaces
 * the one before.
 */
package com.elrotro.mgarden.utils.classdata;

/**
 * Which subject's background the home screen last set.
 */
public class SoundManager {
    private static final SoundManager instance = new SoundManager();
    private ClassManager.Subject background;

    public static SoundManager getInstance() {
        return instance;
    }

    public void setBackground(ClassManager.Subject subject) {
        background = subject;
    }

}
