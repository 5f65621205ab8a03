package com.elrotro.mgarden.math.levels;

import backend.BackendServer;
import device.Phone;
import device.PhoneApplication;
import device.PhoneMediaPlayer;

import com.elrotro.mgarden.Child;
import com.elrotro.mgarden.utils.GameActivity;
import com.elrotro.mgarden.utils.guide.BaseStage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class, shadows = PhoneMediaPlayer.class)
public class MathLessonTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void theMathHouseLeadsToTheLessonsAndTheFirstLessonPlaysItsProgram() throws Exception {
        BackendServer server = BackendServer.start();
        Phone phone = new Phone();
        Child.enterHome(phone, server, "13800000003");
        Child.nextPage(phone);
        phone.tap(211, 190);
        phone.waitSeconds(3);
        phone.tap("进入");
        // the lesson guide's hand over the first lesson, which came with the app, takes taps after 3 s
        assertNotNull(phone.waitFor("GuideGroup", 30));
        assertTrue(phone.stage() instanceof MathScreen);
        phone.waitSeconds(3.5f);
        phone.tap(78, 464);
        phone.waitSeconds(3);
        assertEquals(1, phone.activities.size());
        GameActivity lesson = (GameActivity) phone.activities.get(0);
        assertEquals("l00ma001", lesson.getIntent().getStringExtra("classId"));

        phone.back();
        phone.waitSeconds(2);
        assertTrue(phone.activities.isEmpty());
        assertTrue(phone.stage() instanceof MathScreen);
        assertFalse(((BaseStage) phone.stage()).paused);
    }
}
