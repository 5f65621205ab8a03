/*
 * A ContentProvider that exposes several SQLite tables under one authority. A static UriMatcher
 * turns each path into a match code, and query, insert, delete and update switch on that code to
 * pick the table. The static DatabaseHelper is built in onCreate, which must run before any other
 * call. Writes stamp extra columns (play_id, time, is_need_sync, modification_time) and then
 * notify observers on the plain URI, the row URI, or URIs with "/update" or "/delete" appended.
 * Paths under /assets/ are served from the app's bundled assets.
 */
package com.elrotro.mgarden.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public class LogContentProvider extends ContentProvider {
	/**
	 * Match codes only need to be distinct. The two "*_time" codes are handled only by insert and
	 * update; query, getType and delete throw IllegalArgumentException for them.
	 */
	private static final int re_class = 12;
	private static final int re_content = 13;
	private static final int re_wrong = 21;
	private static final int content_coin = 20;
	private static final int analyze = 14;
	private static final int class_update = 10;
	private static final int content_update = 11;
	private static final int content_update_time = 110;
	private static final int class_update_time = 100;
	private static final int babyInfor = 8;

	/**
	 * A URI that matches no registered path yields NO_MATCH, which reaches each method's default
	 * branch and throws.
	 */
	static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI("com.elrotro.story.huawei.provider", "rec_class", re_class);
		uriMatcher.addURI("com.elrotro.story.huawei.provider", "rec_ch", re_content);
		uriMatcher.addURI("com.elrotro.story.huawei.provider", "rec_wrong", re_wrong);
		uriMatcher.addURI("com.elrotro.story.huawei.provider", "ch_coin", content_coin);
		uriMatcher.addURI("com.elrotro.story.huawei.provider", "analyze_data", analyze);
		uriMatcher.addURI("com.elrotro.story.huawei.provider", "update_class", class_update);
		uriMatcher.addURI("com.elrotro.story.huawei.provider", "update_ch", content_update);
		// "update_ch/init" is its own path but targets the same update_ch table as "update_ch". It
		// exists so that writes can skip the sync flag and some notifications.
		uriMatcher.addURI("com.elrotro.story.huawei.provider", "update_ch" + "/init", content_update_time);
		uriMatcher.addURI("com.elrotro.story.huawei.provider", "update_class" + "/init", class_update_time);
		uriMatcher.addURI("com.elrotro.story.huawei.provider", "baby_info", babyInfor);
	}

	/**
	 * Static, so every provider instance in the process shares one helper; onCreate builds it only
	 * on the first call.
	 */
	static DatabaseHelper databaseHelper;

	@Override
	public boolean onCreate() {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(getContext());
		}

		// The helper was just assigned from a constructor, so this always returns true.
		return (databaseHelper != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Every case forwards projection, selection, args and sort order unchanged, with groupBy
		// and having always null.
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor;
		switch (uriMatcher.match(uri)) {
		case re_class:
			cursor = db.query("rec_class", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;

		case re_content:
			cursor = db.query("rec_ch", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case re_wrong:
			cursor = db.query("rec_wrong", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case content_coin:
			cursor = db.query("ch_coin", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case analyze:
			cursor = db.query("analyze_data", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case class_update:
			cursor = db.query("update_class", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case content_update:
			cursor = db.query("update_ch", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case babyInfor:
			cursor = db.query("baby_info", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;

		default:
			throw new IllegalArgumentException("Undefined URI: " + uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case re_class:
		case re_content:
		case re_wrong:
		case content_coin:
		case analyze:
		case class_update:
		case content_update:
		case babyInfor:
			// Every readable table reports the same directory MIME type, whatever its content.
			return "vnd.android.cursor.dir/com.elrotro.provider";
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = -1;
		Uri resultUri = null;
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// init inserts skip the notification on the plain URI
		boolean init = false;
		switch (uriMatcher.match(uri)) {
		case re_class:
			// A random UUID fills play_id only when the caller supplied none, so a caller-given id
			// is kept as is.
			if (!values.containsKey("play_id")) {
				values.put("play_id", UUID.randomUUID().toString());
			}
			id = db.insert("rec_class", null, values);

			break;

		case re_content:
			if (!values.containsKey("play_id")) {
				values.put("play_id", UUID.randomUUID().toString());
			}
			id = db.insert("rec_ch", null, values);

			break;

		case re_wrong:
			if (!values.containsKey("play_id")) {
				values.put("play_id", UUID.randomUUID().toString());
			}
			id = db.insert("rec_wrong", null, values);

			break;
		case content_coin:
			// A coin row is written only if u_ch_coin is present and above zero. Otherwise id
			// stays -1, nothing is notified and the method returns null.
			if (values.containsKey("u_ch_coin")
					&& values.getAsInteger("u_ch_coin") > 0)
				id = db.insert("ch_coin", null, values);

			break;
		case analyze:
			id = db.insert("analyze_data", null, values);

			break;
		case class_update:

			// Marks the row for sync and stamps it in epoch milliseconds. A successful insert then
			// notifies three URIs: ".../update_class/update" here, plus the plain URI and the row
			// URI at the end of the method.
			values.put("is_need_sync", 1);
			values.put("modification_time", System.currentTimeMillis());
			id = db.insert("update_class", null, values);
			if (id != -1) {
				getContext()
						.getContentResolver()
						.notifyChange(
								uri.buildUpon().appendPath("update").build(),
								null);
			}

			break;
		case content_update:

			values.put("is_need_sync", 1);
			values.put("modification_time", System.currentTimeMillis());
			id = db.insert("update_ch", null, values);
			if (id != -1) {
				getContext()
						.getContentResolver()
						.notifyChange(
								uri.buildUpon().appendPath("update").build(),
								null);
			}

			break;
		case class_update_time:
		case content_update_time:
			// Stamps modification_time but leaves is_need_sync as the caller gave it. The table is
			// picked by matching the URI a second time.
			init = true;
			values.put("modification_time", System.currentTimeMillis());
			id = db.insert(uriMatcher.match(uri) == class_update_time ? "update_class"
					: "update_ch", null, values);
			break;
		case babyInfor:
			id = db.insert("baby_info", null, values);
			break;
		default:
			throw new IllegalArgumentException("Undefined URI: " + uri);
		}
		// db.insert returns -1 on failure, giving a null result. On success with id 7,
		// ".../rec_class" becomes ".../rec_class/7", and an init URI becomes
		// ".../update_ch/init/7".
		if (id != -1) {
			if (!init) {
				getContext().getContentResolver().notifyChange(uri, null);
			}

			getContext().getContentResolver().notifyChange(
					ContentUris.withAppendedId(uri, id), null);
			resultUri = ContentUris.withAppendedId(uri, id);
		}
		return resultUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case re_class:
			count = db.delete("rec_class", selection, selectionArgs);
			break;

		case re_content:
			count = db.delete("rec_ch", selection, selectionArgs);
			break;

		case re_wrong:
			count = db.delete("rec_wrong", selection, selectionArgs);
			break;
		case content_coin:
			count = db.delete("ch_coin", selection,
					selectionArgs);
			break;
		case analyze:
			count = db.delete("analyze_data", selection, selectionArgs);
			break;
		case class_update:
			count = db.delete("update_class", selection,
					selectionArgs);
			break;
		case content_update:
			count = db.delete("update_ch", selection,
					selectionArgs);
			break;
		case babyInfor:
			count = db.delete("baby_info", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Undefined URI: " + uri);
		}
		// Deletes notify only ".../<path>/delete", not the plain URI, and only when at least one
		// row went. A selection that matches nothing stays silent.
		if (count > 0) {
			getContext()
					.getContentResolver()
					.notifyChange(
							uri.buildUpon().appendPath("delete").build(), null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case re_class:
			// The record tables always get "time" overwritten with the current milliseconds,
			// replacing any value the caller put in.
			values.put("time", System.currentTimeMillis());
			count = db.update("rec_class", values, where, whereArgs);
			break;

		case re_content:
			values.put("time", System.currentTimeMillis());
			count = db.update("rec_ch", values, where, whereArgs);
			break;

		case re_wrong:
			values.put("time", System.currentTimeMillis());
			count = db.update("rec_wrong", values, where, whereArgs);
			break;
		case content_coin:

			count = db.update("ch_coin", values,
					where, whereArgs);
			break;
		case analyze:

			count = db.update("analyze_data", values, where, whereArgs);
			break;
		case class_update:

			// An edit flags the row for sync again, the same as an insert.
			values.put("is_need_sync", 1);
			values.put("modification_time", System.currentTimeMillis());

			count = db.update("update_class", values, where,
					whereArgs);
			break;
		case content_update:

			values.put("is_need_sync", 1);
			values.put("modification_time", System.currentTimeMillis());

			count = db
					.update("update_ch", values, where, whereArgs);
			break;
		case class_update_time:
		case content_update_time:
			// Init updates refresh modification_time without setting is_need_sync.
			values.put("modification_time", System.currentTimeMillis());
			count = db.update(uriMatcher.match(uri) == class_update_time ? "update_class"
					: "update_ch", values, where, whereArgs);
			break;
		case babyInfor:

			count = db.update("baby_info", values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Undefined URI: " + uri);
		}
		// Observers are told on the URI with "/update" appended. For an init URI this is
		// ".../update_ch/init/update".
		if (count > 0) {
			getContext()
					.getContentResolver()
					.notifyChange(
							uri.buildUpon().appendPath("update").build(), null);
		}
		return count;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {
		try {
			// For example "/assets/a/b.mp3" opens asset "a/b.mp3". replace strips every "/assets/"
			// in the path, not just the prefix. An IOException from openFd, such as for a
			// compressed asset, is swallowed and the call falls through to the base
			// implementation.
			if (uri.getPath().startsWith("/assets/")) {
				return getContext().getAssets().openFd(
						uri.getPath().replace("/assets/", ""));
			}
		} catch (IOException e) {
		}
		return super.openAssetFile(uri, mode);
	}

}
