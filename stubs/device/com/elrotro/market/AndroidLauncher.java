// Stand-in for a downloaded lesson program (stubs/device): outside code that the app's GameActivity loads
// from the lesson's dex and drives. A lesson is a libGDX game run in that activity; this one starts an
// empty game there. It records its class (and a pinyin lesson's chapter) through the app's provider as a
// lesson program does: started when it opens, completed when the child plays it to its end, which here is
// a tap on its screen. A drag across its screen shares the lesson instead, and back leaves it with
// nothing completed. A lesson whose program file it cannot read (an empty dex) reports the exception and ends.
package com.elrotro.market;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import java.io.File;
import java.util.HashMap;

public class AndroidLauncher {
    private static final Uri CLASSES = Uri.parse("content://com.elrotro.story.huawei.provider/update_class");
    private static final Uri CHAPTERS = Uri.parse("content://com.elrotro.story.huawei.provider/update_ch");
    private final Activity activity;
    private final String uid, classId, chapter;
    private boolean dragged;

    public AndroidLauncher(Activity activity) {
        this.activity = activity;
        ((AndroidApplication) activity).initialize(new ApplicationAdapter() {
        }, new AndroidApplicationConfiguration());
        Intent intent = activity.getIntent();
        uid = intent.getStringExtra("uid");
        classId = intent.getStringExtra("classId");
        int pyLevel = intent.getIntExtra("pyLevel", -1);
        chapter = pyLevel == -1 ? null : "ch" + (pyLevel + 1);
        if (new File(intent.getStringExtra("classPath") + classId + File.separator + classId + ".dex").length() == 0) {
            activity.sendBroadcast(new Intent("com.elrotro.game.exception"));
            activity.finish();
            return;
        }
        record(CLASSES, "u_cls", "uid = ? AND u_cls_id = ?", new String[]{uid, classId}, 0);
        if (chapter != null) {
            record(CHAPTERS, "u_ch", "uid = ? AND u_cls_id = ? AND u_ch_id = ?", new String[]{uid, classId, chapter}, 0);
        }
    }

    /** Writes the row of the class or chapter as started (0) or completed (1). */
    private void record(Uri table, String prefix, String where, String[] args, int completed) {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(prefix + "_is_comp", completed);
        try (Cursor row = resolver.query(table, null, where, args, null)) {
            if (row != null && row.getCount() > 0) {
                if (completed == 1) {
                    values.put(table == CLASSES ? "u_cls_score_avg" : "u_ch_score_highest", 100);
                    resolver.update(table, values, where, args);
                }
                return;
            }
        }
        values.put("uid", uid);
        values.put("u_cls_id", classId);
        if (table == CHAPTERS) {
            values.put("u_ch_id", chapter);
        }
        resolver.insert(table, values);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onBackPressed() {
        activity.finish();
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragged = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            dragged = true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP || activity.isFinishing()) {
            return true;
        }
        if (dragged) {
            HashMap<String, Object> share = new HashMap<>();
            share.put("title", "我在星禾乐园学完了一课");
            share.put("text", classId);
            share.put("url", "http://www.app-host.example/share/" + classId + ".html");
            share.put("orderId", classId);
            activity.startActivity(new Intent().setClassName(activity, "com.elrotro.mgarden.WhitespaceActivity").putExtra("shareParamsM", share));
            return true;
        }
        if (chapter != null) {
            record(CHAPTERS, "u_ch", "uid = ? AND u_cls_id = ? AND u_ch_id = ?", new String[]{uid, classId, chapter}, 1);
        }
        record(CLASSES, "u_cls", "uid = ? AND u_cls_id = ?", new String[]{uid, classId}, 1);
        activity.finish();
        return true;
    }

    public void finish() {
    }
}
