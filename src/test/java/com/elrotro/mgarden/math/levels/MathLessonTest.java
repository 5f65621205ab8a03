package com.elrotro.mgarden.math.levels;

import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.utils.GameActivity;
import com.elrotro.mgarden.utils.guide.BaseStage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MathLessonTest extends OnThePhone {
    @Test
    public void theMathHouseLeadsToTheLessonsAndTheFirstLessonPlaysItsProgram() throws Exception {
        enterHome("13800000003");
        nextPage();
        phone.tap(211, 190);
        phone.waitSeconds(3);
        phone.tap("进入");
        // the lesson guide's hand over the first lesson, which came with the app, takes taps after 3 s
        assertNotNull(phone.waitFor("GuideGroup", 60));
        assertTrue(phone.stage() instanceof MathScreen);
        phone.waitSeconds(3.5f);
        phone.tap(78, 464);
        phone.waitSeconds(3);
        waitUntil(() -> !phone.activities.isEmpty(), 60);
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
