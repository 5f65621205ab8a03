/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.support.api.pay;

import android.content.Intent;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.PayReq;

/** Billing: nothing is ever paid here, every payment ends cancelled. */
public class HuaweiPay {
    public static final Object PAY_API = new Object();
    public static final HuaweiPayApi HuaweiPayApi = new HuaweiPayApi();

    static final int PAY_CANCELLED = 30000;

    public static class HuaweiPayApi {
        public PendingResult<PayResult> pay(HuaweiApiClient client, PayReq req) {
            return new PendingResult<>(new PayResult(new Status(PAY_CANCELLED, "cancelled: " + req.requestId)));
        }

        /**
         * Ignores the intent and always reports a cancelled payment, where the SDK reads the
         * payment result from it.
         */
        public PayResultInfo getPayResultInfoFromIntent(Intent data) {
            return new PayResultInfo(PAY_CANCELLED, "cancelled");
        }
    }
}
