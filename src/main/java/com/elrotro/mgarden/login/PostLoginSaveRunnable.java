/*
 * A Runnable that, when run, passes the login result's getCh and getCls to the platform's
 * setChannelInfo, the same step the login success path performs inline.
 */
package com.elrotro.mgarden.login;

import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.platform.AppInfo;

class PostLoginSaveRunnable implements Runnable {
    final UserResult.LoginResult result;

    PostLoginSaveRunnable(UserResult.LoginResult result) {
        this.result = result;
    }

    @Override
    public void run() {
        // Initialize shared info - channel.
        {
            AppInfo.getPlatform().setChannelInfo(result.getCh(), result.getCls());
        }
    }
}
