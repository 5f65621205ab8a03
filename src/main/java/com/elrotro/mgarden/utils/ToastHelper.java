/*
 * Shows a long toast with a custom layout from anywhere through one static Toast. Each new message
 * cancels the previous toast first, so only the latest stays on screen.
 */
package com.elrotro.mgarden.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.story.huawei.R;

public class ToastHelper {
    static Toast toast;
    public static void showToast(CharSequence content){
        try{
            // Null or empty content shows nothing, and any failure while building the toast is
            // swallowed.
            if(!TextUtils.isEmpty(content)) {
                if (toast != null) toast.cancel();
                toast = new Toast(MGardenApplication.instance);
                View view = View.inflate(MGardenApplication.instance, R.layout.layout_toast, null);
                ((TextView) view.findViewById(com.elrotro.media.R.id.content)).setText(content);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(view);
                toast.show();
            }
        } catch (Exception e) {
        }
    }

}
