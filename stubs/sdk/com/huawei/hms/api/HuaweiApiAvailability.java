/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.api;

import android.app.Activity;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Only an outdated HMS can be mended by the user; a missing one cannot. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    /** Nothing to update on this device: the resolution does not start. */
    public void resolveError(Activity activity, int errorCode, int requestCode) {
    }
}
