/*
 * Creates the app's SQLite schema through SQLiteOpenHelper, under a fixed file name at version 1.
 * onCreate builds eight tables in one pass. onUpgrade is empty, so raising VERSION leaves existing
 * tables as they are.
 */
package com.elrotro.mgarden.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The study database behind LogContentProvider. Record tables (rec_*) and coins hold what waits
 * for upload; update_class and update_ch hold each user's progress per class and chapter, with
 * is_need_sync set while a change is not yet on the server.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * A different name would open a new, empty database file.
     */
    static final String NAME = "mgarden.db";
    /**
     * SQLiteOpenHelper compares this with the stored version; since onUpgrade does nothing,
     * raising it alone changes no table.
     */
    static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table has an autoincrement _id and no unique constraint, so duplicate rows for the
        // same uid and ids are accepted; times are stored as INTEGER.
        db.execSQL("CREATE TABLE rec_class (_id INTEGER PRIMARY KEY AUTOINCREMENT, play_id TEXT, uid TEXT,"
                + " u_cls_id TEXT, u_be_start_time INTEGER, u_be_end_time INTEGER, u_cls_study_time INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE rec_ch (_id INTEGER PRIMARY KEY AUTOINCREMENT, play_id TEXT, uid TEXT, u_cls_id TEXT,"
                + " u_ch_id TEXT, u_be_start_time INTEGER, u_be_end_time INTEGER, u_be_ch_is_exist INTEGER,"
                + " u_ch_score INTEGER, u_ch_wrong_times INTEGER, u_ch_coin INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE rec_wrong (_id INTEGER PRIMARY KEY AUTOINCREMENT, play_id TEXT, uid TEXT, u_cls_id TEXT,"
                + " u_ch_id TEXT, u_study_wrong_times INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE ch_coin (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, u_cls_id TEXT, u_ch_id TEXT,"
                + " u_time INTEGER, u_ch_coin INTEGER)");
        db.execSQL("CREATE TABLE analyze_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, type TEXT, data TEXT, time INTEGER)");
        // Counters and is_need_sync default to 0, so an insert with only uid and class id gives a
        // zeroed row that is not marked for upload.
        db.execSQL("CREATE TABLE update_class (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, u_cls_id TEXT,"
                + " u_cls_is_comp INTEGER DEFAULT 0, u_cls_total_time INTEGER DEFAULT 0, u_cls_total_times INTEGER DEFAULT 0,"
                + " u_cls_current_total_exp INTEGER DEFAULT 0, u_cls_unlock_exp INTEGER DEFAULT 0, u_cls_medal_exp INTEGER DEFAULT 0,"
                + " u_cls_max_exp INTEGER DEFAULT 0, u_cls_coin_can_get INTEGER DEFAULT 0, u_cls_score_avg INTEGER DEFAULT 0,"
                + " modification_time INTEGER, is_need_sync INTEGER DEFAULT 0)");
        // The per-chapter counterpart of update_class: the same defaults, with u_ch_id added
        // beside uid and u_cls_id.
        db.execSQL("CREATE TABLE update_ch (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, u_cls_id TEXT, u_ch_id TEXT,"
                + " u_ch_is_comp INTEGER DEFAULT 0, u_ch_total_time INTEGER DEFAULT 0, u_ch_total_times INTEGER DEFAULT 0,"
                + " u_ch_coin_can_get INTEGER DEFAULT 0, u_ch_score_highest INTEGER DEFAULT 0,"
                + " modification_time INTEGER, is_need_sync INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE baby_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, name TEXT, sex INTEGER,"
                + " birthday TEXT, avatar TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
