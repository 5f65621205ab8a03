/*
 * A single-method interface, so a lambda or anonymous class can take the keyboard changes.
 */
package com.elrotro.mgarden.utils.platform;

/**
 * Told when the soft keyboard shows or hides: visible, and the bottom of the visible frame.
 */
public interface LayoutChangeListener {
    void adjustForKeyboard(boolean visible, float height);
}
