/*
 * Runs the HMS account sign-in for one Activity and reports connection, success and failure to a
 * SignInListener. The order is connect, wait for onSignInConnected, then signIn; signIn and
 * signOut silently do nothing unless the client is connected. When a sign-in result needs user
 * action, its Intent is started with one of the request codes. The host Activity must forward
 * onActivityResult here so the flow can resume or end. resolvingError stops a second
 * error-resolution screen from opening until that result returns. disconnect clears the listener
 * and activity, after which late sign-in results are dropped.
 */
package com.elrotro.mgarden.net;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.hwid.HuaweiId;
import com.huawei.hms.support.api.hwid.HuaweiIdSignInOptions;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.huawei.hms.support.api.hwid.SignInResult;
import com.huawei.hms.support.api.hwid.SignOutResult;
import com.elrotro.mgarden.utils.ToastHelper;

public class HuaweiSignInHelper implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {
    /**
     * onActivityResult tells the flows apart only by these codes, so they must not collide with
     * the host Activity's own request codes.
     */
    private static final int REQUEST_HUAWEI_SIGNIN = 281;
    private static final int REQUEST_HUAWEI_SIGNIN_NO_UID = 288;
    private static final int REQUEST_HUAWEI_SIGNIN_FORCE_SIGNOUT= 289;
    private static final int REQUEST_RESOLVE_ERROR_CODE = 280;

    //是否处理错误,解决错误重新连接
    private boolean resolvingError = false;
    /**
     * Used to start connections and to launch the Intents that need the user. disconnect sets it
     * to null.
     */
    private Activity activity;
    private HuaweiApiClient apiClient;
    private SignInListener listener;


    /**
     * The client is built on the application context, while the Activity is kept separately for
     * connect and startActivityForResult.
     */
    public HuaweiSignInHelper(Activity activity) {
        this.activity = activity;

        // 登录授权参数构建，使用默认登录，申请basic scope
        HuaweiIdSignInOptions mSignOptions = new HuaweiIdSignInOptions.Builder(HuaweiIdSignInOptions.DEFAULT_SIGN_IN).build();
        // 构建华为id 功能api client ；
        apiClient = new HuaweiApiClient.Builder(activity.getApplicationContext()).addApi(HuaweiId.SIGN_IN_API, mSignOptions)
                .addScope(HuaweiId.HUAEWEIID_BASE_SCOPE)
                .addConnectionCallbacks(this) // 注册连接回调
                .addOnConnectionFailedListener(this) // 注册连接失败监听
                .build(); // HuaweiApiClient 创建.

    }


    /**
     * If the client is already connected, onSignInConnected fires before this returns.
     */
    public void connect(SignInListener listener) {
        this.listener = listener;
        connect();
    }

    /**
     * Replaces the listener without touching the connection.
     */
    public void attachListener(SignInListener listener) {
        this.listener = listener;
    }

    /**
     * Three cases: when connected it reports straight away; while connecting it does nothing and
     * leaves onConnected to report; otherwise it starts connecting.
     */
    void connect() {
        if (apiClient.isConnected()) {
            //连接状态回调
            if (listener != null) {
                listener.onSignInConnected();
            }
        } else if (!apiClient.isConnecting()) {
            apiClient.connect(activity);
        }
    }

    //登录
    public void signIn() {
        if (apiClient.isConnected()) {
            // The result arrives in SignInResultCallback.handleResult.
            HuaweiId.HuaweiIdApi.signIn(activity, apiClient).setResultCallback(new SignInResultCallback());
        }
    }
    //登出
    public void signOut() {
        if (apiClient.isConnected()) {
            HuaweiId.HuaweiIdApi.signOut(apiClient).setResultCallback(new SignOutResultCallback());
        }
    }

    public void disconnect() {
        try{
            if (apiClient != null && apiClient.isConnected() || apiClient.isConnecting()) {
                apiClient.disconnect();
            }
        }catch (Exception e){

        }finally {
            // Cleared in finally, so the null checks in the callbacks hold even if disconnect
            // throws.
            listener = null;
            activity = null;
        }

    }

    //登录结果回调
    private class SignInResultCallback implements ResultCallback {
        @Override
        public void onResult(Object result) {
            // The raw ResultCallback hands over an Object, which is cast to SignInResult here.
            handleResult((SignInResult) result);
        }

