/*
 * Checks that SystemProps.get returns a system property's value, and returns the caller's default
 * when the key is unknown.
 */
package com.jaldanix.do_.do_.codec;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemPropsTest {
    @Test
    public void aPropertyIsReadAndAMissingOneGivesTheCallersDefault() {
        // The expected "35" is the SDK level the Robolectric runtime reports, so this check
        // depends on the SDK the test runs against.
        assertEquals("35", SystemProps.get("ro.build.version.sdk", ""));
        assertEquals("none", SystemProps.get("no.such.property", "none"));
    }
}
