/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.support.api.client;

import android.os.Handler;
import android.os.Looper;

/** A result that is already known: it is delivered to the callback on the given looper. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        setResultCallback(Looper.getMainLooper(), callback);
    }

    public void setResultCallback(Looper looper, final ResultCallback<R> callback) {
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
