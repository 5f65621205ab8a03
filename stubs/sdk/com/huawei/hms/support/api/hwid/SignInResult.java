/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.support.api.hwid;

import android.content.Intent;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class SignInResult extends Result {
    private final SignInHuaweiId signInHuaweiId;
    private final Intent data;

    public SignInResult(Status status, SignInHuaweiId signInHuaweiId, Intent data) {
        super(status);
        this.signInHuaweiId = signInHuaweiId;
        this.data = data;
    }

    public boolean isSuccess() {
        return getStatus().getStatusCode() == 0 && signInHuaweiId != null;
    }

    public SignInHuaweiId getSignInHuaweiId() {
        return signInHuaweiId;
    }

    public Intent getData() {
        return data;
    }
}
