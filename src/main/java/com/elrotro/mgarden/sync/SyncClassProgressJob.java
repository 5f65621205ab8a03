/*
 * Uploads a user's unsynced class and chapter progress, then queues ResetSyncFlagJob to clear
 * their flags. onRun checks that the job's uid is still the logged-in user. loadUpdateRecords
 * reads every flagged row for that uid into maps grouped as "cls" and "ch", and the whole map is
 * posted as JSON. The same map is handed to ResetSyncFlagJob only when the server answers with
 * result 1; otherwise the rows stay flagged for a later sync.
 */
package com.elrotro.mgarden.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.net.HttpHelper;
import com.elrotro.mgarden.utils.CursorUtils;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.orhanobut.logger.Logger;

import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SyncClassProgressJob extends Job {

    private String uid;

    public SyncClassProgressJob(String uid) {
        // Priority 500, a 600 ms delay and one waiting job per uid. The single-instance id matches
        // a job already queued for this uid, so repeated requests during the delay collapse into
        // one upload.
        super(new Params(500)
                .requireNetwork()
                .delayInMs(600L)
                .persist()
                .addTags(uid, SyncClassProgressJob.class.getSimpleName(),
                        SyncClassProgressJob.class.getSimpleName() + "@" + uid)
                .singleInstanceBy(SyncClassProgressJob.class.getSimpleName() + "@" + uid)
                .persist());
        this.uid = uid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // 如果该用户已经登出则退出销毁这个任务
        String curUid = PrefsUtils.getString(getApplicationContext(), "SP_UID_KEY");
        // Returns without uploading when the user has logged out or switched accounts, which ends
        // the job.
        if (!TextUtils.equals(uid, curUid)) {
            return;
        }

        // 加载更新后的数据，并查询需要同步的记录
        Map<String, ArrayList<Map<String, String>>> records = loadUpdateRecords(curUid);

        // 计算需要同步记录大小
        int size = 0;
        // Counts rows over both lists; for example, 2 class rows and 3 chapter rows give 5, and
        // zero means there is nothing to send.
        for (ArrayList<Map<String, String>> l : records.values()) {
            size += l.size();
        }

        // 有数据等待同步，无数据结束此任务
        if (size > 0) {
            Logger.i("开始同步课程、关卡记录信息！");
            Map<String, String> params = new HashMap<>();
            params.put("uid", PrefsUtils.getString(getApplicationContext(), "SP_UID_KEY"));
            params.put("token", PrefsUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
            params.put("data", JSONObject.toJSONString(records));
            Response response = HttpHelper.post(
                    "https://api.example/myt_das/gradeMarketAction_updateClassProgress.do", params);
            // Non-2xx responses throw so the queue can retry the job. A 2xx response whose result
            // is not 1 is only logged and is not retried.
            if (!response.isSuccessful()) {
                Logger.i("返回：" + response.body().string());
                Logger.i("同步课程、关卡记录失败：" + response.code() + ":" + response.message());
                throw new IOException("Unexpected code " + response);
            } else {
                String body = response.body().string();
                BResponceBean br = JSONObject.parseObject(body, BResponceBean.class);
                Logger.i("返回：" + body);

                if (br.getResult() == 1) {
                    Logger.i("同步课程、关卡记录成功！");
                    // Passes the uploaded snapshot, so only rows not modified since they were read
                    // get their flag cleared.
                    DataChangeJobManager.getInstance(getApplicationContext()).addJob(new ResetSyncFlagJob(records));
                } else {
                    Logger.i("同步课程、关卡记录失败：" + br.getDescription());
                }
            }
        } else {
            Logger.i("无需要同步的课程、关卡记录信息！");
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }

    /**
     * 加载更新后的数据，并查询需要同步的记录
     *
     * @param uid 用户uid
     * @return 等待同步的数据
     */
    private Map<String, ArrayList<Map<String, String>>> loadUpdateRecords(String uid) {
        // Both lists are always put in the map, even when empty, so the caller can iterate the
        // values without null checks.
        Map<String, ArrayList<Map<String, String>>> records = new HashMap<>(2);

        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        Cursor cursor = null;
        try {
            // 查询更新后的课程数据
            cursor = contentResolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/update_class"),
                    null, "is_need_sync != ? AND uid = ?", new String[]{"0", uid}, null);

            ArrayList<Map<String, String>> cls = new ArrayList<>();
            records.put("cls", cls);

            if (cursor != null) {
                String[] columnNames = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    // Each row becomes a map from column name to string. Null or empty values are
                    // left out, so a row's map may lack some columns.
                    Map<String, String> values = new HashMap<>(columnNames.length);
                    cls.add(values);
                    for (String columnName : columnNames) {
                        String value = cursor.getString(cursor.getColumnIndex(columnName));
                        if (!TextUtils.isEmpty(value)) {
                            values.put(columnName, value);
                        }
                    }
                }
            }
            // Closes the class cursor before the variable is reused for the chapter query. The
            // finally block closes whichever cursor is still held if a query or read throws.
            CursorUtils.close(cursor);

            // 查询更新后的关卡数据
            cursor = contentResolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch"),
                    null, "is_need_sync != ? AND uid = ?", new String[]{"0", uid}, null);

            ArrayList<Map<String, String>> chs = new ArrayList<>();
            records.put("ch", chs);

            if (cursor != null) {
                String[] columnNames = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    Map<String, String> values = new HashMap<>(columnNames.length);
                    chs.add(values);
                    for (String columnName : columnNames) {
                        String value = cursor.getString(cursor.getColumnIndex(columnName));
                        if (!TextUtils.isEmpty(value)) {
                            values.put(columnName, value);
                        }
                    }
                }
            }
            CursorUtils.close(cursor);
        } finally {
            CursorUtils.close(cursor);
        }

        return records;
    }
}
