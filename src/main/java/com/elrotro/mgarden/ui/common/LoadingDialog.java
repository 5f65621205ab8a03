/*
 * Spinner dialog with one message line, shown through showMessage. The back key cannot close it.
 * The layout is set in the constructor, but the views are looked up in onCreate, which runs on the
 * first show, so showMessage calls super.show() before setting the text. When autoDismiss is true,
 * a dismiss is posted on a shared main-looper handler, and both dismiss and cancel remove it.
 */
package com.elrotro.mgarden.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.for_.break_;
import com.elrotro.story.huawei.R;

public class LoadingDialog extends Dialog {

    private SpinKitView spinKitView;

    TextView messageView;

    boolean autoDismiss;

    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    static Handler handler = new Handler(Looper.getMainLooper());

    public LoadingDialog(Context context) {
        super(context, R.style.loadingDialog);
        setContentView(R.layout.loading);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spinKitView = (SpinKitView) findViewById(R.id.spin_kit);
        spinKitView.setIndeterminateDrawable(new break_());
        messageView = (TextView) findViewById(R.id.msg);
    }

    public void showMessage(CharSequence message) {
        super.show();
        messageView.setText(message);
        // Any earlier pending dismiss is removed first; with autoDismiss set, the dialog then
        // closes 10 ms after showing.
        handler.removeCallbacks(dismissRunnable);
        if (autoDismiss)
            handler.postDelayed(dismissRunnable, 10l);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        handler.removeCallbacks(dismissRunnable);
    }

    @Override
    public void cancel() {
        super.cancel();
        handler.removeCallbacks(dismissRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed, so the dialog closes only through dismiss, cancel or the
        // auto-dismiss.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
