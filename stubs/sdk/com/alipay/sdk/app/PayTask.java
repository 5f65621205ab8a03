/* Stand-in for Alipay's PayTask (billing, not served by any registry): nothing is paid here, every payment answers
 * user-cancelled. Only a test's own call (answerPaid) has it pay: it then tells the order's notify_url that the order is
 * paid, as Alipay's service does, and answers success. */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    static final String USER_CANCELLED = "6001", PAID = "9000";
    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /** For tests only: whether the payments from now on are paid. */
    public static void answerPaid(boolean paid) {
        PayTask.paid = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        boolean paidNow = paid && notifyPaid(orderInfo);
        result.put("resultStatus", paidNow ? PAID : USER_CANCELLED);
        result.put("memo", paidNow ? "" : "用户取消");
        // Left empty, where Alipay returns the signed trade response here.
        result.put("result", "");
        return result;
    }

    /** Posts the order's number and TRADE_SUCCESS to its notify_url; true once it is delivered. */
    private static boolean notifyPaid(String orderInfo) {
        Map<String, String> order = new HashMap<>();
        for (String pair : orderInfo.split("&")) {
            order.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(order.get("notify_url")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // Only the order number and status are sent, unsigned, where Alipay's notice also
                // carries the amount and a signature.
                out.write(("out_trade_no=" + Uri.encode(order.get("out_trade_no")) + "&trade_status=TRADE_SUCCESS")
                        .getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }
}
