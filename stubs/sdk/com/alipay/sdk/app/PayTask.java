/* Stand-in for Alipay's PayTask (billing, not served by any registry): nothing is paid here, every payment answers user-cancelled. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    static final String USER_CANCELLED = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", USER_CANCELLED);
        result.put("memo", "用户取消");
        result.put("result", "");
        return result;
    }
}
