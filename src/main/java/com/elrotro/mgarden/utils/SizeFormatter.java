/*
 * Turns a byte count into short text by dividing by 1024 until the value is under 1024 or the unit
 * is GB.
 */
package com.elrotro.mgarden.utils;

import java.util.Locale;

public class SizeFormatter {
    /** A byte count as B, KB, MB or GB, with one decimal above bytes: 1536 gives "1.5KB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // GB is the last unit, so 2,199,023,255,552 bytes give "2048.0GB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }
}
