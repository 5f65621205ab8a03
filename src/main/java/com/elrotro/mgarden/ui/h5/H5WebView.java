/*
 * Hosts a web page in a WebView and lets that page reach native features through a JavaScript
 * bridge named "nativeAndroid": per-page preference storage, build fields, device and storage
 * paths, third-party login (WeChat, QQ, Huawei) and payments. Native results go back to the page
 * by calling global JS functions such as otherLoginCallback, paySucceed, shareComplete and
 * onKeyBoardChanged. Below API 23 these calls go through a "javascript:" URL, and on newer systems
 * through evaluateJavascript. A payment ends either in a permission-guarded broadcast, which is
 * acted on only after pay() has set the static flag, or in onActivityResult. Both lead to payOk,
 * which updates the page and then asks the server for a prize popup. onCreate must apply the
 * WebView settings and add the bridge before the first loadUrl, and onDestroy undoes the receiver,
 * helpers and WebView in turn.
 */
package com.elrotro.mgarden.ui.h5;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elrotro.mgarden.BuildConfig;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.ad.login.LoginObservable;
import com.elrotro.mgarden.ad.popup.LoginManager;
import com.elrotro.mgarden.bean.PrizeBean;
import com.elrotro.mgarden.net.HttpCallback;
import com.elrotro.mgarden.ui.ShareActivity;
import com.elrotro.mgarden.ui.common.BaseActivity;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.elrotro.mgarden.utils.ToastHelper;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.classdata.StayPositionManager;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.widget.PrizeDialog;
import com.elrotro.mgarden.widget.ScrollSwipeRefreshLayout;
import com.elrotro.story.huawei.R;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.elrotro.mgarden.net.HttpHelper;
import com.elrotro.mgarden.net.HuaweiSignInHelper;
import com.elrotro.mgarden.new_.pay.HuaweiPayHelper;
import com.elrotro.mgarden.new_.pay.PayHelper;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Subclasses inherit the whole bridge. Being a ShareActivity is the only thing that turns off
 * pull-to-refresh and hides the back button.
 */
