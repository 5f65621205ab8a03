/*
 * Shows a share dialog over a blank screen and reports the result. onCreate reads a HashMap of
 * share parameters from the "shareParamsM" extra; with none it finishes at once, otherwise the
 * chosen platform shares those parameters. On success saveShareRecord queues a ShareSuccessJob,
 * and on the UI thread a toast appears and share/ok is notified on the provider URI; error and
 * cancel notify share/fail. Dismissing the dialog or touching the screen finishes the activity.
 */
package com.elrotro.mgarden;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.elrotro.mgarden.sync.DataChangeJobManager;
import com.elrotro.mgarden.sync.ShareSuccessJob;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.elrotro.mgarden.utils.ToastHelper;
import com.elrotro.mgarden.widget.ShareDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于显示分享窗口的空白Activity
 */
public class WhitespaceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start. After a recreation savedInstanceState is non-null, and
        // neither the dialog nor finish runs, so the activity stays blank.
        if (savedInstanceState == null) {
            final HashMap<String, Object> shareParams = (HashMap<String, Object>) getIntent().getSerializableExtra("shareParamsM");
            if (shareParams != null) {
                // Observers of this URI learn the result from the share/ok or share/fail path; a
                // cancel is reported as fail too.
                final Uri shareUri = Uri.parse("content://com.elrotro.story.huawei.provider");
                ShareDialog dialog = new ShareDialog(this);
                dialog.setListener(new ShareDialog.ShareListener() {
                    @Override
                    public void onPlatformSelected(String platform) {
                        Platform pf = ShareSDK.getPlatform(platform);
                        Platform.ShareParams sp = new Platform.ShareParams(shareParams);
                        // Each callback wraps its UI work in runOnUiThread, so the toast and the
                        // notifyChange run on the main thread whatever thread ShareSDK calls from.
                        pf.setPlatformActionListener(
                                new PlatformActionListener() {
                                    @Override
                                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                        // Values are turned into text with + "", so a null value
                                        // becomes "null". orderId goes through the same conversion
                                        // and gives "null" when it is absent.
                                        HashMap<String, String> sm = new HashMap<>(shareParams.size());
                                        for (Map.Entry<String, Object> entry : shareParams.entrySet()) {
                                            sm.put(entry.getKey(), entry.getValue() + "");
                                        }

                                        String uid = PrefsUtils.getString(getApplicationContext(), "SP_UID_KEY");
                                        saveShareRecord(uid, shareParams.get("orderId")+"", sm);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastHelper.showToast("分享成功！");
                                                MGardenApplication.instance.getContentResolver().notifyChange(shareUri.buildUpon().appendPath("share").appendPath("ok").build(), null);
                                            }

                                        });
                                    }

                                    @Override
                                    public void onError(Platform platform, int i, final Throwable throwable) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastHelper.showToast("分享失败：" + throwable.getMessage());
                                                MGardenApplication.instance.getContentResolver().notifyChange(shareUri.buildUpon().appendPath("share").appendPath("fail").build(), null);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancel(Platform platform, int i) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastHelper.showToast("取消分享！");
                                                MGardenApplication.instance.getContentResolver().notifyChange(shareUri.buildUpon().appendPath("share").appendPath("fail").build(), null);
                                            }
                                        });
                                    }
                                }
                        );
                        pf.share(sp);
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();
            } else {
                finish();
            }
        }
    }

    /**
     * Queues the job only for a non-empty uid, so a share by a user with no stored SP_UID_KEY is
     * not recorded.
     */
    void saveShareRecord(String uid, String orderId, HashMap<String, String> params){
        if (!TextUtils.isEmpty(uid)) {
            DataChangeJobManager.getInstance(getApplicationContext()).addJob(new ShareSuccessJob(uid, orderId, params));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any down touch that reaches this activity finishes it, and the event still goes on to
        // the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
        }
        return super.onTouchEvent(event);
    }
}
