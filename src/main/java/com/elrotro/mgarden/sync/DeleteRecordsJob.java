/*
 * Queued background job that deletes local play records through the com.elrotro.story.huawei
 * content provider. The map it carries groups rows under the keys "cls", "ch" and "errs". Each
 * row's "play_id" selects what to delete from the class, chapter and wrong-answer tables, in that
 * order.
 */
package com.elrotro.mgarden.sync;

import android.content.ContentResolver;
import android.net.Uri;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeleteRecordsJob extends Job {

    Map<String, List<Map<String, String>>> records;

    protected DeleteRecordsJob(Map<String, List<Map<String, String>>> records) {
        // Priority 0 and persisted, so a pending delete survives restarts. The random UUID gives
        // each job a unique single-instance id, so these jobs are never merged with one another.
        super(new Params(0).singleInstanceBy(UUID.randomUUID().toString()).persist());
        this.records = records;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Each entry issues its own delete call, so a list of three rows means three provider
        // calls for that table.
        if (records != null) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            // 删除课程记录
            for (Map<String, String> cls : records.get("cls")) {
                contentResolver.delete(Uri.parse("content://com.elrotro.story.huawei.provider/rec_class"),
                        "play_id = ?", new String[]{
                                cls.get("play_id")
                        });
            }

            // 删除关卡记录
            for (Map<String, String> ch : records.get("ch")) {
                contentResolver.delete(Uri.parse("content://com.elrotro.story.huawei.provider/rec_ch"),
                        "play_id = ?", new String[]{
                                ch.get("play_id")
                        });
            }

            // 删除答错的数据
            for (Map<String, String> err : records.get("errs")) {
                contentResolver.delete(Uri.parse("content://com.elrotro.story.huawei.provider/rec_wrong"),
                        "play_id = ?", new String[]{
                                err.get("play_id")
                        });
            }
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        return 1;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
