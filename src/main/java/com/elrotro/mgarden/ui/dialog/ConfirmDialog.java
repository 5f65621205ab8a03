/*
 * Shows a dialog with a message, an image background and an OK button, plus a Cancel button that
 * appears once setCancelText gives it text. showMessage stores the listener, sizes the window,
 * loads the background and shows the dialog. Either button dismisses the dialog and then calls
 * that same listener.
 */
package com.elrotro.mgarden.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.ImageRequest;
import com.elrotro.story.huawei.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;

/**
 * Both buttons share onClick, so the listener tells them apart by the View it receives.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener{
    View.OnClickListener confirmListener;
    SimpleDraweeView background;
    TextView message;
    boolean blockBackKey;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While blockBackKey is set, every key press is reported as consumed before the dialog
        // handles it, so the back key cannot close it.
        return (blockBackKey) || super.onKeyDown(keyCode, event);
    }

    public ConfirmDialog(Context context) {
        super(context, R.style.loadingDialog);
        setContentView(R.layout.dialog_del);
        findViewById(R.id.buttonOk).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
        ((View)findViewById(R.id.buttonCancel)).setVisibility(View.GONE);
        background = (SimpleDraweeView)findViewById(R.id.bg);
        // A tap outside only dismisses; onClick is not reached, so the confirm listener is not
        // called.
        setCanceledOnTouchOutside(true);
        message = (TextView)findViewById(R.id.msg);
    }

    public void setOkText(String text){
        ((Button)findViewById(R.id.buttonOk)).setText(text);
    }

    public void setCancelText(String text){
        ((View)findViewById(R.id.buttonCancel)).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        ((Button)findViewById(R.id.buttonCancel)).setText(text);
    }

    public void showMessage(String text, View.OnClickListener listener, int ph){
        confirmListener = listener;
        message.setText(text);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // The width is 90% of the shorter screen side, so a 1080x1920 screen gives 972 px in
        // either orientation.
        int maxSize = Math.min(dm.widthPixels, dm.heightPixels);
        params.width = (int)(maxSize * 0.9f);
        getWindow().setAttributes(params);
        ImageRequest imageRequest =
                ImageRequestBuilder
                        .newBuilderWithResourceId(ph)
                        .setProgressiveRenderingEnabled(true)
                        .build();

        // Passing the old controller lets Fresco reuse it when the dialog is shown again.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(background.getController())
                .build();

        // The same resource ph is the placeholder and the requested image, so the view shows it at
        // once while the request loads.
        background.getHierarchy().setPlaceholderImage(ph);

        background.setController(controller);

        super.show();
    }

    @Override
    public void onClick(View v) {
        // The dialog is already dismissed when the listener runs.
        dismiss();
        if(confirmListener != null) confirmListener.onClick(v);
    }
}
