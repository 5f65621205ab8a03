/*
 * Buys kernel 7 through Alipay with the payment answered as paid, then follows the effects. The
 * success dialog shows, the fake server records the purchase, and the payment prize appears when
 * the course centre comes to the front again. The kernel's lesson card then leaves UNBUY in the
 * lesson list. PayTask.answerPaid(true) makes this test's payment come back paid, and unpaid()
 * sets the answer back after each test, so tests run later are answered unpaid.
 */
package com.elrotro.mgarden.ui;

import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.ad.popup.HomeScreen;
import com.elrotro.mgarden.widget.PrizeDialog;
import com.elrotro.story.huawei.R;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.elrotro.mgarden.course.LessonCard;
import com.elrotro.mgarden.course.UnlockItemActor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PaidTest extends OnThePhone {
    @After
    public void unpaid() {
        PayTask.answerPaid(false);
    }

    /**
     * Finds the ch1 card under the actor named for the lesson. A lesson not on the stage ends in a
     * NullPointerException.
     */
    private LessonCard chapter(String lesson) {
        return ((Group) phone.stage().getRoot().findActor(lesson)).findActor("ch1");
    }

    @Test
    public void aKernelPaidForIsBoughtUnlocksItsLessonAndBringsThePrize() throws Exception {
        Map<String, Object> prize = new HashMap<>();
        prize.put("imgUrl", "http://www.app-host.example/files/prize.png");
        prize.put("url", "http://www.app-host.example/pages/prize.html");
        prize.put("openMode", 1);
        // The prize is offered under payPrize with openMode 1 before the course centre opens, so
        // it is in place when the app asks for it after the payment.
        server.activities.offers.put("payPrize", prize);
        openCourseCentre("13800000008");
        String uid = server.accounts.byPhone("13800000008").uid;
        PayTask.answerPaid(true);

        // The link names kernel 7 at a price of 1800, and Alipay is chosen on the pay page that
        // opens.
        phone.followLink("intent://com.elrotro.pay?good_id=7&title=数学&price=1800&content=数学全年&isDisableHuaweiPay=true");
        phone.click("pay_aliPay_layout");
        phone.click("payButton");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 60);
        // 支付成功 means that the payment succeeded.
        assertEquals("支付成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString());
        // The fake server records a purchase as the uid, a colon and the kernel id.
        assertTrue(server.catalogue.purchases.contains(uid + ":7"));

        phone.click("buttonOk");
        // the course centre asks for the prize of the payment and shows it when it comes to the front again
        waitUntil(() -> {
            phone.awayAndBack();
            return ShadowDialog.getLatestDialog() instanceof PrizeDialog;
        }, 60);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrizeDialog);

        phone.click("close");
        phone.back();
        phone.waitSeconds(2);
        phone.back();
        waitUntil(() -> phone.stage() instanceof HomeScreen, 60);
        phone.waitSeconds(2);
        // After two backs reach the home screen, the next page, the tap at (211, 190) and 进入
        // (enter) lead into the lesson list.
        nextPage();
        phone.tap(211, 190);
        phone.waitSeconds(3);
        phone.tap("进入");
        // the kernel's lesson is bought now: its first chapter is no longer offered for sale
        waitUntil(() -> phone.find("GuideGroup") != null && chapter("l00ma003").getDownloadState() != UnlockItemActor.DownloadState.UNBUY, 60);
        assertNotEquals(UnlockItemActor.DownloadState.UNBUY, chapter("l00ma003").getDownloadState());
    }
}
