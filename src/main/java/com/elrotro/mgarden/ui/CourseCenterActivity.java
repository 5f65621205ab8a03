/*
 * Hosts course pages in the WebView inherited from H5WebView and turns custom URLs the page
 * navigates to into native actions: payment, sharing, opening external links, starting in-app
 * intents, going back, dialing and opening weixin links. The constructor builds the WebViewClient
 * that does this routing and stores it in mH5WebViewClient, and onCreate then installs it on
 * mWebView. Share requests go through showShareDialog, which reports status codes to the page
 * through notifyWebShareSucceed and, on success, queues a ShareSuccessJob through shareSucceed. A
 * tel link is kept in the uri field so the permission result callback can use it later.
 */
package com.elrotro.mgarden.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.GoodsBean;
import com.elrotro.mgarden.new_.pay.PayHelper;
import com.elrotro.mgarden.sync.DataChangeJobManager;
import com.elrotro.mgarden.sync.ShareSuccessJob;
import com.elrotro.mgarden.ui.h5.H5WebView;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.elrotro.mgarden.utils.ToastHelper;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.elrotro.mgarden.widget.ShareDialog;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CourseCenterActivity extends H5WebView {
    static final Pattern BROWSER_URI_SCHEMA = Pattern
            .compile("(?i)((?:http|https|file)://|(?:inline|data|about|chrome|javascript):)(.*)");
    /**
     * Last tel URI routed by shouldOverrideUrlLoading; it stays null until such a link is clicked
     * and is read by onRequestPermissionsResult.
     */
    private Uri uri;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the phone call case: a granted CALL_PHONE places the call directly,
        // while any other outcome falls back to opening the number with ACTION_VIEW.
        switch (requestCode) {
            case 1:
                // Only the first permission and first result are checked, and the length test
                // keeps an empty result array (a cancelled request) out of the grant branch.
                if (grantResults.length > 0 && permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With no stored tel link there is nothing to call, so a grant arriving first
                    // does nothing.
                    if (uri == null) return;
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    // The permission is checked again before startActivity, so ACTION_CALL is only
                    // started while CALL_PHONE is actually held.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        startActivity(intent);
                } else {
                    // Reached on denial or an empty result; if starting the view intent throws,
                    // the user only sees a toast.
                    try {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(mIntent);
                    } catch (Exception e) {
                        ToastHelper.showToast("未打开拨号权限");
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the client built in the constructor; the field is already set because the
        // constructor runs before onCreate.
        mWebView.setWebViewClient(mH5WebViewClient);
    }

    public CourseCenterActivity() {
        mH5WebViewClient = new WebViewClient() {
            // Per-load error flag: onPageStarted clears it, a main-frame error or the
            // chromewebdata page sets it, and onPageFinished hides loadErrorView only while it is
            // still false, so a failed load keeps the error view visible after it finishes.
            boolean pageErrorShown = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageErrorShown = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //这里处理网页加载失败的情况
                if (request.isForMainFrame()) {
                    // Only main-frame failures count; a broken image or script inside an otherwise
                    // loaded page leaves the error view hidden.
                    pageErrorShown = true;
                    loadErrorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //这里处理网页加载失败后没有调用onReceivedError 的情况
                if (url.equalsIgnoreCase("data:text/html,chromewebdata")) {
                    pageErrorShown = true;
                    loadErrorView.setVisibility(View.VISIBLE);
                }
                if (!pageErrorShown) {
                    loadErrorView.setVisibility(View.GONE);
                }
            }

            // Routes by scheme: "intent" is dispatched by host (pay, share, webView, or any other
            // host as an in-app action), "back", "tel" and "weixin" are handled natively, and
            // every handled case returns true so the WebView never loads the custom URL itself. A
            // URL with no scheme makes equalsIgnoreCase throw a NullPointerException in the tel
            // check, which the outer catch turns into a toast and a return of true.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (!TextUtils.isEmpty(url)) {
                        final Uri uri = Uri.parse(url);
                        if (TextUtils.equals(uri.getScheme(), "intent")) {
                            // A missing host makes equals throw here; that exception is handled by
                            // the outer catch.
                            if (uri.getHost().equals("com.elrotro.pay")) {
                                // 去支付
                                try {
                                    final HashMap<String, String> allParameter = new HashMap<>();
                                    // The helper path is on by default; only isDisableHuaweiPay
                                    // equal to "true" in any case turns it off, so
                                    // "?isDisableHuaweiPay=TRUE" disables it while "=1" or no
                                    // parameter keeps it on.
                                    boolean canHuaweiPay = true;

                                    try {
                                        canHuaweiPay = !"true".equalsIgnoreCase(uri.getQueryParameter("isDisableHuaweiPay"));
                                    } catch (Exception e) {
                                        canHuaweiPay = true;
                                    }


                                    // The helper path also needs mHwPayHelper to be non-null;
                                    // otherwise the else branch starts the in-app pay activity
                                    // with a GoodsBean instead.
                                    if (canHuaweiPay && mHwPayHelper != null) {
                                        // kernelId comes from good_id, and the loop below then
                                        // copies every non-empty query parameter, so a query
                                        // parameter literally named kernelId would overwrite it.
                                        // An empty couponId ("couponId=") is stored here as "" and
                                        // left so, because the loop skips empty values.
                                        allParameter.put("kernelId", uri.getQueryParameter("good_id"));
                                        if (uri.getQueryParameter("couponId") != null) {
                                            allParameter.put("couponId", uri.getQueryParameter("couponId"));
                                        }
                                        for (String key : uri.getQueryParameterNames()) {
                                            String temp = uri.getQueryParameter(key);
                                            if (!TextUtils.isEmpty(temp))
                                                allParameter.put(key, temp);
                                        }

                                        // pay_begin is logged as soon as the link is handled,
                                        // before the user confirms anything.
                                        Map<String, String> goodsParams = new HashMap<>();
                                        goodsParams.put("goodsID", allParameter.get("kernelId"));
                                        goodsParams.put("type", "huaweiPay");
                                        goodsParams.put("channel", AppUtils.getChannel(MGardenApplication.instance));
                                        MobclickAgent.onEvent(CourseCenterActivity.this, "pay_begin", goodsParams);


                                        // The failure callback registered here has an empty body,
                                        // so nothing in this class reacts to a failed payment.
                                        mHwPayHelper.setFailureCallback(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });

                                        // Payment does not start here: the work is handed to
                                        // mHwPayHelper as a pending task, and it only runs when
                                        // the helper runs it. allParameter is final so this
                                        // runnable can capture the collected map.
                                        mHwPayHelper.setPendingTask(new Runnable() {
                                            @Override
                                            public void run() {

                                                Map<String, String> goodsParams = new HashMap<>();
                                                goodsParams.put("goodsID", allParameter.get("kernelId"));
                                                goodsParams.put("type", "huaweiPay");
                                                goodsParams.put("channel", AppUtils.getChannel(MGardenApplication.instance));
                                                MobclickAgent.onEvent(CourseCenterActivity.this, "user_click_pay", goodsParams);


                                                PayCodes.setCode(PayCodes.code + "");
                                                // The goods id is saved under
                                                // SP_CURRENT_PAY_GOODS_ID before the pay request,
                                                // and "" is stored when kernelId is missing because
                                                // the value must not be null.
                                                PrefsUtils.putString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", allParameter.get("kernelId") == null ? "" : allParameter.get("kernelId"));
                                                PayHelper.requestHuaweiPay(CourseCenterActivity.this, allParameter, mHwPayHelper);
                                                flag = false;
                                            }
                                        });

                                    } else {
                                        // Builds a GoodsBean from the query and starts the
                                        // activity in this package whose action is the host, for a
                                        // result with request code 2184.
                                        final Intent intent = new Intent();
                                        GoodsBean mGoodsBean = new GoodsBean();
                                        mGoodsBean.setContent(uri.getQueryParameter("content"));
                                        mGoodsBean.setKernel_id(uri.getQueryParameter("good_id"));
                                        if (uri.getQueryParameter("couponId") != null) {
                                            mGoodsBean.setCouponId(uri.getQueryParameter("couponId"));
                                        }
                                        HashMap<String, String> params = new HashMap<>();
                                        for (String key : uri.getQueryParameterNames()) {
                                            String temp = uri.getQueryParameter(key);
                                            if (!TextUtils.isEmpty(temp))
                                                params.put(key, temp);
                                        }
                                        mGoodsBean.setParams(params);
                                        mGoodsBean.setTitle(uri.getQueryParameter("title"));
                                        // price must be a plain integer: "price=19.9" or a missing
                                        // price throws NumberFormatException, the catch below
                                        // shows its message, and no activity is started.
                                        mGoodsBean.setPrice(Integer.parseInt(uri.getQueryParameter("price")));

                                        intent.putExtra("goods", mGoodsBean);
                                        intent.setPackage(CourseCenterActivity.this.getPackageName());
                                        intent.setAction(uri.getHost());
                                        startActivityForResult(intent, 2184);
                                        PayCodes.setCode(PayCodes.code + "");
                                        flag = false;
                                    }
                                } catch (Exception e) {
                                    ToastHelper.showToast("异常：" + e.getMessage());
                                }
                                // Returned whether or not payment started, so the intent URL
                                // itself is never loaded.
                                return true;
                            } else if (uri.getHost().equals("com.elrotro.share")) {
                                // Share links with shareType get an explicit share type and image
                                // array; links without it rely on onPlatformSelected to default
                                // the type to 4.
                                final Set<String> uris = uri.getQueryParameterNames();
                                if (uris.contains("shareType")) {
                                    Platform.ShareParams shareParams = new Platform.ShareParams();
                                    int shareType = Integer.parseInt(uri.getQueryParameter("shareType"));
                                    // Maps the page's numeric codes to Platform share types: 1→4,
                                    // 2→2, 3→1, 4→7, 6→6, 7→8, 8→9, 9→10, 10→11, and any other
                                    // number such as 5 or 11 falls to 4. A non-numeric shareType
                                    // throws in parseInt above and ends in the outer catch.
                                    shareParams.setShareType((3 == shareType) ? 1 :
                                            (1 == shareType) ? 4 :
                                            (2 == shareType) ? 2 :
                                            (3 == shareType) ? 1 :
                                            (3 == shareType) ? 1 :
                                            (4 == shareType) ? 7 :
                                            (6 == shareType) ? 6 :
                                            (7 == shareType) ? 8 :
                                            (8 == shareType) ? 9 :
                                            (9 == shareType) ? 10 :
                                            (10 == shareType) ? 11 : 4);
                                    shareParams.setText(uri.getQueryParameter("content"));
                                    try {
                                        // images is expected to be a JSON array of strings; if it
                                        // is missing or malformed, the exception is ignored and no
                                        // image array is set.
                                        final JSONArray images = JSONObject.parseArray(uri.getQueryParameter("images"));
                                        shareParams.setImageArray(images.toArray(new String[images.size()]));
                                    } catch (Exception e) {
                                    }
                                    shareParams.setImageUrl(uri.getQueryParameter("image"));
                                    shareParams.setTitle(uri.getQueryParameter("title"));
                                    shareParams.setSiteUrl(uri.getQueryParameter("shareUrl"));

                                    // Every non-empty query parameter is carried along so it can
                                    // later be merged into the ShareSuccessJob parameters.
                                    final HashMap<String, String> extraParams = new HashMap<>(uris.size());
                                    for (String key : uris) {
                                        String temp = uri.getQueryParameter(key);
                                        if (!TextUtils.isEmpty(temp))
                                            extraParams.put(key, temp);
                                    }
                                    Logger.i(url);
                                    showShareDialog(uri.getQueryParameter("activityId"), uri.getQueryParameter("orderId"), shareParams, extraParams);
                                } else {
                                    Platform.ShareParams shareParams = new Platform.ShareParams();
                                    shareParams.setText(uri.getQueryParameter("content"));
                                    shareParams.setImageUrl(uri.getQueryParameter("image"));
                                    shareParams.setTitle(uri.getQueryParameter("title"));
                                    shareParams.setSiteUrl(uri.getQueryParameter("shareUrl"));
                                    final HashMap<String, String> extraParams = new HashMap<>(uris.size());

                                    try {
                                        for (String key : uris) {
                                            String temp = uri.getQueryParameter(key);
                                            if (!TextUtils.isEmpty(temp))
                                                extraParams.put(key, temp);
                                        }
                                    } catch (Exception e) {
                                    }
                                    showShareDialog(uri.getQueryParameter("activityId"), uri.getQueryParameter("orderId"), shareParams, extraParams);
                                }
                                return true;
                            } else if (uri.getHost().equalsIgnoreCase("webView")) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(uri.getQueryParameter("url"));
                                    intent.setData(content_url);
                                    startActivity(intent);
                                    return true;
                                } catch (Exception e) {
                                    view.loadUrl(uri.getQueryParameter("url"));
                                    return true;
                                }
                            } else {
                                try {
                                    Intent intent = new Intent();
                                    intent.setPackage(CourseCenterActivity.this.getPackageName());
                                    intent.setAction(uri.getHost());
                                    try {
                                        for (String key : uri.getQueryParameterNames()) {
                                            String temp = uri.getQueryParameter(key);
                                            if (!TextUtils.isEmpty(temp))
                                                intent.putExtra(key, temp);
                                        }
                                    } catch (Exception e) {
                                    }
                                    startActivity(intent);
                                } catch (Exception e) {

                                }
                                return true;
                            }
                        } else if (TextUtils.equals(uri.getScheme(), "back")) {
                            goBack();
                            return true;
                        } else if (uri.getScheme().equalsIgnoreCase("tel")) {
                            CourseCenterActivity.this.uri = uri;
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                CourseCenterActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                ToastHelper.showToast("无法进行拨号");
                            }
                            return true;
                        } else if (uri.getScheme().equalsIgnoreCase("weixin")) {
                            try {
                                // If starting the weixin link throws, a toast is shown and the
                                // link is still consumed.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                CourseCenterActivity.this.startActivity(intent);
                                return true;
                            } catch (Exception e) {
                                ToastHelper.showToast("未安装微信，请先安装微信");
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        MobclickAgent.reportError(MGardenApplication.instance, e);
                    } catch (Exception e1) {
                        e.printStackTrace();
                    }
                    e.printStackTrace();
                    ToastHelper.showToast("异常:" + e.getMessage());
                    try {
                        Uri uri = Uri.parse(url);
                        if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))
                            return super.shouldOverrideUrlLoading(view, url);
                    } catch (Exception e1) {
                    }
                    return true;
                }
                // Empty URLs and schemes not handled above get the default WebViewClient
                // behaviour.
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    /**
     * The share only starts once the user picks a platform in ShareDialog; the page is told the
     * outcome through notifyWebShareSucceed with 0 when a platform is picked, 1 on success, 2 on
     * error and 3 on cancel.
     */
    void showShareDialog(final String activityId, final String orderId, final Platform.ShareParams shareParams, final HashMap<String, String> extraParams) {
        final ShareDialog dialog = new ShareDialog(this);
        dialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onPlatformSelected(final String p) {
                notifyWebShareSucceed(0);
                Platform platform = ShareSDK.getPlatform(p);
                try {
                    // A share type of 0 counts as unset and becomes 4, the same default as an
                    // unknown shareType code; if the read throws, 4 is set as well.
                    if (shareParams.getShareType() == 0) {
                        shareParams.setShareType(4);
                    }
                } catch (Exception e) {
                    shareParams.setShareType(4);
                }
                // The site URL is copied into url so it is sent as the link, and onComplete later
                // reads uid and orderId back from that same URL.
                shareParams.setUrl(shareParams.getSiteUrl());
                PlatformActionListener listener = new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        // ShareSDK callbacks may arrive off the main thread, so toasts and page
                        // notifications are posted with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // uid and orderId for the job come from the site URL's query and
                                // not from extraParams, and that query overrides same-named extra
                                // parameters: extraParams {orderId=1} with site URL
                                // "...?uid=7&orderId=2" gives params orderId=2 and uid 7. An empty
                                // site URL gives Uri.EMPTY, a null uid, and no job.
                                Uri uri = TextUtils.isEmpty(shareParams.getSiteUrl()) ? Uri.EMPTY : Uri.parse(shareParams.getSiteUrl());
                                HashMap<String, String> params = new HashMap<>();
                                if (!(extraParams == null || extraParams.isEmpty())) {
                                    params.putAll(extraParams);
                                }
                                try {
                                    for (String key : uri.getQueryParameterNames()) {
                                        String temp = uri.getQueryParameter(key);
                                        if (!TextUtils.isEmpty(temp))
                                            params.put(key, temp);
                                    }
                                } catch (Exception e) {
                                }
                                Logger.i(uri.toString());
                                notifyWebShareSucceed(1);
                                Logger.i(uri.getQueryParameter("uid") + "  ###  " + uri.getQueryParameter("orderId"));
                                shareSucceed(uri.getQueryParameter("uid"), uri.getQueryParameter("orderId"), params);
                                ToastHelper.showToast("分享成功！");
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int i, final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showToast("分享失敗：" + throwable.getMessage());
                                notifyWebShareSucceed(2);
                            }
                        });
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showToast("取消分享！");
                                notifyWebShareSucceed(3);
                            }
                        });
                    }
                };
                platform.setPlatformActionListener(listener);
                platform.share(shareParams);
            }
        });
        dialog.show();

    }

    /**
     * A ShareSuccessJob is queued in the background only when uid is non-empty; otherwise the
     * success is only shown to the user.
     */
    void shareSucceed(String uid, String orderId, HashMap<String, String> params) {
        if (!TextUtils.isEmpty(uid))
            DataChangeJobManager.getInstance(getApplicationContext())
                    .addJobInBackground(new ShareSuccessJob(uid, orderId, params));
    }

    /**
     * Helper method for starting an activity that is capable of handling browsing
     * to the given {@code url}. If no such activity is found, returns false.
     */
    private static boolean startBrowsingIntent(Context context, String url, boolean isDeeplink) {
        Intent i;
        try {
            // The URL is read as an intent URI, so "intent:" URLs keep their action, package and
            // extras; a parse failure returns false.
            i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (Exception ex) {
            return false;
        }
        // If the URI has a general schema, try to run a browsing intent to find an
        // Android-native app to handle it. Otherwise, let the webview handle it.
        final Matcher matcher = BROWSER_URI_SCHEMA.matcher(url);
        // A plain web-style URL with no dedicated native handler returns false, leaving the
        // WebView to load it.
        if (matcher.matches() && !isSpecializedHandlerAvailable(context, i)) {
            return false;
        }
        // BROWSABLE is added and the component cleared, on both the intent and its selector, so it
        // only resolves to activities that accept browser links and not to a component named in
        // the URL.
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setComponent(null);
        Intent selector = i.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
        }

        // Marks this app as the source so a receiving browser can reuse the tab tied to this
        // package.
        i.putExtra("com.android.browser.application_id", context.getPackageName());

        // When isDeeplink is false, nothing is started and true only reports that the URL is
        // handled natively; when true, a missing handler turns into false.
        if (isDeeplink) {
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return whether there is a native application handling given intent and the
     * intent is not going to default back to the Chrome.
     */
    private static boolean isSpecializedHandlerAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // GET_RESOLVED_FILTER makes each ResolveInfo carry the matched filter, which the loop
        // below needs.
        final int flags = PackageManager.GET_RESOLVED_FILTER;
        List<ResolveInfo> handlers = packageManager.queryIntentActivities(intent, flags);
        if (handlers == null || handlers.size() == 0) {
            return false;
        }
        for (ResolveInfo resolveInfo : handlers) {
            final IntentFilter filter = resolveInfo.filter;
            if (filter == null) {
                continue;
            }
            // A filter with no data authority and no data path matches any URL of its scheme, as a
            // generic browser's does, so it is skipped; the first handler whose filter names a
            // host or path counts as native.
            if (filter.countDataAuthorities() == 0 && filter.countDataPaths() == 0) {
                continue;
            }
            // Found a native application to handle the intent.
            return true;
        }
        return false;
    }
}
