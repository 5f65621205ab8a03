/* Stand-in for Baidu's update SDK (not served by any registry): no update is offered. */
package com.baidu.aiupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AIUpdateSDK {
    /** Answers on the main thread with no update (null). */
    public static void updateCheck(Context context, final CheckUpdateCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckUpdateCallback(null);
            }
        });
    }

    /** There is nothing to download. */
    public static void updateDownload(Context context) {
    }
}