        public void handleResult(SignInResult result) {
            // A result that arrives after disconnect is dropped: there is no activity to go on in.
            if (activity == null) {
                return;
            }
            if (result.isSuccess()) {
                SignInHuaweiId huaweiId = result.getSignInHuaweiId();
                if (listener != null) {
                    listener.onSignInSuccess(huaweiId);
                }
            } else {
                // Statuses 2001, 2002 and 2004 each launch the result's Intent under their own
                // request code, and onActivityResult then resumes each one differently. If the
                // Intent is missing, the case counts as a failure and shows the status message.
                if (result.getStatus().getStatusCode() == 2001) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        activity.startActivityForResult(intent, REQUEST_HUAWEI_SIGNIN);
                    } else {
                        ToastHelper.showToast("华为登录失败：" + result.getStatus().getStatusMessage());
                        if (listener != null) {
                            listener.onSignInFailed();
                        }
                    }
                } else if (result.getStatus().getStatusCode() == 2002) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        activity.startActivityForResult(intent, REQUEST_HUAWEI_SIGNIN_NO_UID);
                    } else {
                        ToastHelper.showToast("华为登录失败：" + result.getStatus().getStatusMessage());
                        if (listener != null) {
                            listener.onSignInFailed();
                        }
                    }
                } else if (result.getStatus().getStatusCode() == 2004) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        activity.startActivityForResult(intent, REQUEST_HUAWEI_SIGNIN_FORCE_SIGNOUT);
                    } else {
                        ToastHelper.showToast("华为登录失败：" + result.getStatus().getStatusMessage());
                        if (listener != null) {
                            listener.onSignInFailed();
                        }
                    }
                }else if (result.getStatus().getStatusCode() == 2005) {
                    // Fails without launching anything.
                    ToastHelper.showToast("网络异常");
                    if (listener != null) {
                        listener.onSignInFailed();
                    }
                } else {
                    // Any other status is a failure that shows the status message.
                    ToastHelper.showToast("华为登录失败：" + result.getStatus().getStatusMessage());
                    if (listener != null) {
                        listener.onSignInFailed();
                    }
                }
            }
        }
    }
    private class SignOutResultCallback implements ResultCallback {
        @Override
        public void onResult(Object result) {
            handleResult((SignOutResult) result);
        }
        public void handleResult(SignOutResult result) {
            if (result.getStatus().getStatusCode() == 0) {
                //登出成功
            }
        }
    }
    @Override
    public void onConnected() {
        if (listener != null) {
            listener.onSignInConnected();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects straight away, using the stored Activity.
        apiClient.connect(activity);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // While a resolution is pending, further failures are ignored. The flag is cleared only
        // when the REQUEST_RESOLVE_ERROR_CODE result is forwarded to onActivityResult.
        if (!resolvingError) {
            if (HuaweiApiAvailability.getInstance().isUserResolvableError(result.getErrorCode())) {
                resolvingError = true;
                // Opens the resolution screen from the Activity, and its outcome returns under
                // REQUEST_RESOLVE_ERROR_CODE.
                HuaweiApiAvailability.getInstance().resolveError(activity, result.getErrorCode(), REQUEST_RESOLVE_ERROR_CODE);
            } else {
                if (listener != null) {
                    listener.onSignInFailed();
                }
                ToastHelper.showToast("连接华为服务失败！！ ");
            }
        } else {
            return;
        }
    }

    /**
     * Must be called from the host Activity's onActivityResult. Any request code not listed here
     * is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_HUAWEI_SIGNIN) {
            if (resultCode == Activity.RESULT_OK) {
                // Retries the sign-in, and its outcome goes through SignInResultCallback again.
                signIn();
            }
        }else if (requestCode == REQUEST_HUAWEI_SIGNIN_NO_UID) {
            if (resultCode == Activity.RESULT_OK) {
                //从登录的Intent中获取登录信息
                SignInResult result = HuaweiId.HuaweiIdApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    SignInHuaweiId huaweiId = result.getSignInHuaweiId();
                    if (listener != null) {
                        listener.onSignInSuccess(huaweiId);
                    }
                } else {
                    ToastHelper.showToast("授权失败:" + result.getStatus().toString());
                    if (listener != null) {
                        listener.onSignInFailed();
                    }
                }
            } else {
                ToastHelper.showToast("用户未授权");
                if (listener != null) {
                    listener.onSignInFailed();
                }
            }
        } else if (requestCode == REQUEST_HUAWEI_SIGNIN_FORCE_SIGNOUT) {
            if (resultCode == Activity.RESULT_OK) {
                ToastHelper.showToast("登录成功");
                signIn();
            } else {
                ToastHelper.showToast("登录失败");
                if (listener != null) {
                    listener.onSignInFailed();
                }
            }
        } else if (requestCode == REQUEST_RESOLVE_ERROR_CODE) {
            // Cleared first, so a later connection failure can open a resolution screen again.
            resolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                // Reads the resolution outcome, with 0 as the default. A SUCCESS outcome
                // reconnects, while any code other than SUCCESS, 13 or 8 ends with no listener
                // call and no toast.
                int errorCode = data.getIntExtra("intent.extra.RESULT", 0);
                if (errorCode == ConnectionResult.SUCCESS) {
                    connect();
                } else if (errorCode == 13) {
                    if (listener != null) {
                        listener.onSignInFailed();
                    }
                    ToastHelper.showToast("取消操作");
                } else if (errorCode == 8) {
                    if (listener != null) {
                        listener.onSignInFailed();
                    }
                    ToastHelper.showToast("确认网络连接是否正常，进行重试");
                }
            } else {
                ToastHelper.showToast("操作失败");

                if (listener != null) {
                    listener.onSignInFailed();
                }
            }
        }
    }


    /**
     * onSignInConnected can fire more than once: from each connect call made while connected, and
     * from each onConnected.
     */
    public interface SignInListener {
        void onSignInConnected();
        void onSignInSuccess(SignInHuaweiId huaweiId);
        void onSignInFailed();

    }

}
