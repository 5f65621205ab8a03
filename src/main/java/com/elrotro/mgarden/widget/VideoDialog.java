/*
 * Plays one video in an immersive dialog that the back key cannot close; the dialog closes itself
 * when playback ends or fails. Callers use playVideo(), which sizes the window, wires the player
 * listeners and shows the dialog. Playback pauses and resumes with window focus and stops on every
 * dismiss. When the finished video's URI ends with "time_out.mp4", completion also either finishes
 * the host GameActivity or notifies ChangeNotifier observers with the value 2.
 */
package com.elrotro.mgarden.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.badlogic.gdx.Gdx;
import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.utils.GameActivity;
import com.elrotro.mgarden.utils.platform.ChangeNotifier;
import com.elrotro.story.huawei.R;

public class VideoDialog extends Dialog implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    Context context;
    private VideoView videoView;
    private Uri videoUri;

    public VideoDialog(Context ctx) {
        super(ctx, R.style.loadingDialog);
        context = ctx;
        videoView = new VideoView(getContext());
        setContentView(videoView);
        // Stopping here ends playback however the dialog closes, whether after completion, after
        // an error or on a direct dismiss.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (videoView != null) {
                    videoView.stopPlayback();
                }
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi(getWindow());
    }

    /**
     * onStart runs each time the dialog is shown, so the flags are reapplied on every show and not
     * only on first creation.
     */
    protected void onStart() {
        super.onStart();
        hideSystemUi(getWindow());

    }

    public void playVideo(Uri uri) {
        videoUri = uri;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;

        // The window keeps a 1280:800 (1.6) ratio. A 1920x1080 screen is wider than 1.6, so the
        // height stays 1080 and the width becomes 1728. A 1280x800 screen is not wider than 1.6
        // and keeps 1280 by 800. A portrait 1080x1920 screen gets 1080 by 675.
        if (width > height) {
            if (width * 1.0f / height > 1.6f) {
                params.height = height;
                params.width = height * 1280 / 800;
            } else {
                params.width = width;
                params.height = width * 800 / 1280;
            }
        } else {
            params.width = width;
            params.height = width * 800 / 1280;
        }
        // Overrides the screen brightness for as long as this window is shown.
        params.screenBrightness = 0.85f;
        getWindow().setAttributes(params);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setVideoURI(uri);

        // Playback starts only once the player has prepared the URI.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });


        super.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus resumes the video and losing focus pauses it.
        if (hasFocus) {
            if (videoView != null) {
                videoView.start();
            }
        } else {
            if (videoView != null) {
                videoView.pause();
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The dialog closes first; the handling below runs only for a URI ending in
        // "time_out.mp4".
        dismiss();
        if (getContext() instanceof ContextWrapper && videoUri.toString().endsWith("time_out.mp4")) {


            // The host is found through the base context of the dialog's wrapped context. A
            // GameActivity is finished, while for an AndroidLauncher a change is flagged and
            // observers are notified with 2.
            if (((ContextWrapper) getContext()).getBaseContext() instanceof GameActivity) {
                ((Activity) ((ContextWrapper) getContext()).getBaseContext()).finish();

            } else if (((ContextWrapper) getContext()).getBaseContext() instanceof AndroidLauncher) {
                ChangeNotifier.getInstance(Gdx.app).setChanged();
                ChangeNotifier.getInstance(Gdx.app).notifyObservers(Integer.valueOf(2));

            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the time-out handling is skipped.
        dismiss();//播放出错则自动关闭视频
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so only completion, an error or an explicit dismiss closes the
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    public void hideSystemUi(Window window) {
        // IMMERSIVE_STICKY exists only from API 19; older versions fall back to LOW_PROFILE with
        // the same hide and layout flags.
        int uiFlags = Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        window.getDecorView().setSystemUiVisibility(uiFlags); // 隐藏状态栏
    }


}
