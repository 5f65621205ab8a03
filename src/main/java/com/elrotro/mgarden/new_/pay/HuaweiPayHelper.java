/*
 * Wraps an HMS client connection and the HMS pay call for one host activity, then checks and
 * reports the payment outcome. A caller registers a pending task and a failure callback.
 * Registering the task starts the connection, and the task runs once the client is connected,
 * typically to call pay. A zero pay status opens the HMS payment screen with request code 4001, so
 * the host must forward onActivityResult here, where the result is checked against an RSA public
 * key read from manifest meta-data. Outcomes are recorded through PayCodes and shown as toasts; a
 * verified success also notifies PayObservable and logs an analytics event.
 */
package com.elrotro.mgarden.new_.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.pay.HuaweiPay;
import com.huawei.hms.support.api.pay.PayResult;
import com.huawei.hms.support.api.pay.PayResultInfo;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.course.PayObservable;
import com.elrotro.mgarden.ui.common.BaseActivity;
import com.elrotro.mgarden.ui.h5.H5WebView;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.SignUtils;
import com.elrotro.mgarden.utils.ToastHelper;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class HuaweiPayHelper implements HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener {
    /**
     * Request code passed to resolveError; onActivityResult matches it to resume after the user
     * fixes an HMS problem.
     */
    private static final int REQUEST_HMS_RESOLVE_ERROR = 5001;
    BaseActivity activity;
    HuaweiApiClient apiClient;
    /**
     * Set true while an HMS resolution screen is shown and cleared when its result returns.
     */
    boolean resolving = false;

    /**
     * Shared by every instance; posting to it runs toasts and state updates on the UI thread after
     * the current callback returns.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    public HuaweiPayHelper(BaseActivity activity) {
        this.activity = activity;
        apiClient = new HuaweiApiClient.Builder(activity.getApplicationContext())
                .addApi(HuaweiPay.PAY_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        try {
            ApplicationInfo applicationInfo = MGardenApplication.instance.getPackageManager()
                    .getApplicationInfo(MGardenApplication.instance.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Reads the key from manifest meta-data and falls back to the built-in literal when
            // the entry is absent; the field is static, so the last constructed instance sets it
            // for all.
            rsaPublicKey = applicationInfo.metaData.getString("HUA_WEI_PAY_RSA_KEY_PUBLIC",
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgff35+B3T+LxwPbHCMWSQBUYnEv0uycMurbcRtc085AaSbSxiCVAsAzaOPJeydTd5FUaV3hgzVAF0Yf6wQrZ0ZotlteExoXDRrrgJkmrKSGz8dn0hlqTbwKRg4bqZVUOkuIh1Qrxxbi2uUQaTijgsbARjDNt7wVt/cXYmrjvrtTLymjH+p9pET0w95etroQhfN23kb3AhjM/5LACcUZY+Dfvf4mpFD0hu4Q0ojjaoK2dviM5fSif+CWN7alArA7jcub3a//eTUEs5eKLlNNz4gWG8h2IrSnkvwAwnsKDjDzNc5sqsYWABOR8X/arf3hQ9s93+j+QvyMjVhkJ6GhzzwIDAQAB");
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the key keeps its previous value, which is null if no instance
            // has loaded it yet.
            e.printStackTrace();
        }
    }

    /**
     * Either starts a connection or, when already connected, runs the pending task at once;
     * onConnected runs it after a connection completes, so the task sees a connected client either
     * way.
     */
    public void ensureConnected() {
        if (!apiClient.isConnected()) {
            // Skipping connect during an attempt already in progress avoids a second attempt; the
            // current one still ends in onConnected or onConnectionFailed.
            if (!apiClient.isConnecting()) {
                apiClient.connect(activity);
            }
        } else {
            if (pendingTask != null) {
                // The task is not cleared after running, so it runs again on each later call here
                // while connected and on each reconnect.
                pendingTask.run();
            }
        }
    }

    public void release() {
        if (apiClient.isConnected() || apiClient.isConnecting()) {
            apiClient.disconnect();
        }
        if (activity != null) activity = null;
        failureCallback = null;
        pendingTask = null;
    }

    /**
     * Needs a connected client; otherwise the request is not kept: a connection attempt starts and
     * the user sees a notice, so pay has to be called again later, for instance from the pending
     * task.
     */
    public void pay(final PayReq req) {
        if (apiClient.isConnected()) {
            HuaweiPay.HuaweiPayApi.pay(apiClient, req).setResultCallback(Looper.getMainLooper(), new ResultCallback() {

                @Override
                public void onResult(Object res) {
                    handleResult((PayResult) res);
                }

                public void handleResult(PayResult payResult) {
                    Status status = payResult.getStatus();
                    final int statusCode = status.getStatusCode();
                    // A zero status does not mean paid: it carries a resolution that opens the
                    // payment screen, and the outcome returns through onActivityResult with
                    // request code 4001.
                    if (0 == statusCode) {
                        try {
                            status.startResolutionForResult(activity, 4001);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Every non-zero status sets the pay state to error except 30000, which
                        // sets it to cancelled; the branches differ only in toast text.
                        if (-1 == statusCode) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    PayCodes.setState(PayCodes.STATE_ERROR + "");
                                    ToastHelper.showToast("支付失败");
                                    // Pay failed.
                                }
                            });
                        } else {
                            if (30005 == statusCode) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PayCodes.setState(PayCodes.STATE_ERROR + "");
                                        ToastHelper.showToast("网络错误");
                                        // Network connection error.
                                    }
                                });
                            } else {
                                if (30000 == statusCode) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            PayCodes.setState(PayCodes.STATE_CANCEL + "");
                                            ToastHelper.showToast("支付取消");
                                            // Pay cancelled.
                                        }
                                    });
                                } else {
                                    if (30002 == statusCode) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                PayCodes.setState(PayCodes.STATE_ERROR + "");
                                                ToastHelper.showToast("支付超时");
                                                // Pay Time out.
                                            }
                                        });
                                    } else {
                                        if (30099 == statusCode) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PayCodes.setState(PayCodes.STATE_ERROR + "");
                                                    ToastHelper.showToast("支付错误");
                                                    // Payment error.
                                                }
                                            });
                                        } else {
                                            if (30001 == statusCode) {
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PayCodes.setState(PayCodes.STATE_ERROR + "");
                                                        ToastHelper.showToast("支付参数错误");
                                                        // Pay parameter error.
                                                    }
                                                });
                                            } else {
                                                if (30006 == statusCode) {
                                                    mainHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            PayCodes.setState(PayCodes.STATE_ERROR + "");
                                                            ToastHelper.showToast("支付失败，未知错误");
                                                            // Unknown errors.
                                                        }
                                                    });
                                                } else {
                                                    // Any status not listed above, such as 30003, still
                                                    // sets STATE_ERROR and shows the bare number, here
                                                    // "30003", as the toast.
                                                    mainHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            PayCodes.setState(PayCodes.STATE_ERROR + "");
                                                            ToastHelper.showToast(statusCode + "");
                                                            // Payment failed.
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

        } else {
            ensureConnected();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.showToast("华为服务还未连接成功");
                }
            });
        }
    }

    /**
     * Handles both the payment screen result (4001) and the HMS error resolution result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (4001 == requestCode) {
            // A cancelled or failed activity result carries no pay info, so only a generic failure
            // toast is shown.
            if ( Activity.RESULT_OK == resultCode) {
                String result = "Payment failed";
                PayResultInfo payResultInfo =
                        HuaweiPay.HuaweiPayApi.getPayResultInfoFromIntent(data);
                if (payResultInfo != null) {
                    Map<String, Object> intentParams = new HashMap<String, Object>();
                    intentParams.put("returnCode", payResultInfo.getReturnCode());
                    // Only return code 0 can succeed, and only if the signature verifies; then the
                    // state is set to success.
                    if (0 == payResultInfo.getReturnCode()) {
                        // Verify the signature of the returned result with the RSA public key.
                        intentParams.put("returnCode", payResultInfo.getReturnCode());
                        intentParams.put("userName", payResultInfo.getUserName());
                        intentParams.put("orderID", payResultInfo.getOrderID());
                        intentParams.put("amount", payResultInfo.getAmount());
                        intentParams.put("errMsg", payResultInfo.getErrMsg());
                        intentParams.put("time", payResultInfo.getTime());
                        intentParams.put("requestId", payResultInfo.getRequestId());
                        // The signed content is built from exactly these seven fields, so adding
                        // or renaming a key here changes the string that SignUtils verifies.
                        String content = SignUtils.buildContent(intentParams);
                        boolean isSuccessful = SignUtils.verify(content, payResultInfo.getSign(), rsaPublicKey);

                        if (isSuccessful) {
                            PayCodes.setState(PayCodes.STATE_SUCCESS + "");
                            // Observers are notified after the state is set, so they read
                            // STATE_SUCCESS.
                            PayObservable.getInstance().notifyObservers();
                            result = "支付成功";

                            Map<String, String> param = new HashMap<>();
                            // Uses the goods ID last saved under this preference key, or an empty
                            // string when none was saved.
                            param.put("goodsID", PrefsUtils.getString(MGardenApplication.instance
                                    , "SP_CURRENT_PAY_GOODS_ID", ""));
                            param.put("type", "huaweiPay");
                            // Sends the hour of day from 0 to 23, for example "14" for a payment
                            // at 14:30.
                            param.put("timeInterval", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+"");
                            param.put("channel", AppUtils.getChannel(MGardenApplication.instance));
                            MobclickAgent.onEvent(activity, "kernel_pay_event", param);

                            // Only an H5WebView host is called directly; other hosts depend on
                            // PayObservable.
                            if (activity instanceof H5WebView) {
                                ((H5WebView) activity).payOk();
                            }
                        } else {
                            // Return code 0 with a failed signature leaves the pay state
                            // unchanged, and the toast asks for server-side confirmation.
                            result = "支付成功, 但是验签失败, 客户端服务器核实该请求";
                        }

                    } else if (30000 == payResultInfo.getReturnCode()) {
                        result = "取消支付";
                    } else {
                        // Debug builds put a label before the code; other builds show the bare
                        // code, for example "30099".
                        result = AppUtils.isDebug(MGardenApplication.instance) ?
                                "支付失败，错误码：" + payResultInfo.getReturnCode() :
                                "" + payResultInfo.getReturnCode();
                    }
                }
                ToastHelper.showToast(result);
            } else {
                ToastHelper.showToast("支付失败");
            }
        } else if (REQUEST_HMS_RESOLVE_ERROR == requestCode) {
            resolving = false;
            if (resultCode == Activity.RESULT_OK) {
                int intResult = data.getIntExtra("intent.extra.RESULT", 0);
                // Zero means the problem was resolved, so connecting again proceeds and the
                // pending task runs once connected.
                if (intResult == 0) {
                    ensureConnected();
                } else if (13 == intResult) {
                    // Result 13 gets a cancel toast and result 8 an internal error toast; both run
                    // the failure callback, and any other value does nothing.
                    ToastHelper.showToast("取消操作");
                    if (failureCallback != null) {
                        failureCallback.run();
                    }
                } else if (8 == intResult) {
                    ToastHelper.showToast("内部错误，请检查网络状态后重新操作！");
                    if (failureCallback != null) {
                        failureCallback.run();
                    }
                }
            }
        }

    }

    @Override
    public void onConnected() {
        // Runs the task from setPendingTask, if any; with none set, a connection does nothing
        // more.
        if (pendingTask != null) {
            pendingTask.run();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension causes 1 to 3 each trigger a reconnect; any other cause is ignored.
        switch (i) {
            case 1:
                ensureConnected();
                break;
            case 2:
                ensureConnected();
                break;
            case 3:
                ensureConnected();
                break;
            default:
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        HuaweiApiAvailability haa = HuaweiApiAvailability.getInstance();
        // A user-resolvable error opens the HMS resolution screen, whose result arrives in
        // onActivityResult as REQUEST_HMS_RESOLVE_ERROR.
        if (haa.isUserResolvableError(result.getErrorCode())) {
            resolving = true;
            haa.resolveError(activity, result.getErrorCode(),
                    REQUEST_HMS_RESOLVE_ERROR);
        } else {
            // This is the only place the flag is set, and it is never cleared, so a failure
            // callback registered later still runs immediately.
            connectionFailed = true;
            if (failureCallback != null) {
                failureCallback.run();
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.showToast("连接华为服务失败！！ ");
                }
            });
        }
    }

    /**
     * Setting a task also starts or checks the connection, so registering it is enough to have it
     * run once connected.
     */
    public void setPendingTask(Runnable pendingTask) {
        this.pendingTask = pendingTask;
        ensureConnected();
    }

    /**
     * If the connection has already failed beyond resolution, the new callback runs at once, so it
     * can be registered after connecting.
     */
    public void setFailureCallback(Runnable failureCallback) {
        this.failureCallback = failureCallback;
        if (connectionFailed && failureCallback != null) {
            failureCallback.run();
        }
    }

    Runnable pendingTask;
    /**
     * Runs when a connection error cannot be resolved, or when the user cancels the resolution or
     * it ends in an internal error.
     */
    Runnable failureCallback;
    boolean connectionFailed;

    static String rsaPublicKey;
}
