/* Stand-in for the parts of Huawei HMSAgent that the tree lacks (not served by any registry): HMS is not present on this device. */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.callback.ConnectHandler;
import com.huawei.hms.api.ConnectionResult;

public final class HMSAgent {
    private static Application application;

    private HMSAgent() {
    }

    public static boolean init(Application app) {
        application = app;
        return true;
    }

    /** Answers on the main thread: HMS is missing here. */
    public static void connect(Activity activity, final ConnectHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onConnect(ConnectionResult.SERVICE_MISSING);
            }
        });
    }

    /** There is no HMS to update. */
    public static void checkUpdate(Activity activity) {
    }

    public static void destroy() {
        application = null;
    }
}
