package com.elrotro.mgarden.math.levels;

import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.utils.GameActivity;
import com.elrotro.mgarden.utils.guide.BaseStage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MathLessonTest extends OnThePhone {
    @Test
    public void theFirstLessonPlayedToItsEndIsRecordedCompleteAndItsProgressUploaded() throws Exception {
        enterHome("13800000003");
        openFirstLesson();
        waitUntil(() -> !phone.activities.isEmpty(), 60);
        assertEquals("l00ma001", ((GameActivity) phone.activities.get(0)).getIntent().getStringExtra("classId"));

        // the child plays the lesson to its end
        phone.tap(711, 400);
        waitUntil(() -> phone.activities.isEmpty(), 30);
        phone.waitSeconds(2);
        assertTrue(phone.stage() instanceof MathScreen);
        assertFalse(((BaseStage) phone.stage()).paused);
        String uid = server.accounts.byPhone("13800000003").uid;
        assertEquals(1, completed(uid, "l00ma001"));
        waitUntil(() -> sent("gradeMarketAction_updateClassProgress.do", uid), 60);
        assertTrue(sent("gradeMarketAction_updateClassProgress.do", uid));
    }
}
