/*
 * End-to-end test of phone-number login. The account is created directly through the backend's
 * HTTP endpoints. The login screen then rejects a wrong password, shows the error and stays on
 * screen. The right password leads to the park, where UserInfo holds the account's uid.
 */
package com.elrotro.mgarden.login;

import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.ad.popup.HomeScreen;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends OnThePhone {
    @Test
    public void aRegisteredParentLogsInWithTheRightPasswordOnly() throws Exception {
        // The SMS code must be requested first, so the server holds a code for the register call.
        post("myt_market/userAction_sendSmsCode.do", "phone=13800000008");
        post("myt_market/userAction_register.do", "phone=13800000008&password=abc12345&code=" + server.accounts.smsCode("13800000008"));
        choose("手机号登录");
        phone.tap(712, 426);
        phone.type("13800000008");
        phone.tap(712, 343);
        // One character shorter than the registered password, so the backend refuses it.
        phone.type("abc1234");
        phone.tap("登    录");
        assertNotNull(phone.waitFor("账号或密码错误", 30));
        assertTrue(phone.stage() instanceof LoginScreen);

        // the wrong password stays in its field: the parent deletes it and types the right one
        phone.waitSeconds(1);
        phone.tap(712, 343);
        // Seven backspaces erase the seven-character wrong password before the right one is typed.
        phone.type("\b\b\b\b\b\b\babc12345");
        phone.tap("登    录");
        phone.waitSeconds(8);
        waitUntil(() -> phone.stage() instanceof HomeScreen, 60);
        assertTrue(phone.stage() instanceof HomeScreen);
        assertEquals(server.accounts.byPhone("13800000008").uid, UserInfo.get().getUid());
    }

    /** What the account pages of another phone send to the backend. */
    private static void post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://www.app-host.example/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The test stops here unless the backend answers 200, so the account exists before the app
        // is used.
        assertEquals(200, connection.getResponseCode());
    }
}
