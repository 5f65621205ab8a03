/*
 * Uploads the locally stored coin records, then queues DeleteCoinJob with what was sent. onRun
 * checks that the job's uid is still the logged-in user. loadCoinRecords first purges rows with a
 * non-positive u_ch_coin, then reads every remaining ch_coin row into a map under "cls_coin", and
 * the map is posted as JSON. The follow-up job is queued only when the server answers with result
 * 1.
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
import java.util.List;
import java.util.Map;

public class SyncCoinJob extends Job {

    private String uid;

    protected SyncCoinJob(String uid) {
        // Priority 0, a 600 ms delay and one waiting job per uid, since the single-instance id
        // includes the uid.
        super(new Params(0)
                .requireNetwork()
                .delayInMs(600L)
                .persist()
                .addTags(uid, SyncCoinJob.class.getSimpleName(), SyncCoinJob.class.getSimpleName() + "@" + uid)
                .singleInstanceBy(SyncCoinJob.class.getSimpleName() + "@" + uid)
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
        // Ends the job without uploading when the user has logged out or changed.
        if (!TextUtils.equals(uid, curUid)) {
            return;
        }

        // 加载麦子数据
        Map<String, List<Map<String, String>>> records = loadCoinRecords();

        // Only one list exists, so the size is the number of coin rows read.
        int size = 0;
        for (List<Map<String, String>> l : records.values()) {
            size += l.size();
        }

        // 有数据等待同步，无数据结束此任务
        if (size > 0) {
            Logger.i("开始同步麦币记录");
            Map<String, String> params = new HashMap<>();
            params.put("uid", PrefsUtils.getString(getApplicationContext(), "SP_UID_KEY"));
            params.put("token", PrefsUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
            params.put("data", JSONObject.toJSONString(records));
            Response response = HttpHelper.post(
                    "https://api.example/myt_wheat/wheatAction_uploadMarketWheat.do", params);
            // A non-2xx status throws so the queue can retry; a 2xx reply whose result is not 1 is
            // only logged.
            if (!response.isSuccessful()) {
                Logger.i("返回：" + response.body().string());
                Logger.i("同步麦币记录失败：" + response.code() + ":" + response.message());
                throw new IOException("Unexpected code " + response);
            } else {
                String body = response.body().string();
                BResponceBean br = JSONObject.parseObject(body, BResponceBean.class);
                Logger.i("返回：" + body);

                if (br.getResult() == 1) {
                    Logger.i("同步麦币记录成功");
                    // The same map that was posted is passed on, so the follow-up acts on exactly
                    // the uploaded rows.
                    DataChangeJobManager.getInstance(getApplicationContext()).addJob(new DeleteCoinJob(records));
                } else {
                    Logger.i("同步麦币记录：" + br.getDescription());
                }
            }
        } else {
            Logger.i("无需要同步的麦币记录");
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
     * 查询麦子数据
     */
    private Cursor queryCoinCursor() {
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        // 删除无效数据
        contentResolver.delete(Uri.parse("content://com.elrotro.story.huawei.provider/ch_coin"),
                "u_ch_coin <= ?", new String[]{"0"});
        // 查询数据
        Cursor cursor = contentResolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/ch_coin"),
                null, null, null, null);
        return cursor;
    }

    /**
     * 加载麦子信息
     *
     * @return 等待上传的记录
     */
    private Map<String, List<Map<String, String>>> loadCoinRecords() {
        Map<String, List<Map<String, String>>> records = new HashMap<>(1);

        List<Map<String, String>> cls_coin = new ArrayList<>();
        records.put("cls_coin", cls_coin);

        Cursor cursor = queryCoinCursor();
        if (cursor != null) {
            String[] columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                // Each row becomes a map from column name to string, with null or empty values
                // left out.
                Map<String, String> values = new HashMap<>(columnNames.length);
                cls_coin.add(values);
                for (String columnName : columnNames) {
                    String value = cursor.getString(cursor.getColumnIndex(columnName));
                    if (!TextUtils.isEmpty(value)) {
                        values.put(columnName, value);
                    }
                }
            }
        }
        CursorUtils.close(cursor);

        return records;
    }
}
