/*
 * Receives the activity's result, permission and teardown calls; every body is empty, so each call
 * returns at once, the constructor keeps no reference to the activity, and no order of calls
 * matters.
 */
package com.elrotro.mgarden.ui.common;

import android.content.Intent;

/**
 * The activity's photo taking: it hears the activity's results and permission answers while a
 * photo is being taken, and is released with the activity. No page of the app takes photos yet,
 * so there is never a photo on the way and nothing to hand back.
 */
public class TakePhoto {
    public TakePhoto(BaseActivity activity) {
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void release() {
    }
}
