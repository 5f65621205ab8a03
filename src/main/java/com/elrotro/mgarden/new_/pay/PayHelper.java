/*
 * Starts payments for four flows (Huawei HMS, Alipay and WeChat, each either by posting the order
 * request itself or by parsing a server response it is given) and turns the server's order reply
 * into the matching SDK call. Every path reads a PayOrderResponceBean whose result decides the
 * branch: 1 launches the SDK, -1 finishes the calling activity with result code -1 and shows a
 * toast, and any other value only shows a toast. Before the SDK is launched, most paths call
 * updateCachedGoods so the running libGDX GameApp's requested-resource list matches the goods list
 * the server returned. Alipay results come back on the UI thread as a dialog, while Huawei and
 * WeChat hand the request to the SDK and report nothing further here.
 */
package com.elrotro.mgarden.new_.pay;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.AliPaySyncRespBean;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.bean.PayOrderResponceBean;
import com.elrotro.mgarden.course.PayObservable;
import com.elrotro.mgarden.event.EventData;
import com.elrotro.mgarden.event.EventPoster;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.net.HttpCallback;
import com.elrotro.mgarden.net.HttpHelper;
import com.elrotro.mgarden.ui.common.BaseActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.ui.h5.H5WebView;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.AsyncTaskHelper;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.elrotro.mgarden.utils.ToastHelper;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.elrotro.story.huawei.R;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Stateless holder of static entry points; all shared state lives in preferences, PayCodes,
 * PayObservable and the GameApp listener.
 */
public class PayHelper {

    /**
     * Posts the order to the server, then builds a Huawei PayReq from the returned orderInfo JSON
     * and passes it to helper; the caller's params map is changed in place.
     */
    public static void requestHuaweiPay(final BaseActivity activity, Map<String, String> params, final HuaweiPayHelper helper) {
        // Every exit path of the callback calls hideLoading, so the spinner is cleared on success,
        // on server refusal and on IO failure.
        activity.showLoading("生成订单···");
        // These three puts overwrite any channel, uid or token the caller put in params; uid and
        // token come from stored preferences.
        params.put("channel", "2"); //channel=2 华为支付
        params.put("uid", PrefsUtils.getString(MGardenApplication.instance, "SP_UID_KEY"));
        params.put("token", PrefsUtils.getString(MGardenApplication.instance, "SP_TOKEN_KEY"));
        HttpHelper.postAsync("http://orders.example:80/shop_pay/payAction_buyKernel.do", params, new HttpCallback(PayOrderResponceBean.class) {
            @Override
            public void onSuccess(BResponceBean result) {
                // The callback is raw-typed, so the result arrives as BResponceBean and is cast to
                // the bean class given to the constructor.
                handleResponse((PayOrderResponceBean) result);
            }

            public void handleResponse(PayOrderResponceBean bean) {
                activity.hideLoading();
                // Example: result 1 launches payment, -1 closes the activity and toasts the
                // description, 0 only toasts the description.
                if (1 == bean.getResult()) {
                    // Runs before orderInfo is parsed, so the game's goods list is updated even if
                    // the parse below fails.
                    updateCachedGoods(bean.getList());
                    try {
                        // orderInfo is a JSON string embedded in the response; a malformed string
                        // throws JSONException, which is caught below and shown as a toast.
                        JSONObject json = (JSONObject) JSON.parse(bean.getOrderInfo());
                        PayReq request = new PayReq();
                        request.productName = json.getString("productName");
                        request.productDesc = json.getString("productDesc");
                        request.merchantId = json.getString("merchantId");
                        request.applicationID = json.getString("applicationID");
                        request.amount = json.getString("amount");
                        request.requestId = json.getString("requestId");
                        request.country = json.getString("country");
                        request.currency = json.getString("currency");
                        request.validTime = json.getInteger("validTime");
                        // The JSON key is lowercase "urlver" while the field is urlVer; renaming
                        // either side breaks the mapping.
                        request.urlVer = json.getString("urlver");
                        request.sdkChannel = json.getInteger("sdkChannel");
                        request.url = json.getString("url");
                        request.sign = json.getString("sign");
                        request.merchantName = json.getString("merchantName");
                        request.serviceCatalog = json.getString("serviceCatalog");
                        request.extReserved = json.getString("extReserved");

                        // With a null helper the order is still created on the server but no
                        // payment is launched.
                        if (helper != null) helper.pay(request);
                    } catch (JSONException e) {
                        ToastHelper.showToast("支付失败：" + e.getMessage());
                    }
                } else {
                    // The activity is finished before the toast, so the message is shown without
                    // the activity behind it.
                    if (-1 == bean.getResult()) {
                        activity.setResult(-1);
                        activity.finish();
                    }
                    ToastHelper.showToast("支付失败：" + bean.getDescription());
                }
            }

            @Override
            public void onFailure(IOException e) {
                // IO failure covers network errors only; a reply the server sends with a bad
                // result takes the onSuccess branch above.
                activity.hideLoading();
                ToastHelper.showToast("支付失败：" + e.getMessage());
            }
        });
    }

