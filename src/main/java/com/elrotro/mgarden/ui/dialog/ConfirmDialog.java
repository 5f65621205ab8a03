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
import com.facebook.imagepipeline.goto_.for__2;
import com.facebook.imagepipeline.goto_.if__2;
import com.elrotro.story.huawei.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener{
    View.OnClickListener confirmListener;
    SimpleDraweeView background;
    TextView message;
    boolean blockBackKey;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (blockBackKey) || super.onKeyDown(keyCode, event);
    }

    public ConfirmDialog(Context context) {
        super(context, R.style.loadingDialog);
        setContentView(R.layout.dialog_del);
        findViewById(R.id.buttonOk).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
        ((View)findViewById(R.id.buttonCancel)).setVisibility(View.GONE);
        background = (SimpleDraweeView)findViewById(R.id.bg);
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
        int maxSize = Math.min(dm.widthPixels, dm.heightPixels);
        params.width = (int)(maxSize * 0.9f);
        getWindow().setAttributes(params);
        if__2 imageRequest =
                for__2
                        .do__6(ph)
                        .do__13(true)
                        .do__17();

        com.facebook.drawee.if_.do__2 controller = com.facebook.drawee.backends.pipeline.do__2.do__6()
                .if__6(imageRequest)
                .do__6(background.getController())
                .if__4();

        background.getHierarchy().do__16(ph);

        background.setController(controller);

        super.show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if(confirmListener != null) confirmListener.onClick(v);
    }
}
