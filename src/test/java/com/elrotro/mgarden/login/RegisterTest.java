/*
 * End-to-end test of registration. It checks that the account keeps the typed password and that
 * the account number is shown. It then enters the park and checks that the user's subject list is
 * saved in preferences, with one page in the park's table for each subject.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.ad.popup.HomeScreen;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RegisterTest extends OnThePhone {
    @Test
    public void aChildRegistersWithTheTextedCodeAndEntersTheParkOfItsSubjects() throws Exception {
        register("13800000001");

        assertNotNull(phone.find("账号：13800000001"));
        assertEquals("abc12345", server.accounts.byPhone("13800000001").password);
        phone.tap("进入乐园");
        phone.waitSeconds(8);
        waitUntil(() -> phone.stage() instanceof HomeScreen, 60);
        assertTrue(phone.stage() instanceof HomeScreen);
        // a page for the app's own subject, then one for each that the backend shows this user
        String uid = server.accounts.byPhone("13800000001").uid;
        assertEquals("MA,EN,LO,RZ,PY,CH,SOZH", Gdx.app.getPreferences("subject").getString(uid));
        // Seven codes are stored but the table has eight children: one page more than the list has
        // entries.
        assertEquals(8, ((Group) phone.find("Table")).getChildren().size);
    }
}
