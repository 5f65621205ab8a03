/*
 * Job that reports a completed share to the server with the user's uid, stored token, order id and
 * any extra parameters. It needs a network and is persisted. It is keyed per uid, so only one such
 * report per user is queued at a time.
 */
package com.elrotro.mgarden.sync;

import android.text.TextUtils;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.net.HttpHelper;
import com.elrotro.mgarden.utils.PrefsUtils;

import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ShareSuccessJob extends Job {

    private String uid;
    private String orderId;
    private HashMap<String, String> extraParams;

    public ShareSuccessJob(String uid, String orderId, HashMap<String, String> extraParams) {
        super(new Params(5)
                .persist()
                .requireNetwork()
                .addTags("SyncShareJob")
                .singleInstanceBy("SyncShareJob#" + uid));
        this.uid = uid;
        this.orderId = orderId;
        this.extraParams = extraParams;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        String curUid = PrefsUtils.getString(getApplicationContext(), "SP_UID_KEY", "");
        // Does nothing when no user is logged in, or when the logged-in user differs from the one
        // the job was created for.
        if (TextUtils.isEmpty(curUid) || !TextUtils.equals(curUid, uid)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", PrefsUtils.getString(getApplicationContext(), "SP_TOKEN_KEY", ""));
        params.put("orderId", orderId == null ? "" : orderId);
        if (extraParams != null && !extraParams.isEmpty()) {
            // Extra parameters are added last, so one with the key uid, token or orderId replaces
            // the value set above.
            params.putAll(extraParams);
        }

        Response response = HttpHelper.post(
                "https://api.example/myt_activity/activityAction_shareActivitySuccess.do",
                params);
        response.close();
        // A non-2xx status throws, so the queue treats the run as failed and applies its retry
        // handling.
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected code " + response);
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
}
