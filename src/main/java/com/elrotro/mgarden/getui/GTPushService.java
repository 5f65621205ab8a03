/*
 * An Android Service that cannot be bound, because onBind returns null; it can only be started.
 */
package com.elrotro.mgarden.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service handed to Getui's PushManager.initialize: Getui's push connection runs in it.
 */
public class GTPushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
