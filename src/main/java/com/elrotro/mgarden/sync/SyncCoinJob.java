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

import for_.public_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncCoinJob extends Job {

    private String uid;

    protected SyncCoinJob(String uid) {
        super(new Params(0)
                .do__5()
                .do__6(600L)
                .if__4()
                .do__8(uid, SyncCoinJob.class.getSimpleName(), SyncCoinJob.class.getSimpleName() + "@" + uid)
                .do__7(SyncCoinJob.class.getSimpleName() + "@" + uid)
                .if__4());
        this.uid = uid;
    }

    @Override
    public void do__17() {

    }

    @Override
    public void if__8() throws Throwable {
        // 如果该用户已经登出则退出销毁这个任务
        String curUid = PrefsUtils.getString(do__15(), "SP_UID_KEY");
        if (!TextUtils.equals(uid, curUid)) {
            return;
        }

        // 加载麦子数据
        Map<String, List<Map<String, String>>> records = loadCoinRecords();

        int size = 0;
        for (List<Map<String, String>> l : records.values()) {
            size += l.size();
        }

        // 有数据等待同步，无数据结束此任务
        if (size > 0) {
            Logger.i("开始同步麦币记录");
            Map<String, String> params = new HashMap<>();
            params.put("uid", PrefsUtils.getString(do__15(), "SP_UID_KEY"));
            params.put("token", PrefsUtils.getString(do__15(), "SP_TOKEN_KEY"));
            params.put("data", JSONObject.toJSONString(records));
            public_ response = HttpHelper.post(
                    "http://api.example:80/myt_wheat/wheatAction_uploadMarketWheat.do", params);
            if (!response.do__7()) {
                Logger.i("返回：" + response.do__13().do__7());
                Logger.i("同步麦币记录失败：" + response.do__6() + ":" + response.do__8());
                throw new IOException("Unexpected code " + response);
            } else {
                String body = response.do__13().do__7();
                BResponceBean br = JSONObject.parseObject(body, BResponceBean.class);
                Logger.i("返回：" + body);

                if (br.getResult() == 1) {
                    Logger.i("同步麦币记录成功");
                    DataChangeJobManager.getInstance(do__15()).addJob(new DeleteCoinJob(records));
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
    protected int if__5() {
        return 3;
    }

    /**
     * 查询麦子数据
     */
    private Cursor queryCoinCursor() {
        ContentResolver contentResolver = do__15().getContentResolver();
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
