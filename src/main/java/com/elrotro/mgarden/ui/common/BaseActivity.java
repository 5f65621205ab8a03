/*
 * Gives the app's activities immersive full-screen mode, a reusable loading dialog with an
 * optional timeout, a date picker, photo handling and tracked network calls. Full-screen flags are
 * set on every resume and again whenever the system UI visibility changes. One TakePhoto helper is
 * created in onCreate, receives activity and permission results, and is released in onDestroy.
 * onDestroy also cancels every HTTP call started through doPost. onResume and onPause report page
 * start and end to MobclickAgent under the subclass's simple name.
 */
package com.elrotro.mgarden.ui.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.bigkoo.pickerview.TimePickerView;
import com.elrotro.mgarden.net.HttpHelper;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Call;
import okhttp3.Callback;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    /**
     * Main-thread handler shared by all instances; each activity posts and removes only its own
     * maxDurationRunnable on it.
     */
    static Handler H = new Handler(Looper.getMainLooper());
    TakePhoto mTakePhoto;
    TimePickerView mTimePickerView;
    LoadingDialog mLoading;
    /**
     * Every call started by doPost stays here until onDestroy cancels them all.
     */
    LinkedList<Call> callList = new LinkedList<>();
    /**
     * Closes the loading dialog when the timeout set by showLoading(msg, timeout) runs out.
     */
    Runnable maxDurationRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system can clear the full-screen flags, so they are set again on every visibility
        // change.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setHideVirtualKey(getWindow());
            }
        });
        mTakePhoto = new TakePhoto(this);
    }


    public void setHideVirtualKey(Window window) {
        //保证重新onResume的时候全屏显示
        int systemVersion = Build.VERSION.SDK_INT;
        //19表示4.4
        if (systemVersion >= 19) {
            // From API 19, IMMERSIVE_STICKY keeps the bars hidden, and a swipe only shows them
            // briefly; older versions use LOW_PROFILE instead.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //隐藏导航栏
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            window.getDecorView().setSystemUiVisibility(uiOptions);


        } else {
            //屏幕全屏
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;

            window.getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    public TakePhoto getTakePhoto() {
        return mTakePhoto;
    }


    public void showLoading(CharSequence msg) {
        try {
            // The dialog is created once and reused. Its dismiss listener cancels any pending
            // timeout, so a stale timeout cannot close a later showing early.
            if (mLoading == null) {
                mLoading = new LoadingDialog(this);
                mLoading.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        H.removeCallbacks(maxDurationRunnable);
                    }
                });
            }
            mLoading.showMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showLoading(CharSequence msg, int timeout) {
        H.removeCallbacks(maxDurationRunnable);
        // Timeouts under 3000 ms are raised to 3000, so 1000 closes the dialog after 3 s and 8000
        // after 8 s. The earlier pending runnable is removed first, so only the latest timeout
        // counts.
        H.postDelayed(maxDurationRunnable, timeout < 3000 ? 3000 : timeout);
        this.showLoading(msg);
    }


    public void hideLoading() {
        try {
            if (null != mLoading && mLoading.isShowing()) {
                mLoading.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancels the timeout even when no dialog was showing.
        H.removeCallbacks(maxDurationRunnable);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mTakePhoto, created in onCreate, sees every activity result whatever the request code.
        mTakePhoto.handleActivityResult(requestCode, resultCode, data);
    }

    public void showTimePicker(TimePickerView.OnTimeSelectListener timeListener) {
        if (mTimePickerView != null && mTimePickerView.isShowing()) {
            mTimePickerView.dismiss();
        }
        mTimePickerView = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        mTimePickerView.setOnTimeSelectListener(timeListener);
        mTimePickerView.show();
        try {
            // The private rootView field is read by reflection to add a touch listener: a press
            // reaching that view dismisses the picker, and returning false leaves the event
            // unconsumed. If the field is missing, the error is printed and the picker works
            // without this.
            Field rootViews = TimePickerView.class.getDeclaredField("rootView");
            rootViews.setAccessible(true);
            ((View) rootViews.get(mTimePickerView)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mTimePickerView != null && mTimePickerView.isShowing()) {
                            mTimePickerView.dismiss();
                        }
                    }
                    return false;
                }
            });
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = false;
        // Back closes an open date picker and is consumed, so the activity stays; otherwise the
        // key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mTimePickerView != null && mTimePickerView.isShowing()) {
                mTimePickerView.dismiss();
                isHandle = true;
            }
        }
        if (!isHandle) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTakePhoto != null) {
            mTakePhoto.release();
        }
        // Cancel errors are ignored so that one failing call cannot stop the rest from being
        // cancelled.
        for (Call downloadInfo : callList) {
            try {
                downloadInfo.cancel();
            } catch (Exception e) {
            }
        }
        callList.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setHideVirtualKey(getWindow());
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }


    void doPost(String url, Map<String, String> map, Callback callback) {
        // Keeps the returned call so onDestroy can cancel it if the activity ends first.
        callList.add(HttpHelper.postAsyncWithCallback(url, map, callback));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded only to TakePhoto, without calling super.
        mTakePhoto.handlePermissionsResult(requestCode, permissions, grantResults);
    }
}
