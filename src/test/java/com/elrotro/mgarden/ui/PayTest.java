/*
 * Orders kernel 7 from the course centre and checks that both payment ways come back unpaid. Under
 * Alipay the order request reaches the fake server with channel 0 and the user's uid, and the
 * dialog shows 用户取消 (user cancelled). Under WeChat the dialog on WXPayEntryActivity shows 支付已取消
 * (payment cancelled). No purchase may be recorded. The order check reads the last request the
 * server received, so the order must be the latest call when the first dialog shows.
 */
package com.elrotro.mgarden.ui;

import android.widget.TextView;

import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.wxapi.WXPayEntryActivity;
import com.elrotro.story.huawei.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PayTest extends OnThePhone {
    @Test
    public void aKernelChosenInTheCourseCentreIsOrderedAndAnsweredUnpaidByAlipayAndByWeChat() throws Exception {
        openCourseCentre("13800000006");
        assertTrue(phone.activities.get(0) instanceof CourseCenterActivity);

        phone.followLink("intent://com.elrotro.pay?good_id=7&title=数学&price=1800&content=数学全年&isDisableHuaweiPay=true");
        // The pay page opens as the second activity, above the course centre. The link's price of
        // 1800 is shown as 18.0元, a hundredth of the figure.
        PayActivity pay = (PayActivity) phone.activities.get(1);
        assertEquals("18.0元", ((TextView) pay.findViewById(R.id.amount)).getText().toString());
        phone.click("pay_aliPay_layout");
        phone.click("payButton");
        phone.waitSeconds(3);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 60);

        // The last request the fake server recorded must be the buyKernel order. _path holds its
        // request path.
        Map<String, String> order = server.requests().get(server.requests().size() - 1);
        assertEquals("shop_pay/payAction_buyKernel.do", order.get("_path"));
        assertEquals("7", order.get("kernelId"));
        // Channel 0 is the value the order carries when Alipay is chosen.
        assertEquals("0", order.get("channel"));
        assertEquals(server.accounts.byPhone("13800000006").uid, order.get("uid"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.msg);
        assertEquals("用户取消", message.getText().toString());

        // WeChat takes the order and answers it cancelled to the app's pay result page; nothing is bought
        phone.click("buttonOk");
        phone.click("pay_wx_layout");
        phone.click("payButton");
        // The wait needs both the WeChat result page on top and a dialog showing. A dialog alone
        // could still be the one from the Alipay answer.
        waitUntil(() -> phone.activities.get(phone.activities.size() - 1) instanceof WXPayEntryActivity
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 60);
        assertTrue(phone.activities.get(phone.activities.size() - 1) instanceof WXPayEntryActivity);
        message = ShadowDialog.getLatestDialog().findViewById(R.id.msg);
        assertEquals("支付已取消", message.getText().toString());
        assertTrue(server.catalogue.purchases.isEmpty());
    }
}
