/*
 * A persisted job with priority 1 for android-priority-jobqueue that waits for a network.
 * singleInstanceBy keeps at most one queued at a time. onRun returns at once when the "activate"
 * preference is already true. Otherwise it posts an empty parameter map to the activate path built
 * from BuildConfig and sets the preference only when the reply's result is 1. A bad HTTP code or
 * another exception leads to retries with exponential backoff, at most three runs in all.
 */
package com.elrotro.mgarden.sync;

import com.alibaba.fastjson.JSONObject;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.BuildConfig;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.net.HttpHelper;
import com.elrotro.mgarden.utils.PrefsUtils;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Response;

/**
 * Reports this install to the server once. HttpHelper adds the device, channel and version; the
 * "activate" preference becomes true when the server accepts it, so later starts queue no job.
 */
public class ActivateJob extends Job {

    public ActivateJob() {
        // persist keeps the queued job across app restarts; requireNetwork holds it until a
        // connection exists.
        super(new Params(1)
                .requireNetwork()
                .persist()
                .singleInstanceBy(ActivateJob.class.getSimpleName()));
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Checked on every run, so a job queued before an earlier one succeeded ends without a
        // request.
        if (PrefsUtils.getBoolean(getApplicationContext(), "activate", false)) {
            return;
        }
        Response response = HttpHelper.post(BuildConfig.SCHEME + BuildConfig.DOMAIN + ":" + BuildConfig.PORT
                + "/app_market/deviceAction_activate.do", new HashMap<String, String>());
        // Throwing hands the job to shouldReRunOnThrowable for another try.
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected code " + response.code());
        }
        BResponceBean result = JSONObject.parseObject(response.body().string(), BResponceBean.class);
        // A null parse or any other result ends the run without the flag and without a retry,
        // leaving activation to a later job.
        if (result != null && result.getResult() == 1) {
            PrefsUtils.putBoolean(getApplicationContext(), "activate", true);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Waits 1000 ms after the first failed run and 2000 ms after the second, doubling with
        // runCount.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected int getRetryLimit() {
        // After the third failed run the job is cancelled and the empty onCancel is called.
        return 3;
    }
}
