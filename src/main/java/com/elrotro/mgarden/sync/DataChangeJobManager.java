/*
 * A single job queue that also watches the app's content provider and turns data changes into sync
 * jobs. Creating the instance registers uriObserver on the provider root and everything below it.
 * Each change URI is compared with fixed paths: study-record tables queue StudyLogSyncJob, update
 * paths notify SqljetDatabaseOpenHelper and queue SyncClassProgressJob, and coin records queue
 * SyncCoinJob. Each job is built with the uid read from preferences at the moment of the change.
 */
package com.elrotro.mgarden.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.mirato.algorithm.SqljetDatabaseOpenHelper;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.orhanobut.logger.Logger;

public class DataChangeJobManager extends JobManager {

    private static DataChangeJobManager instance;
    /**
     * Sends the job library's log output to Log under the tag "Job", filling in arguments with
     * String.format.
     */
    static CustomLogger jobLogger = new CustomLogger() {
        @Override
        public void e(String text, Object... args) {
            Log.e("Job", String.format(text, args));
        }

        @Override
        public void e(Throwable t, String text, Object... args) {
            Log.e("Job", t + "  " + String.format(text, args));

        }

        @Override
        public void d(String text, Object... args) {
            Log.d("Job", String.format(text, args));

        }

        @Override
        public void v(String text, Object... args) {
            Log.v("Job", String.format(text, args));

        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }
    };
    /**
     * The context from the first getInstance call, used for preferences and for getInstance inside
     * the observer.
     */
    private Context context;
    /**
     * Runs onChange on the main thread. The paths match only by exact equality, so a change
     * reported for .../rec_ch queues a job but one for .../rec_ch/5 does nothing.
     */
    ContentObserver uriObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri.equals(Uri.parse("content://com.elrotro.story.huawei.provider/analyze_data"))) {
                // Only logged; no job is queued.
                Logger.i("统计数据变化");
            } else if (uri.equals(Uri.parse("content://com.elrotro.story.huawei.provider/rec_ch"))
                    || uri.equals(Uri.parse("content://com.elrotro.story.huawei.provider/rec_class"))
                    || uri.equals(Uri.parse("content://com.elrotro.story.huawei.provider/rec_wrong"))) {
                Logger.i("学习记录数据变化");
                // StudyLogSyncJob is single-instance per uid, so a burst of record changes is
                // meant to settle into one queued upload.
                DataChangeJobManager.getInstance(context).addJobInBackground(new StudyLogSyncJob(PrefsUtils.getString(context, "SP_UID_KEY")));
            } else if (uri.equals(Uri.parse("content://com.elrotro.story.huawei.provider/update_class").buildUpon().appendPath("update").build())
                    || uri.equals(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch").buildUpon().appendPath("update").build())) {
                Logger.i("关卡课程记录数据变化");
                // Passes the table name without its "/update" suffix to the database helper's
                // observers, e.g. update_class/update becomes "update_class".
                if (uri.equals(Uri.parse("content://com.elrotro.story.huawei.provider/update_class").buildUpon().appendPath("update").build())) {
                    SqljetDatabaseOpenHelper.getInstance().notifyObservers("update_class");
                } else {
                    SqljetDatabaseOpenHelper.getInstance().notifyObservers("update_ch");
                }

                DataChangeJobManager.getInstance(context).addJobInBackground(new SyncClassProgressJob(PrefsUtils.getString(context, "SP_UID_KEY")));
            } else if (uri.equals(Uri.parse("content://com.elrotro.story.huawei.provider/ch_coin")))
            {
                Logger.i("课程获取麦币记录变化");
                DataChangeJobManager.getInstance(context).addJobInBackground(new SyncCoinJob(PrefsUtils.getString(context, "SP_UID_KEY")));
            }
        }
    };

    private DataChangeJobManager(Context context) {
        super(new Configuration.Builder(context)
                .customLogger(jobLogger)
                .build());
        this.context = context;
        // With notifyForDescendants set to true, a change at any path under the provider reaches
        // onChange.
        context.getContentResolver().registerContentObserver(Uri.parse("content://com.elrotro.story.huawei.provider"), true, uriObserver);
    }


    /**
     * The first caller's context builds the instance and registers the observer, and contexts from
     * later calls are ignored.
     */
    public static synchronized DataChangeJobManager getInstance(Context context) {

        synchronized (DataChangeJobManager.class) {
            if (instance == null) {
                instance = new DataChangeJobManager(context);
            }
        }

        return instance;
    }

}
