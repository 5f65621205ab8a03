/*
 * A queued job that deletes local coin rows, one delete per record in the "cls_coin" list of the
 * map it was given, matching each row by its u_time. Each instance gets a random single-instance
 * id, so two instances are never merged into one. The job is persisted, and the job library runs
 * it at most once.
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

public class DeleteCoinJob extends Job {
    /**
     * Maps a group name to a list of records. Only the "cls_coin" list is read, and only its
     * "u_time" values.
     */
    Map<String, List<Map<String, String>>> coinRecords;


    protected DeleteCoinJob(Map<String, List<Map<String, String>>> coinRecords) {
        super(new Params(0)
                .singleInstanceBy(UUID.randomUUID().toString())
                .persist());
        this.coinRecords = coinRecords;

    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // A null map, or one with no "cls_coin" key, deletes nothing.
        if (coinRecords == null) {
            return;
        }
        if (coinRecords.containsKey("cls_coin")) {
            List<Map<String, String>> coinRecs = coinRecords.get("cls_coin");
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            for (Map<String, String> coinRec : coinRecs) {
                // Every row whose u_time equals the record's value is deleted, so rows that share
                // a timestamp go together.
                contentResolver.delete(Uri.parse("content://com.elrotro.story.huawei.provider/ch_coin"),
                        "u_time = ?", new String[]{coinRec.get("u_time")});
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected int getRetryLimit() {
        // The run limit is 1.
        return 1;
    }

}