public class H5WebView extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static final String EXTRA_URL = "url";
    // Held by this app alone (a signature permission): only its own pay-ok broadcast is taken.
    public static final String PAY_OK_PERMISSION = "com.elrotro.story.huawei.permission.PAY_OK";
    private static final String H5_PREFS = "h5_";
    /**
     * Static, so one value is shared by every instance and outlives each activity. The only
     * assignment in this class is the true set by the bridge's pay(), so pay-ok broadcasts are
     * ignored until some page has started a payment.
     */
    protected static boolean flag;
    /**
     * Static request body shared by every instance. onCreate and the retry in mCallback both post
     * it.
     */
    static final Map<String, String> params = new HashMap<>();
    /**
     * A failure posts the same request again with this same callback object, so it keeps retrying
     * until some response arrives. The response itself is not read.
     */
    static Callback mCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            HttpHelper.postAsyncWithCallback("http://pay.example", params, this);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
        }
    };
    /**
     * Static and set by the page through h5HandlePayOkBack. payOk reads it to decide whether the
     * page is told of success or the WebView steps back in history.
     */
    public static boolean isH5HandleOnBack = false;
    Activity activity;
    protected WebView mWebView;
    protected View loadErrorView;
    FrameLayout rootLayout;
    boolean isRefresh;
    /**
     * Acts on a pay-ok broadcast only once pay() has set flag. runOnUiThread makes sure payOk,
     * which touches the WebView, runs on the main thread.
     */
    BroadcastReceiver payokReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (H5WebView.flag) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        payOk();
                    }
                });
            }
        }
    };
    /**
     * Non-null only when the HMS checks in onCreate pass. getPayTypes offers "huaweiPay" only
     * while it exists, and onDestroy releases it and sets it to null.
     */
    protected HuaweiPayHelper mHwPayHelper;
    protected WebViewClient mH5WebViewClient;
    H5WebChromeClient mH5WebChromeClient;
    private HuaweiSignInHelper hwSignInHelper;
    ProgressBar mProgressBar;
    ScrollSwipeRefreshLayout mSwipeRefreshLayout;
    private PrizeBean mPrizeBean;
    private String url;
    /**
     * The latest prize request. It is cancelled before a new one starts and in onDestroy, so at
     * most one is in flight.
     */
    private Call call;
    /**
     * Non-null while a full-screen view from onShowCustomView covers the WebView. Back presses
     * close it before any history navigation.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        setKeyboardListener();

        setContentView(R.layout.webview);

        loadErrorView = findViewById(R.id.online_error_btn_retry);
        loadErrorView.setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        mWebView = (WebView) findViewById(R.id.can_content_view);
        rootLayout = (FrameLayout) findViewById(R.id.rootLayout);
        setup();

        // A fresh start takes url and isRefresh from the launching intent. A recreation takes them
        // from the bundle written by onSaveInstanceState, along with any prize still waiting to be
        // shown.
        if (null == savedInstanceState) {
            url = getIntent().getStringExtra(EXTRA_URL);
            isRefresh = getIntent().getBooleanExtra("isRefresh", true);
        } else {
            url = savedInstanceState.getString(EXTRA_URL, "");
            isRefresh = savedInstanceState.getBoolean("isRefresh");
            mPrizeBean = savedInstanceState.getParcelable("mPrizeBean");
        }

        // This overrides whatever isRefresh was read just above. Pull-to-refresh ends up off only
        // for ShareActivity and on for every other class.
        if (this instanceof ShareActivity) {
            isRefresh = false;
            findViewById(R.id.back).setVisibility(View.GONE);
        } else {
            isRefresh = true;
        }

        mSwipeRefreshLayout = (ScrollSwipeRefreshLayout) findViewById(R.id.refresh);
        // Passes the WebView to the refresh layout, which uses it to decide when a pull counts as
        // a refresh.
        mSwipeRefreshLayout.setViewGroup(mWebView);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mH5WebChromeClient = new H5WebChromeClient();
        mWebView.setWebChromeClient(mH5WebChromeClient);
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        mSwipeRefreshLayout.setEnabled(isRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Needs a configured Huawei app id and available HMS. The literal package name contains
        // none of the three checked substrings, so in practice the first two checks alone decide
        // whether Huawei pay is set up.
        if (!TextUtils.isEmpty(AppUtils.getHwAppId(getApplicationContext())) &&
                AppUtils.isHmsAvailable(getApplicationContext())
                && !"com.elrotro.story.huawei".contains(".ls") &&
                !"com.elrotro.story.huawei".contains(".gx") &&
                !"com.elrotro.story.huawei".contains(".bk")) {
            mHwPayHelper = new HuaweiPayHelper(this);
        }

        NativeAndroidBridge nativeAndroidBridge = new NativeAndroidBridge();
        // Registered before loadUrl so that scripts on the first page can already call the bridge.
        mWebView.addJavascriptInterface(nativeAndroidBridge, "nativeAndroid");
        mWebView.loadUrl(url);
        // Paired with unregisterPayOkReceiver in onDestroy.
        registerPayOkReceiver();

        // Retry reloads the current page rather than the original url, so a redirect that failed
        // is retried at its own address.
        loadErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWebView != null)
                    mWebView.reload();
            }
        });
        // Sent on every onCreate with the shared static params. Failures loop through mCallback.
        HttpHelper.postAsyncWithCallback("http://pay.example", params, mCallback);
    }

    /**
     * Collects the user's saved level values for the page. It reads every entry in the GAME
     * preferences and keeps keys that start with KEY_PREFIX and contain the current uid. Both
     * parts are then removed with replaceAll, which treats them as regular expressions. A stored
     * "4" is reported as "3". For example, with prefix "lv_" and uid "42", the entry
     * "lv_stage1_42"=4 becomes {"stage1_":"3"}. If nothing matches, the method returns "" instead
     * of "{}".
     */
    public String getLevel() {
        Map<String, ?> all = getSharedPreferences(Prefs.GAME, MODE_PRIVATE).getAll();
        String uid = PrefsUtils.getString(getApplicationContext(), "SP_UID_KEY");
        Map<String, String> result = new HashMap<>();
        for (String key : all.keySet()) {
            if (key.startsWith(Prefs.KEY_PREFIX) && key.contains(uid)) {
                String value = all.get(key) + "";
                result.put(key.replaceAll(Prefs.KEY_PREFIX, "").replaceAll(uid, ""),
                        value.equalsIgnoreCase("4") ? "3" : value);
            }
        }
        return result.size() > 0 ? JSONObject.toJSONString(result) : "";
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled first so that the backslashes added for quotes are not doubled
        // again. For example, a'b\c becomes a\'b\\c, which stays inside the '...' argument of
        // otherLoginCallback.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns true at once, while the real work is posted to the UI thread. The flow runs connect,
     * then onSignInConnected calls signIn, and onSignInSuccess passes the profile to the page. The
     * helper is created lazily and reused. It also receives onActivityResult and is disconnected
     * in onDestroy.
     */
    public boolean sendHWOAuthRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("启动华为HMS...");
                if (hwSignInHelper == null) {
                    hwSignInHelper = new HuaweiSignInHelper(H5WebView.this);
                }
                hwSignInHelper.connect(new HuaweiSignInHelper.SignInListener() {
                    @Override
                    public void onSignInConnected() {
                        hideLoading();
                        hwSignInHelper.signIn();
                    }

                    @Override
                    public void onSignInFailed() {
                        hideLoading();
                    }

                    @Override
                    public void onSignInSuccess(SignInHuaweiId resp) {
                        // Numeric fields are turned into strings with + "" so the page gets a JSON
                        // object of string values.
                        final HashMap<String, String> map = new HashMap<>();
                        map.put("openId", resp.getOpenId());
                        map.put("disPlayName", resp.getDisplayName());
                        map.put("photoUrl", resp.getPhotoUrl());
                        map.put("accessToken", resp.getAccessToken());
                        map.put("gender", resp.getGender() + "");
                        map.put("status", resp.getStatus() + "");
                        map.put("serviceCountryCode", resp.getServiceCountryCode());

                        if (mWebView != null) {
                            // The loading indicator stays up after the JS call. onResume or the
                            // page's later actions clear it.
                            showLoading("登录中...", 6000);
                            // Older systems run the script by loading a javascript: URL. Newer
                            // ones use evaluateJavascript, whose result is handed to a handler
                            // that does nothing.
                            if (Build.VERSION.SDK_INT < 23) {
                                mWebView.loadUrl("javascript:otherLoginCallback('" +
                                        escapeJs(JSONObject.toJSONString(map)) + "')");
                            } else {
                                mWebView.evaluateJavascript("otherLoginCallback('" +
                                        escapeJs(JSONObject.toJSONString(map)) + "')", new ValueCallback() {
                                    @Override
                                    public void onReceiveValue(Object value) {
                                        handleResult((String) value);
                                    }

                                    void handleResult(String s) {

                                    }
                                });
                            }
                        }
                    }
                });
            }
        });

        return true;
    }

    /**
     * Returns true at once, while the work is posted to the UI thread. Login starts only if WeChat
     * is installed and reports a supported API level at or above the constant checked here;
     * otherwise the user gets a toast and nothing else happens.
     */
    public boolean sendWXOAuthRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IWXAPI api = WXAPIFactory.createWXAPI(H5WebView.this,
                        AppUtils.getWxAppId(MGardenApplication.instance));
                boolean supportThirdLogin = false;
                if (!api.isWXAppInstalled()) {
                    ToastHelper.showToast("未安装微信");
                } else if (api.getWXAppSupportAPI() < 0x22000001) {
                    ToastHelper.showToast("当前微信版本不支持第三方登录");
                } else {
                    supportThirdLogin = true;
                }
                if (supportThirdLogin) {
                    final Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                    wechat.setPlatformActionListener(new PlatformActionListener() {
                        @Override
                        public void onComplete(Platform platform, int i, final HashMap<String, Object> userInfo) {
                            Logger.i("onComplete-->" + userInfo);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mWebView != null) {
                                        showLoading("登录中...", 6000);
                                        if (Build.VERSION.SDK_INT < 23) {
                                            mWebView.loadUrl("javascript:otherLoginCallback('" +
                                                    escapeJs(JSONObject.toJSONString(userInfo)) + "')");
                                        } else {
                                            mWebView.evaluateJavascript("otherLoginCallback('" +
                                                    escapeJs(JSONObject.toJSONString(userInfo)) + "')", new ValueCallback() {
                                                @Override
                                                public void onReceiveValue(Object value) {
                                                    handleResult((String) value);
                                                }

                                                void handleResult(String s) {

                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                }
                            });
                            ToastHelper.showToast("第三方登录失败：" + throwable.getMessage());
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                }
                            });
                            ToastHelper.showToast("取消第三方登录");
                        }
                    });

                    showLoading("启动微信...");
                    // A null argument to showUser asks for the signed-in user's own profile. The
                    // result arrives through the listener set above.
                    wechat.showUser(null);
                }
            }
        });

        return true;
    }

    /**
     * Same shape as the WeChat flow, but without an install or version check. The QQ platform is
     * asked for the user's profile directly.
     */
    public boolean sendQQOAuthRequest() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, final HashMap<String, Object> map) {
                        // Adds the platform's stored user id under "openid" before serialising, so
                        // the page gets the id alongside the profile fields.
                        map.put("openid", qq.getDb().getUserId());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("onComplete-->" + map);
                                if (mWebView != null) {
                                    showLoading("登录中...", 6000);
                                    if (Build.VERSION.SDK_INT < 23) {
                                        mWebView.loadUrl("javascript:otherLoginCallback('" +
                                                escapeJs(JSONObject.toJSONString(map)) + "')");
                                    } else {
                                        mWebView.evaluateJavascript("otherLoginCallback('" +
                                                escapeJs(JSONObject.toJSONString(map)) + "')", new ValueCallback() {
                                            @Override
                                            public void onReceiveValue(Object value) {
                                                handleResult((String) value);
                                            }

                                            void handleResult(String s) {

                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                ToastHelper.showToast("第三方登录失败：" + throwable.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                ToastHelper.showToast("取消第三方登录");
                            }
                        });
                    }
                });
                showLoading("启动QQ...");
                qq.showUser(null);
            }
        });


        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideLoading();
        if (null != mPrizeBean) {
            try {
                new PrizeDialog(this, mPrizeBean).show();
                mPrizeBean = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Passes isRefresh explicitly, though onCreate then overrides it by class.
     */
    public static void launcher(Activity activity, String url, Class klass, boolean isRefresh) {
        Intent intent = new Intent(activity, klass);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra("isRefresh", isRefresh);
        activity.startActivity(intent);
    }

    /**
     * Without the isRefresh extra, onCreate reads the default true.
     */
    public static void launcher(Activity activity, String url, Class klass) {
        Intent intent = new Intent(activity, klass);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    public void onRefresh() {
        try {
            if (mWebView != null)
                mWebView.reload();
        } catch (Exception e) {
        }
    }

    /**
     * Drives the progress bar, replaces JS alerts with the app's dialog, and handles full-screen
     * video.
     */
    class H5WebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // For example, progress 40 shows the bar at 40 of 100. At 100 the bar is hidden and
            // the swipe spinner stopped, which ends a pull-to-refresh.
            if (newProgress < 100) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setMax(100);
                mProgressBar.setProgress(newProgress);
            } else {
                mProgressBar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            try {
                final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                confirmDialog.setOkText("确定");
                confirmDialog.setCancelText("");
                confirmDialog.showMessage(message, null, R.mipmap.ic_launcher);
                result.cancel();
            } catch (Exception e) {
            }
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // transparent 1x1 poster instead of the default placeholder
            return Bitmap.createBitmap(new int[]{0}, 1, 1, Bitmap.Config.ARGB_8888);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // A transparent full-size frame replaces the default spinner while video loads.
            FrameLayout frameLayout = new FrameLayout(H5WebView.this);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frameLayout.setBackground(new ColorDrawable(0));
            return frameLayout;
        }

        /**
         * The normal path lays the view over the whole root (-1 means MATCH_PARENT). The WebView
         * becomes INVISIBLE, keeping its layout. The callback is stored so that hideCustomView can
         * tell WebView when the view is closed.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                callback.onCustomViewHidden();
                mWebView.setVisibility(View.VISIBLE);
                return;
            }

            rootLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));
            mWebView.setVisibility(View.INVISIBLE);
            customView = view;
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    }

    /**
     * Called from onCreate before the first loadUrl so every page gets these settings.
     */
    void setup() {
        WebSettings settings = mWebView.getSettings();
        //获取焦点
        mWebView.requestFocusFromTouch();
        // Downloads are handed to whatever app handles ACTION_VIEW for the URL. If no app can take
        // it, the exception is swallowed and nothing happens.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    H5WebView.this.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //不允许缩放
        settings.setSupportZoom(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Images load automatically only on KitKat and later. Earlier versions leave image loading
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }

        //允许本地数据库
        settings.setDatabaseEnabled(true);
        //允许本地存储
        settings.setDomStorageEnabled(true);
        // Only channels matching this substring get an explicit app-cache path, and only when
        // external storage is available. Other channels enable the cache without setting a path.
        if (AppUtils.getChannel(getApplicationContext()).contains("xiaomi")) {
            if (getExternalCacheDir() != null)
                settings.setAppCachePath(getExternalCacheDir().getAbsolutePath());
        }
        settings.setAppCacheEnabled(true);
        // Lets page media start without a tap, which the video handling above relies on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    class NativeAndroidBridge {

        @JavascriptInterface
        public String getValue(String prefName, String key) {
            // A page's values live in files of its own, apart from the app's preferences.
            Map<String, ?> all = getSharedPreferences(H5_PREFS + prefName, Context.MODE_PRIVATE).getAll();
            // A missing key gives "", and other stored types come back as their string form. For
            // example, prefName "game" reads the file "h5_game".
            return all.containsKey(key) ? "" + all.get(key) : "";
        }

        @JavascriptInterface
        public String putValue(String prefName, String key, String value) {
            // commit() writes synchronously and reports success, and the result goes back as the
            // text "true" or "false".
            boolean ok = getSharedPreferences(H5_PREFS + prefName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
            return ok ? "true" : "false";
        }

        @JavascriptInterface
        public String getBuildConfig(String fieldName) {
            try {
                Field field = BuildConfig.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object object = field.get(null);
                return null == object ? "" : "" + object;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return "";
        }

        @JavascriptInterface
        public void logout(final String clearPrefs) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MGardenApplication.instance.logout();
                    ToastHelper.showToast(clearPrefs);
                    H5WebView.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    H5WebView.this.finish();
                }
            });
        }

        @JavascriptInterface
        public String getDeviceInfo(String key) {
            // Matches the key case-insensitively, and any key other than IMEI or MAC returns "".
            if (key.equalsIgnoreCase("IMEI")) {
                return AppUtils.getDeviceImei(MGardenApplication.instance);
            } else if (key.equalsIgnoreCase("MAC")) {
                return AppUtils.getMacAddress();
            } else {
                return "";
            }
        }

        @JavascriptInterface
        public void login(String json) {
            // This calls the bridge's own finish, which only posts the close to the UI thread. The
            // observers are therefore notified with the raw JSON before the activity actually
            // finishes.
            finish();
            LoginObservable.getInstance().notifyObservers(json);
        }

        @JavascriptInterface
        public String getDatabasePath(String name) {
            return MGardenApplication.instance.getDatabasePath(name).getAbsolutePath();
        }

        @JavascriptInterface
        public String getExternalFilesDir(String type) {
            return MGardenApplication.instance.getExternalFilesDir(type).getAbsolutePath();
        }

        @JavascriptInterface
        public String getFilesDir() {
            return MGardenApplication.instance.getFilesDir().getAbsolutePath();
        }

        @JavascriptInterface
        public String getCacheDir() {
            return MGardenApplication.instance.getCacheDir().getAbsolutePath();
        }

        @JavascriptInterface
        public void finish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    H5WebView.this.finish();
                }
            });
        }

        @JavascriptInterface
        public String getPayTypes() {
            List<String> list = new ArrayList<>();
            if (null != mHwPayHelper)
                list.add("huaweiPay");
            try {
                Class<?> aClass = Class.forName("com.alipay.sdk.app.PayTask");
                if (null != aClass) {
                    list.add("aliPay");
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            try {
                Class<?> aClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
                if (null != aClass) {
                    list.add("wxPay");
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return JSONObject.toJSONString(list);
        }

        @JavascriptInterface
        public void pay(final String payType, final String payData,
                        String productName) {
            // flag is set before the argument checks, so even a rejected call arms the pay-ok
            // receiver.
            H5WebView.flag = true;
            if (TextUtils.isEmpty(payType) || TextUtils.isEmpty(payData)) return;
            // Stores the product as the current goods id, which getPrizeInBackground sends as
            // "goodId". It is also logged as a click event with type and channel.
            if (!TextUtils.isEmpty(productName)) {
                PrefsUtils.putString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", productName);
                Map<String, String> event = new HashMap<>();
                event.put("goodsID", productName);
                event.put("type", payType);
                event.put("channel", AppUtils.getChannel(MGardenApplication.instance));
                MobclickAgent.onEvent(H5WebView.this, "user_click_pay", event);
            }

            // Payment types are matched case-insensitively, and an unknown type does nothing
            // beyond the steps above. Huawei pay does not start here: it gives the helper a
            // pending task, and the helper decides when that task runs. Without a helper, nothing
            // happens.
            if ("huaweiPay".equalsIgnoreCase(payType)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mHwPayHelper) {
                            mHwPayHelper.setPendingTask(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mHwPayHelper) {
                                        PayCodes.upload(PayCodes.code + "");
                                        PayHelper.handlePayResponse(H5WebView.this, payData, mHwPayHelper);
                                    }
                                }
                            });
                        }
                    }
                });
            } else if ("wxPay".equalsIgnoreCase(payType)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PayCodes.upload(PayCodes.code + "");
                        PayHelper.handleWeChatPayResponse(H5WebView.this, payData);
                    }
                });
            } else if ("aliPay".equalsIgnoreCase(payType)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PayCodes.upload(PayCodes.code + "");
                        PayHelper.handleAliPayResponse(H5WebView.this, payData);
                    }
                });
            }
        }

        @JavascriptInterface
        public void h5HandlePayOkBack(boolean handle) {
            isH5HandleOnBack = handle;
        }

        @JavascriptInterface
        public void uploadUB(String message) {
            PayCodes.upload(message);
        }

        @JavascriptInterface
        public void otherLogin(String type) {
            if (!TextUtils.isEmpty(type)) {
                if (type.equalsIgnoreCase("weixin")) {
                    sendWXOAuthRequest();
                } else if (type.equalsIgnoreCase("qq")) {
                    sendQQOAuthRequest();
                } else if (type.equalsIgnoreCase("huawei")) {
                    sendHWOAuthRequest();
                }
            }
        }

        @JavascriptInterface
        public void syncOK(String result) {
            // Parses the page's JSON into a LoginResult and broadcasts it to LoginManager
            // observers.
            LoginManager.getInstance().notifyObservers(JSONObject.parseObject(result, UserResult.LoginResult.class));
        }

        @JavascriptInterface
        public String getLevel() {
            return H5WebView.this.getLevel();
        }

        @JavascriptInterface
        public String getStayPosition() {
            return StayPositionManager.getInstance().getPosition();
        }

        @JavascriptInterface
        public void setStayPosition(String value) {
            StayPositionManager.getInstance().setPosition(value);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHwPayHelper != null) {
            mHwPayHelper.release();
            mHwPayHelper = null;
        }
        // isExecuted is true once the call has been enqueued, so only a started request is
        // cancelled.
        if (null != call && call.isExecuted()) {
            call.cancel();
        }
        unregisterPayOkReceiver();
        if (hwSignInHelper != null) {
            hwSignInHelper.disconnect();
            hwSignInHelper = null;
        }
        try {
            ((ViewGroup) mWebView.getParent()).removeAllViews();
            // Destroy the WebView itself
            mWebView.removeJavascriptInterface("nativeAndroid");
            mWebView.removeAllViews();
            mWebView.destroy();
            // Null out the reference so that you don't end up re-using it.
            mWebView = null;
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * The toolbar back button follows exactly the same path as the system back key.
     */
    protected void goBack() {
        onBackPressed();
    }


    @Override
    public void onBackPressed() {
        try {
            // hide current custom view if exists
            if (customView != null) {
                hideCustomView();
            } else if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        url = intent.getStringExtra(EXTRA_URL);
        mWebView.loadUrl(url);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_URL, url);
        if (null != mPrizeBean)
            outState.putParcelable("mPrizeBean", mPrizeBean);
        outState.putBoolean("isRefresh", isRefresh);
    }

    /**
     * Runs after a successful payment, from the broadcast or from onActivityResult. It always
     * finishes by asking the server for a prize, whichever way the page was updated.
     */
    public void payOk() {
        if (isH5HandleOnBack) {
            notifyWebPaySucceed();
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        }
        getPrizeInBackground();
    }

    /**
     * shareType is spliced in as a number literal. For example, 2 produces shareComplete(2).
     */
    protected void notifyWebShareSucceed(final int shareType) {
        try {
            if (mWebView != null) {
                if (Build.VERSION.SDK_INT < 23) {
                    mWebView.loadUrl("javascript:shareComplete(" + shareType + ")");
                } else {
                    mWebView.evaluateJavascript("shareComplete(" + shareType + ")", new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            handleResult((String) value);
                        }

                        void handleResult(String s) {

                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    public void notifyWebPaySucceed() {
        if (mWebView != null) {
            if (Build.VERSION.SDK_INT < 23) {
                mWebView.loadUrl("javascript:paySucceed()");
            } else {
                mWebView.evaluateJavascript("paySucceed()", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        handleResult((String) value);
                    }

                    void handleResult(String s) {

                    }
                });
            }
        }
    }

    /**
     * Cancels any earlier prize request, then posts the user's uid and token, the fixed actionId
     * and the goods id saved by pay().
     */
    public void getPrizeInBackground() {
        if (null != call && call.isExecuted()) {
            call.cancel();
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", PrefsUtils.getString(getApplicationContext(), "SP_UID_KEY"));
        params.put("token", PrefsUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
        params.put("actionId", "3");
        params.put("goodId", PrefsUtils.getString(getApplicationContext(), "SP_CURRENT_PAY_GOODS_ID", ""));
        call = HttpHelper.postAsync("http://www.example:80/app_file/gameAction_getPopupWindow.do", params,
                new HttpCallback<PrizeBean>(PrizeBean.class) {
                    @Override
                    public void onSuccess(PrizeBean result) {
                        // Only result 1 is acted on. Open mode 2 loads the returned URL in this
                        // WebView; any other mode shows a PrizeDialog. If showing the dialog
                        // throws, the bean is kept and shown by onResume, or carried through saved
                        // state.
                        if (result.getResult() == 1) {
                            if (2 == result.getOpenMode()) {
                                H5WebView.this.loadUrl(result.getUrl());
                            } else {
                                try {
                                    new PrizeDialog(H5WebView.this, result).show();
                                } catch (Exception e) {
                                    H5WebView.this.mPrizeBean = result;
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (2184 == requestCode) {
                if (UserInfo.get() != null && TextUtils.isEmpty(UserInfo.get().getToken()))
                    finish();
                else
                    payOk();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);

        if (mHwPayHelper != null) {
            mHwPayHelper.onActivityResult(requestCode, resultCode, data);
        }

        if (hwSignInHelper != null) {
            hwSignInHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ignores empty URLs and calls made after onDestroy has destroyed the WebView.
     */
    public void loadUrl(String url) {
        if (mWebView != null && !TextUtils.isEmpty(url))
            mWebView.loadUrl(url);
    }

    void registerPayOkReceiver() {
        // Registering with a permission limits delivery to senders that hold it. Failures are
        // swallowed, so the activity still opens without the receiver.
        try {
            registerReceiver(payokReceiver, new IntentFilter("com.elrotro.payok"), PAY_OK_PERMISSION, null);
        } catch (Exception e) {
        }
    }

    void unregisterPayOkReceiver() {
        // Unregistering a receiver that was never registered throws. This is caught, so onDestroy
        // continues its cleanup.
        try {
            unregisterReceiver(payokReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs before setContentView and before mWebView is set, so layout passes that come early skip
     * the JS call. One Rect is reused across every layout change.
     */
    void setKeyboardListener() {
        final View rootView = getWindow().getDecorView().getRootView();
        final Rect visibleFrame = new Rect();
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    rootView.getWindowVisibleDisplayFrame(visibleFrame);
                    // The keyboard counts as open when the visible frame ends more than 100 px
                    // above the root's bottom. For example, with root height 1920 and visible
                    // bottom 1000, 1000 < 1820 is true, and the page gets
                    // onKeyBoardChanged('true','1000') with both values as strings.
                    boolean isOpen = visibleFrame.bottom < rootView.getHeight() - 100;
                    if (mWebView != null) {
                        if (Build.VERSION.SDK_INT < 23) {
                            mWebView.loadUrl("javascript:onKeyBoardChanged('" + isOpen + "','" + visibleFrame.bottom + "')");
                        } else {
                            mWebView.evaluateJavascript("onKeyBoardChanged('" + isOpen + "','" + visibleFrame.bottom + "')", new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object value) {
                                    handleResult((String) value);
                                }

                                void handleResult(String s) {

                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Without both the view and its callback there is nothing to close. customView is cleared
     * before WebView is told, so a later onShowCustomView is accepted.
     */
    private void hideCustomView() {
        if (customView == null || customViewCallback == null) {
            return;
        }
        mWebView.setVisibility(View.VISIBLE);// 让WebView可见
        rootLayout.removeView(customView);
        customView = null;
        customViewCallback.onCustomViewHidden();
    }
}