    /**
     * Same Huawei flow as requestHuaweiPay but for a response string the caller already fetched,
     * so there is no loading indicator to clear and the order is not posted here.
     */
    public static void handlePayResponse(BaseActivity activity, String response, HuaweiPayHelper helper) {
        //充值 华为
        try {
            // Parsing sits inside the outer try, so an unparsable response ends in the generic
            // failure toast instead of an exception.
            PayOrderResponceBean bean = JSON.parseObject(response, PayOrderResponceBean.class);
            if (1 == bean.getResult()) {
                updateCachedGoods(bean.getList());
                try {
                    JSONObject json = (JSONObject) JSON.parse(bean.getOrderInfo());
                    PayReq request = new PayReq();
                    request.productName = json.getString("productName");
                    request.productDesc = json.getString("productDesc");
                    request.merchantId = json.getString("merchantId");
                    request.applicationID = json.getString("applicationID");
                    request.amount = json.getString("amount");
                    request.requestId = json.getString("requestId");
                    request.country = json.getString("country");
                    request.currency = json.getString("currency");
                    request.validTime = json.getInteger("validTime");
                    request.urlVer = json.getString("urlver");
                    request.sdkChannel = json.getInteger("sdkChannel");
                    request.url = json.getString("url");
                    request.sign = json.getString("sign");
                    request.merchantName = json.getString("merchantName");
                    request.serviceCatalog = json.getString("serviceCatalog");
                    request.extReserved = json.getString("extReserved");
                    // helper is used without a null check here, so callers must always pass one;
                    // any exception from it is caught by the outer catch.
                    helper.pay(request);
                } catch (JSONException e) {
                    ToastHelper.showToast("支付失败：" + e.getMessage());
                }
            } else {
                if (-1 == bean.getResult()) {
                    activity.setResult(-1);
                    activity.finish();
                }
                ToastHelper.showToast("支付失败：" + bean.getDescription());
            }
        } catch (Exception e) {
            ToastHelper.showToast("支付失败：" + e.getMessage());
        }
    }

