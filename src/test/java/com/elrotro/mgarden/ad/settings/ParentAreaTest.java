/*
 * End-to-end test of the parents' gate. A wrong product leaves the park on screen and clears the
 * answer field. The right product opens the parent area, whose settings page shows the account's
 * phone number. Two back presses return through the parent area to the park, where the message
 * button still opens MessageCenterActivity.
 */
package com.elrotro.mgarden.ad.settings;

import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.ad.popup.HomeScreen;
import com.elrotro.mgarden.settings.ParentScene;
import com.elrotro.mgarden.settings.SettingsPage;
import com.elrotro.mgarden.ui.MessageCenterActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ParentAreaTest extends OnThePhone {
    @Test
    public void onlyTheRightProductOpensTheParentAreaAndItsAccountSettingsAndTheParkAnswersAfter() throws Exception {
        enterHome("13800000004");
        phone.tap(1297, 768);
        phone.waitSeconds(2);

        String question = question();
        // Adding one to the product always gives a wrong answer, whatever the question is.
        answer(product(question) + 1);
        assertTrue(phone.stage() instanceof HomeScreen);
        // After a wrong answer, the answer field is left empty.
        assertEquals("", ((com.badlogic.gdx.scenes.scene2d.ui.TextField) phone.find("NativeTextField")).getText());

        // The question is read again instead of reusing the first one, so the test holds whether
        // or not the gate changes its question.
        answer(product(question()));
        waitUntil(() -> phone.stage() instanceof ParentScene, 60);
        assertTrue(phone.stage() instanceof ParentScene);
        phone.tap(716, 240);
        waitUntil(() -> phone.stage() instanceof SettingsPage, 60);
        phone.waitSeconds(1);
        assertTrue(phone.stage() instanceof SettingsPage);
        assertNotNull(phone.find("13800000004"));

        // back in the park, whose buttons answer as before
        phone.back();
        waitUntil(() -> phone.stage() instanceof ParentScene, 60);
        phone.waitSeconds(2);
        phone.back();
        waitUntil(() -> phone.stage() instanceof HomeScreen, 60);
        phone.waitSeconds(1);
        assertTrue(phone.stage() instanceof HomeScreen);
        phone.tap(1381, 768);
        phone.waitSeconds(1);
        // The message centre is an Android activity, so it is checked in the phone's activity list
        // and not on the stage.
        assertTrue(phone.activities.get(0) instanceof MessageCenterActivity);
    }
}
