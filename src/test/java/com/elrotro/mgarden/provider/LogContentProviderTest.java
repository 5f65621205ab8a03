/*
 * Drives the study-data provider through the application's ContentResolver under Robolectric and
 * checks its per-table rules. Study records get a generated play_id. Plain writes to update_class
 * set is_need_sync, but writes through the init path do not. Coins are kept only when positive,
 * deletes are announced only when rows go, and unknown paths are refused. values() and queryInt()
 * build inputs and read single integers back, and notified() lists the URIs announced through the
 * shadow resolver. Every URI is BASE plus a table and an optional action segment.
 */
package com.elrotro.mgarden.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** The study-data provider the lesson programs and sync jobs write through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogContentProviderTest {
    static final String BASE = "content://com.elrotro.story.huawei.provider/";
    /**
     * Robolectric's shadow of this resolver records each URI passed to notifyChange. notified()
     * reads those records.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes alternating column names and values and stores each value as its String.valueOf text,
     * so 90 is sent as "90". An odd count of arguments throws ArrayIndexOutOfBoundsException when
     * the missing last value is read.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * Returns the named column of the first matching row as an int. The test fails if no row
     * matches, and the finally block closes the cursor on both paths.
     */
    private int queryInt(String table, String column, String where, String... args) {
        Cursor cursor = resolver.query(Uri.parse(BASE + table), null, where, args, null);
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(cursor.getColumnIndex(column));
        } finally {
            cursor.close();
        }
    }

    /**
     * The shadow keeps every notification since the test began, so a contains check also sees URIs
     * announced by earlier steps of the same test.
     */
    private List<String> notified() {
        List<String> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri notified : shadowOf(resolver).getNotifiedUris()) {
            uris.add(notified.uri.toString());
        }
        return uris;
    }

    @Test
    public void studyRecordsGetAPlayIdAndUploadableColumns() {
        // The insert supplies no play_id, so any play_id read back must have come from the
        // provider.
        Uri row = resolver.insert(Uri.parse(BASE + "rec_ch"), values("uid", "7", "u_cls_id", "l00ma001", "u_ch_id", "ch1", "u_ch_score", 90));
        assertNotNull(row);
        Cursor cursor = resolver.query(Uri.parse(BASE + "rec_ch"), null, "uid = ?", new String[]{"7"}, null);
        assertTrue(cursor.moveToFirst());
        // 36 is the length of a UUID in its canonical hyphenated text form. Only the length is
        // checked, not the content.
        assertEquals(36, cursor.getString(cursor.getColumnIndex("play_id")).length());
        // The score went in as the string "90" and must read back as the integer 90.
        assertEquals(90, cursor.getInt(cursor.getColumnIndex("u_ch_score")));
        cursor.close();
        // Both the table's URI and the new row's own URI must have been announced.
        assertTrue(notified().contains(BASE + "rec_ch"));
        assertTrue(notified().contains(row.toString()));
    }

    @Test
    public void progressWritesAreFlaggedForSyncButInitWritesAreNot() {
        // A plain insert marks the row for sync and announces the table's update path.
        resolver.insert(Uri.parse(BASE + "update_class"), values("uid", "7", "u_cls_id", "a"));
        assertEquals(1, queryInt("update_class", "is_need_sync", "u_cls_id = ?", "a"));
        assertTrue(notified().contains(BASE + "update_class/update"));

        // The init path writes the same table but leaves the flag at 0 and announces nothing under
        // its own path.
        resolver.insert(Uri.parse(BASE + "update_class/init"), values("uid", "7", "u_cls_id", "b"));
        assertEquals(0, queryInt("update_class", "is_need_sync", "u_cls_id = ?", "b"));
        assertFalse(notified().contains(BASE + "update_class/init"));

        // An update through init clears the flag on row a and reports one row changed. The
        // following plain update of another column sets the flag back to 1, so a row cleared after
        // sync is flagged again by a later progress change.
        assertEquals(1, resolver.update(Uri.parse(BASE + "update_class/init"), values("is_need_sync", 0), "u_cls_id = ?", new String[]{"a"}));
        assertEquals(0, queryInt("update_class", "is_need_sync", "u_cls_id = ?", "a"));
        assertEquals(1, resolver.update(Uri.parse(BASE + "update_class"), values("u_cls_total_times", 2), "u_cls_id = ?", new String[]{"a"}));
        assertEquals(1, queryInt("update_class", "is_need_sync", "u_cls_id = ?", "a"));
    }

    @Test
    public void coinsAreStoredOnlyWhenPositive() {
        // A coin count of 0 is refused with a null row URI, not an exception, so the only row left
        // to read back is the one holding 5.
        assertNull(resolver.insert(Uri.parse(BASE + "ch_coin"), values("uid", "7", "u_ch_coin", 0)));
        assertNotNull(resolver.insert(Uri.parse(BASE + "ch_coin"), values("uid", "7", "u_ch_coin", 5)));
        assertEquals(5, queryInt("ch_coin", "u_ch_coin", "uid = ?", "7"));
    }

    @Test
    public void deletesAreAnnouncedOnlyWhenRowsGo() {
        resolver.insert(Uri.parse(BASE + "rec_wrong"), values("uid", "7", "u_study_wrong_times", 2));
        // A selection that matches no row returns 0 and must not announce rec_wrong/delete. The
        // matching delete returns 1 and does announce it.
        assertEquals(0, resolver.delete(Uri.parse(BASE + "rec_wrong"), "uid = ?", new String[]{"8"}));
        assertFalse(notified().contains(BASE + "rec_wrong/delete"));
        assertEquals(1, resolver.delete(Uri.parse(BASE + "rec_wrong"), "uid = ?", new String[]{"7"}));
        assertTrue(notified().contains(BASE + "rec_wrong/delete"));
    }

    @Test
    public void unknownTablesAreRefused() {
        // users is not a table of the provider, and init is not a delete path of update_ch. Both
        // calls must throw IllegalArgumentException, and fail() runs only if a call returns
        // normally.
        try {
            resolver.query(Uri.parse(BASE + "users"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(Uri.parse(BASE + "update_ch/init"), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
