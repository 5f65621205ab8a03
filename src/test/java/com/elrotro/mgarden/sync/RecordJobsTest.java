/*
 * Runs the sync jobs against the app's content provider under Robolectric and checks what each one
 * removes or unflags after an upload. Records go by play_id and coins by u_time. A sync flag
 * clears only where the row's modification_time still equals the uploaded one. Each test inserts
 * rows through the resolver, then hands one job to run(), which blocks until the job's run
 * callback and asserts success. It then counts rows by selection. Before each test the provider's
 * static database helper is cleared by reflection, and the job manager is stopped after each test.
 */
package com.elrotro.mgarden.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.birbit.android.jobqueue.config.Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the sync jobs do with the provider's rows once the server has taken them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordJobsTest {
    static final String BASE = "content://com.elrotro.story.huawei.provider/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final JobManager jobs = new JobManager(new Configuration.Builder(app).build());

    /** The provider keeps its database helper in a static field: each test's app gets its own. */
    @org.junit.Before
    public void freshDatabase() throws Exception {
        // set(null, null) works because the field is static, so the instance argument is ignored.
        // If the provider's field is not named databaseHelper, getDeclaredField throws
        // NoSuchFieldException and every test fails before it starts.
        java.lang.reflect.Field helper = com.elrotro.mgarden.provider.LogContentProvider.class.getDeclaredField("databaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @After
    public void stop() {
        jobs.stop();
    }

    private void run(Job job) throws InterruptedException {
        // The latch and the one-element array carry the result code from the callback, which the
        // job queue may call on another thread, back to the test thread.
        final CountDownLatch done = new CountDownLatch(1);
        final int[] result = new int[1];
        // The callback fires for every job run on this manager while it stays added. Each test
        // here runs a single job, so the one result it records is that job's.
        jobs.addCallback(new JobManagerCallbackAdapter() {
            @Override
            public void onJobRun(Job finished, int resultCode) {
                result[0] = resultCode;
                done.countDown();
            }
        });
        jobs.addJobInBackground(job);
        // A job that has not run within 20 seconds fails the test before its result is read.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Only RESULT_SUCCEED is accepted, so a job that throws, or one that is to be retried,
        // fails the test.
        assertEquals(JobManagerCallbackAdapter.RESULT_SUCCEED, result[0]);
    }

    /**
     * Builds one uploaded row as a map from alternating key and value strings, the form the jobs
     * take for each row.
     */
    private static Map<String, String> row(String... pairs) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /**
     * With a null where, the query counts every row of the table, as the rec_ch check does.
     */
    private int count(String table, String where, String... args) {
        Cursor cursor = resolver.query(Uri.parse(BASE + table), null, where, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Takes a path rather than a table, so an action segment can be included. Every value goes in
     * as a string.
     */
    private void insert(String path, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        resolver.insert(Uri.parse(BASE + path), values);
    }

    @Test
    public void uploadedRecordsAreDeletedByPlayId() throws Exception {
        // p1 and p2 go to rec_class and p3 to rec_ch. The upload lists p1 under cls and p3 under
        // ch, with errs empty, so only p2 may remain.
        insert("rec_class", "uid", "7", "play_id", "p1");
        insert("rec_class", "uid", "7", "play_id", "p2");
        insert("rec_ch", "uid", "7", "play_id", "p3");
        Map<String, List<Map<String, String>>> uploaded = new HashMap<>();
        uploaded.put("cls", new ArrayList<>(java.util.Collections.singletonList(row("play_id", "p1"))));
        uploaded.put("ch", new ArrayList<>(java.util.Collections.singletonList(row("play_id", "p3"))));
        uploaded.put("errs", new ArrayList<Map<String, String>>());

        run(new DeleteRecordsJob(uploaded));

        assertEquals(0, count("rec_class", "play_id = ?", "p1"));
        assertEquals(1, count("rec_class", "play_id = ?", "p2"));
        assertEquals(0, count("rec_ch", null));
    }

    @Test
    public void syncFlagsClearOnlyForRowsNotChangedSinceTheUpload() throws Exception {
        insert("update_class", "uid", "7", "u_cls_id", "a");
        insert("update_class", "uid", "7", "u_cls_id", "b");
        // Reads row a's stored modification_time back, so that its upload entry carries exactly
        // the value the provider wrote.
        Cursor cursor = resolver.query(Uri.parse(BASE + "update_class"), null, "u_cls_id = ?", new String[]{"a"}, null);
        cursor.moveToFirst();
        long uploadedAt = cursor.getLong(cursor.getColumnIndex("modification_time"));
        cursor.close();
        Map<String, ArrayList<Map<String, String>>> synced = new HashMap<>();
        ArrayList<Map<String, String>> cls = new ArrayList<>();
        cls.add(row("uid", "7", "u_cls_id", "a", "modification_time", String.valueOf(uploadedAt)));
        // Row b is reported with a time 60000 less than the one read from row a, as if the row
        // changed after it was uploaded, so its flag must stay set.
        cls.add(row("uid", "7", "u_cls_id", "b", "modification_time", String.valueOf(uploadedAt - 60000)));
        synced.put("cls", cls);

        run(new ResetSyncFlagJob(synced));

        // Exactly one row is cleared, and row b is still flagged, so the cleared row can only be
        // a.
        assertEquals(1, count("update_class", "is_need_sync = 0"));
        assertEquals(1, count("update_class", "u_cls_id = ? AND is_need_sync = 1", "b"));
    }

    @Test
    public void uploadedCoinsAreDeletedByTime() throws Exception {
        // The two coin rows differ only in u_time. The upload names u_time 100 under cls_coin, so
        // that row alone is deleted.
        insert("ch_coin", "uid", "7", "u_time", "100", "u_ch_coin", "3");
        insert("ch_coin", "uid", "7", "u_time", "200", "u_ch_coin", "4");
        Map<String, List<Map<String, String>>> uploaded = new HashMap<>();
        uploaded.put("cls_coin", new ArrayList<>(java.util.Collections.singletonList(row("u_time", "100"))));

        run(new DeleteCoinJob(uploaded));

        assertEquals(0, count("ch_coin", "u_time = ?", "100"));
        assertEquals(1, count("ch_coin", "u_time = ?", "200"));
    }

    @Test
    public void aShareQueuedForOneUserIsNotReportedOnceAnotherHasLoggedIn() throws Exception {
        // The current uid in preferences is 8, while the share is queued for uid 7. The job must
        // drop the report and still end with success.
        com.elrotro.mgarden.utils.PrefsUtils.putString(app, "SP_UID_KEY", "8");
        // no backend runs here: a report that went out would fail and the job would not succeed
        run(new ShareSuccessJob("7", "o1", null));
    }
}
