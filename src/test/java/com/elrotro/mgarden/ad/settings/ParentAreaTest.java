package com.elrotro.mgarden.ad.settings;

import device.Phone;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.ad.popup.HomeScreen;
import com.elrotro.mgarden.settings.ParentScene;
import com.elrotro.mgarden.settings.SettingsPage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ParentAreaTest extends OnThePhone {
    @Test
    public void onlyTheRightProductOpensTheParentAreaAndItsAccountSettings() throws Exception {
        enterHome("13800000004");
        phone.tap(1297, 768);
        phone.waitSeconds(2);

        String question = question(phone);
        answer(phone, product(question) + 1);
        assertTrue(phone.stage() instanceof HomeScreen);
        assertEquals("", ((com.badlogic.gdx.scenes.scene2d.ui.TextField) phone.find("NativeTextField")).getText());

        answer(phone, product(question(phone)));
        phone.waitSeconds(5);
        assertTrue(phone.stage() instanceof ParentScene);
        phone.tap(716, 240);
        phone.waitSeconds(4);
        assertTrue(phone.stage() instanceof SettingsPage);
        assertNotNull(phone.find("13800000004"));
    }

    private static String question(Phone phone) {
        for (Actor actor : ((Group) phone.find("ParentPasswordDialog")).getChildren()) {
            if (actor instanceof Label && ((Label) actor).getText().toString().startsWith("家长验证：")) {
                return ((Label) actor).getText().toString();
            }
        }
        throw new AssertionError("no question");
    }

    /** "家长验证：7 × 9 = ?" gives 63. */
    private static int product(String question) {
        String[] numbers = question.replaceAll("[^0-9]+", " ").trim().split(" ");
        return Integer.parseInt(numbers[0]) * Integer.parseInt(numbers[1]);
    }

    private static void answer(Phone phone, int answer) {
        phone.tap(904, 472);
        phone.type(String.valueOf(answer));
        phone.tap(857, 321);
        phone.waitSeconds(1);
    }
}
