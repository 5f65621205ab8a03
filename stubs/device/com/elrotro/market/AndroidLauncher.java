// Stand-in for a downloaded lesson program (stubs/device): outside code that the app's GameActivity loads
// from the lesson's dex and drives. A lesson is a libGDX game run in that activity; this one starts an
// empty game there and ends the lesson when the child goes back.
package com.elrotro.market;

import android.app.Activity;
import android.view.MotionEvent;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

public class AndroidLauncher {
    private final Activity activity;

    public AndroidLauncher(Activity activity) {
        this.activity = activity;
        ((AndroidApplication) activity).initialize(new ApplicationAdapter() {
        }, new AndroidApplicationConfiguration());
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onBackPressed() {
        activity.finish();
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    public void finish() {
    }
}
