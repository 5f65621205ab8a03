/*
 * Checks that a lesson whose program file cannot be read ends in an alert naming the lesson as
 * damaged. The test empties the first lesson's dex file before opening the lesson, then waits for
 * that alert.
 */
package com.elrotro.mgarden.math.levels;

import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.utils.platform.AppInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LessonDamagedTest extends OnThePhone {
    @Test
    public void aLessonWhoseProgramCannotBeReadEndsWithTheDamagedAlert() throws Exception {
        enterHome("13800000012");
        // Opening a FileOutputStream without append creates the file or truncates it, and closing
        // it at once leaves a zero-byte dex. If the classes folder for the lesson does not exist
        // yet, FileNotFoundException fails the test here.
        new FileOutputStream(AppInfo.getPlatform().getRootPath() + "classes/l00ma001/l00ma001.dex").close();
        openFirstLesson();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30);
        // The title reads that lesson 1 of the math course is damaged. The test compares the title
        // only, not the alert's message.
        assertEquals("乐学数学第1课已损坏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
