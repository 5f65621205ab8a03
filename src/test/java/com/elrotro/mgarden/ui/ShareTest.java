/*
 * Opens share links on the course centre and checks what the app reports and what the shared page
 * can read. A WeChat share is reported for its user, and a link carrying an orderId is reported
 * with that order. A share with no link stays on the course centre. The page's JavaScript storage
 * keeps its own values and gives an empty string for the app's preference file.
 */
package com.elrotro.mgarden.ui;

import com.elrotro.mgarden.OnThePhone;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShareTest extends OnThePhone {
    /** Whether the app reported a share of this order to the backend. */
    private boolean reported(String orderId) {
        for (Map<String, String> request : server.requests()) {
            if (request.get("_path").endsWith("activityAction_shareActivitySuccess.do") && orderId.equals(request.get("orderId"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPageSharedToWeChatIsReportedForItsUser() throws Exception {
        openCourseCentre("13800000007");
        String uid = server.accounts.byPhone("13800000007").uid;

        // The shareUrl is URL-encoded, so the uid in its query stays inside that one parameter of
        // the share link.
        phone.followLink("intent://com.elrotro.share?shareType=1&title=t&content=c&activityId=5&shareUrl="
                + "http%3A%2F%2Fwww.app-host.example%2Fs%3Fuid%3D" + uid);
        phone.click("wechat");
        waitUntil(() -> sent("activityAction_shareActivitySuccess.do", uid), 60);
        assertTrue(sent("activityAction_shareActivitySuccess.do", uid));

        // a share of an order is reported with its order
        phone.followLink("intent://com.elrotro.share?shareType=1&title=t&content=c&activityId=5&shareUrl="
                + "http%3A%2F%2Fwww.app-host.example%2Fs%3Fuid%3D" + uid + "%26orderId%3Do42");
        phone.click("wechat");
        waitUntil(() -> reported("o42"), 60);
        assertTrue(reported("o42"));

        // a share with no link of its own completes on the same page
        phone.followLink("intent://com.elrotro.share?shareType=1&title=t&content=c&activityId=5");
        phone.click("wechat");
        phone.waitSeconds(3);
        assertTrue(phone.activities.get(phone.activities.size() - 1) instanceof CourseCenterActivity);

        // the page keeps values of its own, and reads none of the app's preferences, such as the login token
        assertEquals("true", phone.js("putValue", "page", "k", "v"));
        assertEquals("v", phone.js("getValue", "page", "k"));
        // Naming the app's preference file gives an empty string rather than the stored login
        // token.
        assertEquals("", phone.js("getValue", "com.elrotro.story.huawei_preferences", "SP_TOKEN_KEY"));
    }
}
