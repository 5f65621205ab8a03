/*
 * Drives WXPayEntryActivity directly with PayResp answers from WeChat's SDK. Error code -1 shows
 * 支付失败 (payment failed) and code 0 shows 支付成功 (payment succeeded). The payok broadcast goes out
 * only after the paid answer's dialog is closed. answer() feeds a code and reads the dialog's
 * message, and close() taps the OK button and runs the main looper. payOkSent() scans the
 * broadcasts Robolectric has recorded.
 */
package com.elrotro.mgarden.wxapi;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elrotro.mgarden.utils.AndroidPlatform;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.story.huawei.R;
import com.tencent.mm.opensdk.modelpay.PayResp;

import device.PhoneApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pay result page tells WeChat's answer by its code, and only a paid one reaches the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class WXPayEntryActivityTest {
    /**
     * In the WeChat SDK, errCode 0 is success and -1 is the general error. The latest dialog is
     * the one onResp opened.
     */
    private static String answer(WXPayEntryActivity page, int code) {
        PayResp response = new PayResp();
        response.errCode = code;
        page.onResp(response);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString();
    }

    private static void close() {
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // Idling the main looper runs the work posted by the click before the test checks
        // isFinishing and the broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean payOkSent() {
        // The recorded broadcasts cover the whole test. The assertFalse after the failed answer is
        // what shows that a later payok came from the paid one.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.elrotro.payok".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void startedByTheLauncher() {
        // AppInfo's platform is set to an AndroidPlatform before any activity is built.
        AppInfo.setPlatform(new AndroidPlatform());
    }

    @Test
    public void aPaidAnswerIsAnnouncedOnceItsDialogClosesAndAnErrorIsToldAsAnError() {
        WXPayEntryActivity failed = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertEquals("支付失败", answer(failed, -1));
        close();
        assertTrue(failed.isFinishing());
        assertFalse(payOkSent());

        WXPayEntryActivity paid = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertEquals("支付成功", answer(paid, 0));
        // The paid answer is announced only once its dialog closes, so no payok has gone out yet.
        assertFalse(payOkSent());
        close();
        assertTrue(paid.isFinishing());
        assertTrue(payOkSent());
    }
}
