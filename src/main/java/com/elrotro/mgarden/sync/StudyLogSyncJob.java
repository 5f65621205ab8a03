/*
 * A persisted job that needs the network and uploads one user's class, chapter and wrong-answer
 * records from the provider in a single POST. On a server result of 1 it queues DeleteRecordsJob
 * with the uploaded map. It runs only when the stored uid and token are both non-empty and the uid
 * equals the one the job was created for, so a job left from another login does nothing. A
 * non-success HTTP status throws IOException, leaving the job library to rerun it within the limit
 * of 3; a successful reply with any other result is only logged.
 */
package com.elrotro.mgarden.sync;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.utils.CursorUtils;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.orhanobut.logger.Logger;

import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import com.elrotro.mgarden.net.HttpHelper;

public class StudyLogSyncJob extends Job {
    private String userId;

    /**
     * Single-instance and tagged by class name plus uid. delayInMs takes milliseconds, so 10 * 60
     * delays the first run by 600 ms.
     */
    public StudyLogSyncJob(String userId) {
        super(
                new Params(0)
                        .singleInstanceBy(StudyLogSyncJob.class.getSimpleName() + "@" + userId)
                        .addTags(StudyLogSyncJob.class.getSimpleName(), userId,
                                StudyLogSyncJob.class.getSimpleName() + "@" + userId)
                        .persist()
                        .delayInMs(10 * 60)
                        .requireNetwork()
        );

        this.userId = userId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        String uid = PrefsUtils.getString(getApplicationContext(), "SP_UID_KEY");
        String accessToken = PrefsUtils.getString(getApplicationContext(), "SP_TOKEN_KEY");

        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(accessToken)) {
            return;
        }
        // Stops if the logged-in user has changed since the job was queued.
        if(!TextUtils.equals(uid, userId)){
            return;
        }
        Map<String, List<Map<String, String>>> data = buildUploadData(uid);

        // buildUploadData always puts all three lists, empty or not, so none of these get calls
        // returns null.
        int studyLogs = data.get("cls").size() + data.get("ch").size();
        int wrongLogs = data.get("errs").size();

        // For example, 2 class rows plus 0 chapter rows plus 1 wrong row gives 3, so the upload
        // runs; a total of 0 sends nothing.
        if (studyLogs + wrongLogs > 0) {
            Logger.i("开始同步学习日志！");
            Map<String, String> params = new HashMap<>();
            params.put("uid", PrefsUtils.getString(getApplicationContext(), "SP_UID_KEY"));
            params.put("token", PrefsUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
            // Sent as one JSON form field shaped like {"cls":[...],"ch":[...],"errs":[...]}.
            params.put("data", JSONObject.toJSONString(data));

            // Blocks the job thread. HttpHelper.post adds the common fields to params before
            // sending.
            Response httpResponse = HttpHelper.post("https://api.example/das/gradeMarketAction_uploadClassStudyLog.do", params);

            if (!httpResponse.isSuccessful()) {
                Logger.i("同步学习日志失败：" + httpResponse.code() + " " + httpResponse.message());
                // Closed before throwing, so the connection is released.
                httpResponse.close();
                throw new IOException("Unexpected code: " + httpResponse.code() + " " + httpResponse.message());
            }

            // string() reads the whole body and closes it.
            BResponceBean bResponceBean = JSONObject.parseObject(httpResponse.body().string(), BResponceBean.class);

            if (bResponceBean.getResult() == 1) {
                Logger.i("同步学习日志成功！");

                DataChangeJobManager.getInstance(getApplicationContext()).addJobInBackground(new DeleteRecordsJob(data));
            } else {
                Logger.i("同步学习日志失败：" + bResponceBean.getDescription());
            }
        }
    }

    /**
     * Each of these three queries returns every column of the rows whose uid column equals the
     * given uid.
     */
    private Cursor queryClassRecords(String uid) {
        return getApplicationContext().getContentResolver().query(Uri.parse("content://com.elrotro.story.huawei.provider/rec_class"),
                null, "uid = ?", new String[]{uid}, null);
    }

    private Cursor queryChapterRecords(String uid) {
        return getApplicationContext().getContentResolver().query(Uri.parse("content://com.elrotro.story.huawei.provider/rec_ch"),
                null, "uid = ?", new String[]{uid}, null);
    }

    private Cursor queryWrongRecords(String uid) {
        return getApplicationContext().getContentResolver().query(Uri.parse("content://com.elrotro.story.huawei.provider/rec_wrong"),
                null, "uid = ?", new String[]{uid}, null);
    }

    /**
     * Turns each row into a map from column name to text, leaving out columns whose value is null
     * or empty. The map capacities only size the maps.
     */
    private Map<String, List<Map<String, String>>> buildUploadData(String uid) {
        Map<String, List<Map<String, String>>> data = new HashMap<>(3);

        List<Map<String, String>> class_log = new LinkedList<>();
        List<Map<String, String>> ch_log = new LinkedList<>();
        List<Map<String, String>> err_log = new LinkedList<>();

        data.put("cls", class_log);
        data.put("ch", ch_log);
        data.put("errs", err_log);

        Cursor classRecords = queryClassRecords(uid);
        if (classRecords != null) {
            String[] colNames = classRecords.getColumnNames();
            while (classRecords.moveToNext()) {
                Map<String, String> recMap = new HashMap<>(6);
                // Added before it is filled, so a row whose values are all empty still counts as a
                // record in the upload.
                class_log.add(recMap);
                for (String col : colNames) {
                    String colVal = classRecords.getString(classRecords.getColumnIndex(col));
                    if (!TextUtils.isEmpty(colVal)) {
                        recMap.put(col, colVal);
                    }
                }
            }
        }
        CursorUtils.close(classRecords);

        Cursor chapterRecords = queryChapterRecords(uid);
        if (chapterRecords != null) {
            String[] colNames = chapterRecords.getColumnNames();
            while (chapterRecords.moveToNext()) {
                Map<String, String> recMap = new HashMap<>(12);
                ch_log.add(recMap);
                for (String col : colNames) {
                    String colVal = chapterRecords.getString(chapterRecords.getColumnIndex(col));
                    if (!TextUtils.isEmpty(colVal)) {
                        recMap.put(col, colVal);
                    }
                }
            }
        }
        CursorUtils.close(chapterRecords);

        Cursor wrongRecords = queryWrongRecords(uid);

        if (wrongRecords != null) {

            while (wrongRecords.moveToNext()) {
                String[] colNames = wrongRecords.getColumnNames();
                Map<String, String> recMap = new HashMap<>(7);
                err_log.add(recMap);
                for (String col : colNames) {
                    String colVal = wrongRecords.getString(wrongRecords.getColumnIndex(col));
                    if (!TextUtils.isEmpty(colVal)) {
                        recMap.put(col, colVal);
                        // The same value is also stored under "u_ch_wrong_times", e.g. a value of
                        // "3" appears under both keys.
                        if ("u_study_wrong_times".equals(col)) {
                            recMap.put("u_ch_wrong_times", colVal);
                        }
                    }
                }
            }
        }
        CursorUtils.close(wrongRecords);

        return data;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        // Allows up to 3 runs.
        return 3;
    }

}
