/*
 * Robolectric tests of the push intent service, run after the push service and the intent service
 * are registered with PushManager. Delivering a client id must set exactly three device tags taken
 * from the build. Delivering messages must start the launcher activity only for the payload
 * "main".
 */
package com.elrotro.mgarden.getui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Getui push as the launcher sets it up: tags for the build, and the "main" message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MTGTIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The intent service registered here is what receives the client id and the messages delivered
     * in each test.
     */
    private void register() {
        PushManager.getInstance().initialize(app, GTPushService.class);
        PushManager.getInstance().registerPushIntentService(app, MTGTIntentService.class);
    }

    @Test
    public void aClientIdTagsTheDeviceWithTheBuild() throws Exception {
        register();
        PushManager.getInstance().deliverClientId("cid-1");
        assertEquals(Arrays.asList("huaweiSt", "release", "68"), PushManager.getInstance().getTags());
    }

    @Test
    public void theMainMessageOpensTheLauncherAndOthersDoNothing() throws Exception {
        register();
        PushManager.getInstance().deliverMessage("news".getBytes());
        // A payload other than "main" starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        PushManager.getInstance().deliverMessage("main".getBytes());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.elrotro.mgarden.AndroidLauncher", started.getComponent().getClassName());
        // The mask checks only that NEW_TASK is set, which starting an activity from the
        // application context needs. Other flags may be present as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
