/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.support.api.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;

/** Nobody is signed in on a device without HMS. */
public class HuaweiId {
    public static final Object SIGN_IN_API = new Object();
    public static final Object HUAEWEIID_BASE_SCOPE = new Object();
    public static final HuaweiIdApi HuaweiIdApi = new HuaweiIdApi();

    static final int SIGN_IN_UNLOGIN = 2001;

    public static class HuaweiIdApi {
        public PendingResult<SignInResult> signIn(Activity activity, HuaweiApiClient client) {
            return new PendingResult<>(getSignInResultFromIntent(null));
        }

        public PendingResult<SignOutResult> signOut(HuaweiApiClient client) {
            return new PendingResult<>(new SignOutResult(new Status(0, "signed out")));
        }

        /**
         * Ignores the intent, so every call reports not signed in with no account, where the SDK
         * reads the sign-in result from the intent.
         */
        public SignInResult getSignInResultFromIntent(Intent data) {
            return new SignInResult(new Status(SIGN_IN_UNLOGIN, "not signed in"), null, null);
        }
    }
}
