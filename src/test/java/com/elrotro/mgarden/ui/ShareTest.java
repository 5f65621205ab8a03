package com.elrotro.mgarden.ui;

import com.elrotro.mgarden.OnThePhone;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ShareTest extends OnThePhone {
    @Test
    public void aPageSharedToWeChatIsReportedForItsUser() throws Exception {
        openCourseCentre("13800000007");
        String uid = server.accounts.byPhone("13800000007").uid;

        phone.followLink("intent://com.elrotro.share?shareType=1&title=t&content=c&activityId=5&shareUrl="
                + "http%3A%2F%2Fwww.app-host.example%2Fs%3Fuid%3D" + uid);
        phone.click("wechat");
        waitUntil(() -> sent("activityAction_shareActivitySuccess.do", uid), 60);
        assertTrue(sent("activityAction_shareActivitySuccess.do", uid));
    }
}
