/*
 * End-to-end test of a login from another device. After this phone enters the park, a login of the
 * same account is posted straight to the backend. This phone's next request, made by opening the
 * video room, then sends the app back to the login screen with the other-device message.
 */
package com.elrotro.mgarden.login;

import com.elrotro.mgarden.OnThePhone;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class OtherDeviceTest extends OnThePhone {
    @Test
    public void aLoginOfTheSameAccountElsewhereBringsTheParkBackToTheLoginScreen() throws Exception {
        enterHome("13800000009");
        // the parent logs the same account in on another phone
        HttpURLConnection other = (HttpURLConnection) new URL("http://www.app-host.example/myt_market/userAction_login.do").openConnection();
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write("phone=13800000009&password=abc12345".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, other.getResponseCode());

        // the next request of this phone, the Chinese video room's list, is answered "logged in elsewhere"
        for (int page = 1; page <= 6; page++) {
            nextPage();
        }
        // Opening the room sends the request that the backend now refuses for this session.
        phone.tap(126, 682);
        waitUntil(() -> phone.stage() instanceof LoginScreen, 60);
        assertTrue(phone.stage() instanceof LoginScreen);
        // The message must match exactly, including its line breaks and punctuation.
        assertNotNull(phone.waitFor("您的账号在其他设备登录，如非您本人所为，\n\n可能密码已经泄露，请及时修改密码", 30));
    }
}
