/*
 * One long end-to-end test of the park's pop-up offers, loaded from offers.json into the server.
 * Coming back from the parent area is what makes the park ask for offers again. The coupon card
 * and the pop-up ad appear, and the claimed coupon is not offered again. After the one-minute
 * prize interval, the prize is shown, shared to WeChat and reported. last compares the order of
 * requests in the server's log to tell a fresh offer fetch from an older one.
 */
package com.elrotro.mgarden.ad.popup;

import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.utils.classdata.PrizeManager;
import com.elrotro.mgarden.widget.ShareDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OffersTest extends OnThePhone {
    @Test
    public void theParkPopsUpTheAdCouponAndPrizeOfferedAClaimedCouponIsNotOfferedAgainAndASharedPrizeIsReported() throws Exception {
        enterHome("13800000010");
        // The offers are loaded after the park is entered, so they are asked for only on the
        // return from the parent area.
        server.offer(Paths.get("stubs/server/backend/offers.json"));
        // the prize comes last, alone
        Object prize = server.activities.offers.remove("prize");
        // back from the parent area, the park asks for what is offered
        openParentArea();
        phone.back();
        assertNotNull(phone.waitFor("CouponCard", 60));
        assertNotNull(phone.waitFor("PopupAdActor", 30));
        phone.waitSeconds(1);
        phone.tap(712, 400);
        assertNotNull(phone.waitFor("ResultImagePopup", 60));
        phone.waitSeconds(1);
        // the claim's result leads to the coupon page
        phone.tap(712, 400);
        waitUntil(() -> !phone.activities.isEmpty(), 60);
        phone.back();
        phone.waitSeconds(1);
        phone.tap(832, 480);
        phone.waitSeconds(1);

        openParentArea();
        phone.back();
        // Waits until a getCoupon request comes after the last receiveCoupon, meaning the park
        // fetched offers again after the claim. When none exists, last returns -1, which is lower
        // than any real index.
        waitUntil(() -> last("couponAction_getCoupon.do") > last("couponAction_receiveCoupon.do"), 60);
        phone.waitSeconds(3);
        assertTrue(phone.stage() instanceof HomeScreen);
        assertNull(phone.find("CouponCard"));

        // the park asks for a prize once a minute; the prize taken is shared to WeChat and reported
        server.activities.offers.remove("popupAd");
        server.activities.offers.put("prize", prize);
        // PrizeManager.lastCheckTime is compared with the wall clock. 61 s gives a margin over the
        // one-minute interval, and the 70 s limit leaves room for that margin.
        waitUntil(() -> System.currentTimeMillis() - PrizeManager.lastCheckTime > 61_000, 70);
        openParentArea();
        phone.back();
        assertNotNull(phone.waitFor("PrizePopupActor", 60));
        phone.waitSeconds(1);
        phone.tap(712, 400);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog, 60);
        // Picks the WeChat target in the share dialog, which leads to the share report.
        phone.click("wechat");
        String uid = server.accounts.byPhone("13800000010").uid;
        waitUntil(() -> sent("activityAction_shareActivitySuccess.do", uid), 60);
        // Asserted again because waitUntil returns without an error on timeout.
        assertTrue(sent("activityAction_shareActivitySuccess.do", uid));
    }

    /** The index of the last request to this path, or -1. */
    private int last(String path) {
        List<Map<String, String>> requests = server.requests();
        // Scans from the end, so the first match found is the latest request.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).get("_path").endsWith(path)) {
                return i;
            }
        }
        return -1;
    }
}
