/*
 * Queued job that clears the sync flag on class and chapter rows after SyncClassProgressJob has
 * uploaded them. It receives the same grouped records that were sent, under "cls" and "ch". For
 * each row it sets is_need_sync to 0 through the provider's update_class/init and update_ch/init
 * paths.
 */
package com.elrotro.mgarden.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class ResetSyncFlagJob extends Job {
    Map<String, ArrayList<Map<String, String>>> records;

    protected ResetSyncFlagJob(Map<String, ArrayList<Map<String, String>>> records) {
        // Persisted so the reset is not lost on restart; the random UUID gives every job its own
        // single-instance id.
        super(new Params(0).persist().singleInstanceBy(UUID.randomUUID().toString()));
        this.records = records;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        if (records != null) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            ContentValues value = new ContentValues();
            // One ContentValues is reused for every update, since only is_need_sync changes.
            value.put("is_need_sync", 0);

            // 修改课程记录同步标记
            ArrayList<Map<String, String>> cls = records.get("cls");
            // A missing or empty list is skipped, so a sync that only had chapter rows still
            // resets those.
            if (cls != null && cls.size() > 0) {
                for (Map<String, String> c : cls) {
                    // The modification_time <= condition clears only rows not changed after they
                    // were read for upload. A row read at time 1000 and edited to 1200 before this
                    // runs keeps its flag and goes out in the next sync.
                    contentResolver.update(Uri.parse("content://com.elrotro.story.huawei.provider/update_class/init"), value,
                            "uid = ? AND u_cls_id = ? AND modification_time <= ?",
                            new String[]{
                                    c.get("uid"),
                                    c.get("u_cls_id"),
                                    c.get("modification_time")
                            });
                }
            }

            // 修改关卡记录同步标记
            ArrayList<Map<String, String>> chs = records.get("ch");
            if (chs != null && chs.size() > 0) {
                for (Map<String, String> ch : chs) {
                    contentResolver.update(
                            Uri.parse("content://com.elrotro.story.huawei.provider/update_ch/init"), value,
                            "uid = ? AND u_cls_id = ? AND u_ch_id = ? AND modification_time <= ?",
                            new String[]{
                                    ch.get("uid"),
                                    ch.get("u_cls_id"),
                                    ch.get("u_ch_id"),
                                    ch.get("modification_time")
                            });
                }
            }
        }
    }

    @Override
    protected int getRetryLimit() {
        return 1;
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
