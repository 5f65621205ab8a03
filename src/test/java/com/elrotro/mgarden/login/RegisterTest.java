package com.elrotro.mgarden.login;

import backend.BackendServer;
import device.Phone;
import device.PhoneApplication;
import device.PhoneMediaPlayer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elrotro.mgarden.Child;
import com.elrotro.mgarden.ad.popup.HomeScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class, shadows = PhoneMediaPlayer.class)
public class RegisterTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void aChildRegistersWithTheTextedCodeAndEntersTheParkOfItsSubjects() throws Exception {
        BackendServer server = BackendServer.start();
        Phone phone = new Phone();
        Child.register(phone, server, "13800000001");

        assertNotNull(phone.find("账号：13800000001"));
        assertEquals("abc12345", server.accounts.byPhone("13800000001").password);
        phone.tap("进入乐园");
        phone.waitSeconds(8);
        assertTrue(phone.stage() instanceof HomeScreen);
        // a page for the app's own subject, then one for each that the backend shows this user
        String uid = server.accounts.byPhone("13800000001").uid;
        assertEquals("MA,EN,LO,RZ,PY,CH,SOZH", Gdx.app.getPreferences("subject").getString(uid));
        assertEquals(8, ((Group) phone.find("Table")).getChildren().size);
    }
}
