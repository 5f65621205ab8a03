/*
 * Lets a finally block close a cursor that may be null or already closed without a further check.
 */
package com.elrotro.mgarden.utils;

import android.database.Cursor;

public class CursorUtils {
    /** Closes the cursor when there is one and it is still open. */
    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
