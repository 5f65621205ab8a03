/*
 * Writes 0 into the static StageSwitcher.lastLoadTime, which every screen switch that reads it
 * shares.
 */
package com.elrotro.mgarden.course;

import com.elrotro.mgarden.utils.guide.StageSwitcher;

/**
 * Screen switches that must not be taken for a double tap: reset() clears the switch debounce so
 * that the next switch goes through.
 */
public class ScreenEvents {
    public static void reset() {
        StageSwitcher.lastLoadTime = 0;
    }
}