    /**
     * Alipay flow for a response the caller already fetched: parses it, runs the blocking payV2
     * call on a background executor and shows the outcome in a dialog on the UI thread.
     */
    public static void handleAliPayResponse(final BaseActivity activity, String response) {
        try {
            PayOrderResponceBean bean = JSON.parseObject(response, PayOrderResponceBean.class);
            if (bean.getResult() == 1) {
                updateCachedGoods(bean.getList());
                // AsyncTaskHelper moves payV2 off the UI thread; the order bean is the single
                // parameter and the SDK's result map is the return value.
                new AsyncTaskHelper<PayOrderResponceBean, Integer, Map<String, String>>() {
                    @Override
                    protected Map<String, String> doInBackground(PayOrderResponceBean... orders) {
                        final String payInfo = orders[0].getOrderInfo();
                        PayTask alipay = new PayTask(activity);
                        // payV2 blocks until the user finishes or leaves the payment screen, which
                        // is why it must run in doInBackground.
                        Map<String, String> result = alipay.payV2(payInfo, false);
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Map<String, String> result) {
                        Logger.d(result);
                        final ConfirmDialog dialog = new ConfirmDialog(activity);
                        // The SDK map carries resultStatus, memo and result; resultInfo starts as
                        // memo and is replaced for success and for unknown codes.
                        String resultStatus = result.get("resultStatus");
                        String resultInfo = result.get("memo");
                        String resultData = result.get("result");
                        // result holds the server-side response JSON, parsed with Gson here; it is
                        // only read in the default branch of the switch below.
                        AliPaySyncRespBean aliPaySyncResp = new Gson().fromJson(resultData, AliPaySyncRespBean.class);
                        // Case order does not affect matching: "6001" goes to its own case even
                        // though default is written earlier.
                        switch (resultStatus) {
                            case "9000":
                                resultInfo = "支付成功";
                                // PayCodes is given the state as a string, built by appending the
                                // constant to an empty string.
                                PayCodes.setState(PayCodes.STATE_SUCCESS + "");
                                Map<String, String> map = new HashMap<>();
                                // The goods id is whatever was last stored under
                                // SP_CURRENT_PAY_GOODS_ID, or an empty string when nothing was
                                // stored.
                                map.put("goodsID", PrefsUtils.getString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                                map.put("type", "aliPay");
                                // HOUR_OF_DAY is 0 to 23, so a payment at 14:30 sends timeInterval
                                // "14" with the analytics event.
                                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                map.put("timeInterval", hour + "");
                                map.put("channel", AppUtils.getChannel(MGardenApplication.instance));
                                MobclickAgent.onEvent(activity, "kernel_pay_event", map);
                                break;
                            // Any status not listed in the cases lands here; the message comes
                            // from the msg field of the parsed sync response.
                            default:
                                PayCodes.setState(PayCodes.STATE_ERROR + "");
                                resultInfo = aliPaySyncResp.getAlipay_trade_app_pay_response().getMsg();
                                break;
                            // These listed codes are all recorded as STATE_CANCEL and keep the
                            // SDK's memo text as the dialog message.
                            case "8000":
                            case "4000":
                            case "5000":
                            case "6001":
                            case "6002":
                            case "6004":
                                PayCodes.setState(PayCodes.STATE_CANCEL + "");
                                break;
                        }
                        dialog.setOkText("确定");
                        // Only status 9000 notifies PayObservable and attaches the dismiss action;
                        // observers are told before the dialog appears.
                        if (TextUtils.equals("9000", resultStatus)) {
                            PayObservable.getInstance().notifyObservers();
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // payOk runs only when the dialog is closed and only if the
                                    // caller is an H5WebView; other activities get no follow-up.
                                    if (activity instanceof H5WebView) {
                                        ((H5WebView) activity).payOk();
                                    }
                                }
                            });
                        }
                        // Shown for every status, so success, cancel and error each end with one
                        // confirmation dialog.
                        dialog.showMessage(resultInfo, null, R.drawable.bg_recharge01);
                    }
                }.executeOn(AsyncTaskHelper.executor, bean);
            } else {
                // A refused order never reaches the background task; -1 also closes the activity
                // before the toast.
                if (-1 == bean.getResult()) {
                    activity.setResult(-1);
                    activity.finish();
                }
                ToastHelper.showToast("支付失败：" + bean.getDescription());
            }
        } catch (Exception e) {
            ToastHelper.showToast("支付失败：" + e.getMessage());
        }
    }

    /**
     * WeChat flow for a response the caller already fetched: checks the WeChat app, then sends a
     * PayReq built from orderInfo.
     */
    public static void handleWeChatPayResponse(BaseActivity activity, String response) {
        //微信支付
        try {
            PayOrderResponceBean bean = JSON.parseObject(response, PayOrderResponceBean.class);
            if (bean.getResult() == 1) {
                // The IWXAPI is created per call from the app id that AppUtils returns for the
                // application.
                IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, AppUtils.getWxAppId(MGardenApplication.instance));
                // Without WeChat installed, or with an API level below the constant, no request is
                // sent and only a toast is shown.
                if (!msgApi.isWXAppInstalled()) {
                    ToastHelper.showToast("支付失败：未安装微信");
                } else if (msgApi.getWXAppSupportAPI() < 570425345) { // 支付所需的最低微信版本
                    ToastHelper.showToast("支付失败：当前微信版本不支持支付功能");
                } else {
                    com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();
                    // The keys here are WeChat's lowercase names such as "partnerid" and
                    // "package"; each is copied into the matching camelCase field of the request.
                    JSONObject json = (JSONObject) JSON.parse(bean.getOrderInfo());
                    req.appId = json.getString("appid");
                    req.partnerId = json.getString("partnerid");
                    req.prepayId = json.getString("prepayid");
                    req.nonceStr = json.getString("noncestr");
                    req.timeStamp = json.getString("timestamp");
                    req.packageValue = json.getString("package");
                    req.sign = json.getString("sign");
                    // sendReq only hands the request to WeChat; the payment outcome is not
                    // reported back into this method.
                    msgApi.sendReq(req);
                }
            } else {
                if (-1 == bean.getResult()) {
                    activity.setResult(-1);
                    activity.finish();
                }
                ToastHelper.showToast("支付失败：" + bean.getDescription());
            }
        } catch (Exception e) {
            ToastHelper.showToast("支付失败：" + e.getMessage());
        }
    }

    /**
     * Posts the order with the caller's params as given (nothing is added, unlike the Huawei
     * path), then runs the same background Alipay call and result dialog as handleAliPayResponse.
     */
    public static void requestAliPay(final BaseActivity activity, Map<String, String> params) {
        activity.showLoading("支付中···");
        HttpHelper.postAsync("http://orders.example:80/shop_pay/payAction_buyKernel.do", params, new HttpCallback<PayOrderResponceBean>(PayOrderResponceBean.class) {
            @Override
            public void onSuccess(PayOrderResponceBean bean) {
                // Cleared at the start of onSuccess, so the spinner is gone before either the
                // Alipay screen or the failure toast appears.
                activity.hideLoading();
                if (bean.getResult() == 1) {
                    updateCachedGoods(bean.getList());
                    new AsyncTaskHelper<PayOrderResponceBean, Integer, Map<String, String>>() {

                        @Override
                        protected Map<String, String> doInBackground(PayOrderResponceBean... orders) {
                            final String payInfo = orders[0].getOrderInfo();
                            PayTask alipay = new PayTask(activity);
                            Map<String, String> result = alipay.payV2(payInfo, false);
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Map<String, String> result) {
                            Logger.d(result);
                            final ConfirmDialog dialog = new ConfirmDialog(activity);
                            String resultStatus = result.get("resultStatus");
                            String resultInfo = result.get("memo");
                            String resultData = result.get("result");
                            AliPaySyncRespBean aliPaySyncResp = new Gson().fromJson(resultData, AliPaySyncRespBean.class);
                            // Unlike handleAliPayResponse, this switch does not write any PayCodes
                            // state; it only picks the message and logs the success event.
                            switch (resultStatus) {
                                case "9000":
                                    resultInfo = "支付成功";
                                    Map<String, String> map = new HashMap<>();
                                    map.put("goodsID", PrefsUtils.getString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                                    map.put("type", "aliPay");
                                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                    map.put("timeInterval", hour + "");
                                    map.put("channel", AppUtils.getChannel(MGardenApplication.instance));
                                    MobclickAgent.onEvent(activity, "kernel_pay_event", map);
                                    break;
                                default:
                                    // Unlisted statuses show the msg field from the parsed sync
                                    // response; the listed cancel-type codes below keep the memo
                                    // text.
                                    resultInfo = aliPaySyncResp.getAlipay_trade_app_pay_response().getMsg();
                                    break;
                                case "8000":
                                case "4000":
                                case "5000":
                                case "6001":
                                case "6002":
                                case "6004":
                                    break;
                            }
                            dialog.setOkText("确定");
                            // On 9000, observers are notified right away and an EventData is
                            // posted once the dialog is dismissed.
                            if (TextUtils.equals("9000", resultStatus)) {
                                PayObservable.getInstance().notifyObservers();
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Posts a new, empty EventData whenever the dialog is
                                        // closed, for whichever listeners EventPoster delivers to.
                                        EventPoster.post(new EventData());
                                    }
                                });
                            }
                            dialog.showMessage(resultInfo, null, R.drawable.bg_recharge01);
                        }
                    }.executeOn(AsyncTaskHelper.executor, bean);
                } else {
                    if (-1 == bean.getResult()) {
                        activity.setResult(-1);
                        activity.finish();
                    }
                    ToastHelper.showToast("支付失败：" + bean.getDescription());
                }
            }

            @Override
            public void onFailure(IOException e) {
                activity.hideLoading();
                ToastHelper.showToast("支付失败：" + e.getMessage());
            }
        });
    }

    /**
     * Posts the order with the caller's params, updates the cached goods on success, then runs the
     * same WeChat checks and request as handleWeChatPayResponse.
     */
    public static void requestWeChatPay(final BaseActivity activity, Map<String, String> params) {
        //微信支付
        activity.showLoading("支付中···");
        // IO failures go to onFailure below; a server refusal arrives in onSuccess with a result
        // other than 1.
        HttpHelper.postAsync("http://orders.example:80/shop_pay/payAction_buyKernel.do", params, new HttpCallback<PayOrderResponceBean>(PayOrderResponceBean.class) {
            @Override
            public void onSuccess(PayOrderResponceBean bean) {
                activity.hideLoading();
                if (bean.getResult() == 1) {
                    updateCachedGoods(bean.getList());
                    // Created only after the server accepts the order, so a missing WeChat app is
                    // reported after the order already exists on the server.
                    IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, AppUtils.getWxAppId(MGardenApplication.instance));
                    if (!msgApi.isWXAppInstalled()) {
                        ToastHelper.showToast("支付失败：未安装微信");
                    } else if (msgApi.getWXAppSupportAPI() < 570425345) { // 支付所需的最低微信版本
                        ToastHelper.showToast("支付失败：当前微信版本不支持支付功能");
                    } else {
                        com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();
                        // Parse errors here are not caught inside the callback, unlike the Huawei
                        // path's JSONException handling.
                        JSONObject json = (JSONObject) JSON.parse(bean.getOrderInfo());
                        req.appId = json.getString("appid");
                        req.partnerId = json.getString("partnerid");
                        req.prepayId = json.getString("prepayid");
                        req.nonceStr = json.getString("noncestr");
                        req.timeStamp = json.getString("timestamp");
                        req.packageValue = json.getString("package");
                        req.sign = json.getString("sign");
                        msgApi.sendReq(req);
                    }
                } else {
                    if (-1 == bean.getResult()) {
                        activity.setResult(-1);
                        activity.finish();
                    }
                    ToastHelper.showToast("支付失败：" + bean.getDescription());
                }
            }

            @Override
            public void onFailure(IOException e) {
                activity.hideLoading();
                ToastHelper.showToast("支付失败：" + e.getMessage());
            }
        });
    }

    /**
     * Replaces the GameApp's requested-resource list with goodsList, keeping the same list object
     * so holders of that reference see the new contents.
     */
    static void updateCachedGoods(List<String> goodsList) {
        // A null or empty list leaves the cached list unchanged, and nothing happens while Gdx.app
        // is null, as when no libGDX application is running.
        if (goodsList != null && goodsList.size() != 0
                && Gdx.app != null) {
            // Only a GameApp listener holds the resource list; any other listener type is skipped.
            ApplicationListener listener = Gdx.app.getApplicationListener();
            // clear then addAll means duplicates in goodsList are kept and the old entries are all
            // dropped, e.g. old [a, b] with new [c, c] becomes [c, c].
            if (listener != null && listener instanceof GameApp) {
                ((GameApp) listener).getRequestedResources().clear();
                ((GameApp) listener).getRequestedResources().addAll(goodsList);
            }
        }
    }
}
