/*
 * Offers two share targets, WeChat chat and WeChat Moments, and reports the chosen ShareSDK
 * platform name to a listener. The caller sets the listener and calls show(), which widens the
 * window to 90% of the screen's shorter side, for example 972 pixels on a 1080x1920 screen.
 */
package com.elrotro.mgarden.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.elrotro.story.huawei.R;

public class ShareDialog extends Dialog implements View.OnClickListener {
    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Optional, and may be set or replaced at any time before a button is tapped; with a null
     * listener a tap only closes the dialog.
     */
    ShareListener listener;

    public ShareDialog(Context context) {
        super(context, R.style.loadingDialog);
        setContentView(R.layout.dialog_share);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.wechatmoments).setOnClickListener(this);
    }

    @Override
    public void show() {
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        int shortSide = Math.min(getContext().getResources().getDisplayMetrics().widthPixels,
                getContext().getResources().getDisplayMetrics().heightPixels);

        params.width = (int) (shortSide * 0.9f);
        getWindow().setAttributes(params);

        super.show();
    }

    @Override
    public void onClick(View v) {
        // Dismissing before the switch closes the dialog for every tapped view, even when no
        // listener is set.
        dismiss();
        switch (v.getId()) {
            case R.id.wechat:
                if (listener != null) {
                    listener.onPlatformSelected(Wechat.NAME);
                }
                break;
            case R.id.wechatmoments:
                if (listener != null) {
                    listener.onPlatformSelected(WechatMoments.NAME);
                }
                break;
        }
    }

    /**
     * Receives the name constant of the chosen platform, either Wechat.NAME or WechatMoments.NAME.
     */
    public interface ShareListener {
        void onPlatformSelected(String platformName);
    }
}
