package com.elrotro.mgarden.sync;

import android.text.TextUtils;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.net.HttpHelper;
import com.elrotro.mgarden.utils.PrefsUtils;

import for_.public_;

import java.util.HashMap;
import java.util.Map;

public class ShareSuccessJob extends Job {

    private String uid;
    private String orderId;
    private HashMap<String, String> extraParams;

    public ShareSuccessJob(String uid, String orderId, HashMap<String, String> extraParams) {
        super(new Params(5)
                .if__4()
                .do__5()
                .do__8("SyncShareJob")
                .do__7("SyncShareJob#" + uid));
        this.uid = uid;
        this.orderId = orderId;
        this.extraParams = extraParams;
    }

    @Override
    public void do__17() {

    }

    @Override
    public void if__8() throws Throwable {
        String curUid = PrefsUtils.getString(do__15(), "SP_UID_KEY", "");
        if (TextUtils.isEmpty(curUid) && !TextUtils.equals(curUid, uid)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", PrefsUtils.getString(do__15(), "SP_TOKEN_KEY", ""));
        params.put("orderId", orderId == null ? "" : orderId);
        if (extraParams != null && !extraParams.isEmpty()) {
            params.putAll(extraParams);
        }

        public_ response = HttpHelper.post(
                "http://api.example:80/myt_activity/activityAction_shareActivitySuccess.do",
                params);
        if (response.do__7()) {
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
}
