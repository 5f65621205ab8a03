package com.elrotro.mgarden.ui;

import com.elrotro.mgarden.OnThePhone;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertTrue;

public class ShareTest extends OnThePhone {
    @Test
    public void aPageSharedToWeChatIsReportedForItsUser() throws Exception {
        openCourseCentre("13800000007");
        String uid = server.accounts.byPhone("13800000007").uid;

        phone.followLink("intent://com.elrotro.share?shareType=1&title=t&content=c&activityId=5&shareUrl="
                + "http%3A%2F%2Fwww.app-host.example%2Fs%3Fuid%3D" + uid);
        phone.click("wechat");
        waitUntil(() -> reported(uid), 60);
        assertTrue(reported(uid));
    }

    private boolean reported(String uid) {
        for (Map<String, String> request : server.requests()) {
            if (request.get("_path").endsWith("activityAction_shareActivitySuccess.do") && uid.equals(request.get("uid"))) {
                return true;
            }
        }
        return false;
    }
}
