/*
 * End-to-end test of the update offer. Entering the park shows an update dialog. Confirming it
 * downloads the package into the platform's download directory, and the bytes must equal the
 * served file. The app then hands the phone an ACTION_VIEW intent with the package-archive MIME
 * type.
 */
package com.elrotro.mgarden.ad.popup;

import android.content.Intent;

import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.utils.platform.AppInfo;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class UpdateTest extends OnThePhone {
    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // The offers are loaded before registering, so the update is already offered when the park
        // is first entered.
        server.offer(Paths.get("stubs/server/backend/offers.json"));
        register("13800000011");
        phone.tap("进入乐园");
        assertNotNull(phone.waitFor("UpdateDialog", 60));
        phone.waitSeconds(1);
        phone.tap(712, 269);
        waitUntil(() -> phone.handedOn != null && Intent.ACTION_VIEW.equals(phone.handedOn.getAction()), 60);
        assertEquals("application/vnd.android.package-archive", phone.handedOn.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/backend/offers/MGarden.apk")),
                Files.readAllBytes(Paths.get(AppInfo.getPlatform().getDownloadDir(), "MGarden.apk")));
    }
}
