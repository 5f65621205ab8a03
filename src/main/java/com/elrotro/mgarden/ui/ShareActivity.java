/*
 * Turns two custom URL schemes in a web page into native actions and loads every other link in the
 * same WebView. The WebViewClient is built in the constructor and attached to the parent's
 * mWebView in onCreate, after super.onCreate. An intent-scheme link with host com.elrotro.pay
 * opens a share dialog filled from the link's query parameters. A back-scheme link calls goBack.
 */
package com.elrotro.mgarden.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.elrotro.mgarden.ui.h5.H5WebView;
import com.elrotro.mgarden.utils.ToastHelper;
import com.elrotro.mgarden.widget.ShareDialog;

import java.util.HashMap;
import android.webkit.WebViewClient;

public class ShareActivity extends H5WebView {

    public ShareActivity() {
        // Assigned in the constructor so the client already exists when onCreate hands it to
        // mWebView.
        mH5WebViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (!TextUtils.isEmpty(url)) {
                        final Uri uri = Uri.parse(url);
                        // Only the share host is handled here; any other intent host returns false
                        // and is left to the WebView's default handling.
                        if (TextUtils.equals(uri.getScheme(), "intent")) {
                            final String host = uri.getHost();
                            if (!TextUtils.isEmpty(host) && host.equals("com.elrotro.pay")) {
                                // Query parameters content, image, shareUrl and title become the
                                // share text, image URL, site URL and title; a missing parameter
                                // yields null.
                                final Platform.ShareParams shareParams = new Platform.ShareParams();
                                shareParams.setText(uri.getQueryParameter("content"));
                                shareParams.setImageUrl(uri.getQueryParameter("image"));
                                shareParams.setSiteUrl(uri.getQueryParameter("shareUrl"));
                                shareParams.setTitle(uri.getQueryParameter("title"));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showShareDialog(uri.getQueryParameter("activityId"), uri.getQueryParameter("orderId"), shareParams);
                                    }
                                });
                                return true;
                            }
                            return false;
                        } else if (TextUtils.equals(uri.getScheme(), "back")) {
                            goBack();
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
                // Reached for an empty URL, for ordinary schemes, and when parsing or handling
                // throws; loading the URL here and returning true keeps navigation inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView.setWebViewClient(mH5WebViewClient);
    }

    /**
     * The dialog reports the chosen platform name, and ShareSDK resolves that name to a platform.
     * A toast reports success, failure with the error message, or cancellation.
     */
    void showShareDialog(String activityId, String orderId, final Platform.ShareParams shareParams) {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onPlatformSelected(String name) {
                Platform platform = ShareSDK.getPlatform(name);
                platform.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                        ToastHelper.showToast(platform.getName() + "分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        ToastHelper.showToast(platform.getName() + "分享失敗！" + throwable.getMessage());
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        ToastHelper.showToast(platform.getName() + "分享取消！");
                    }
                });
                platform.share(shareParams);
            }
        });
        shareDialog.show();
    }
}
