/*
 * Prepares app state for the loaded user and gives back the stage to start from, which is always a
 * new HomeScreen.
 */
package com.elrotro.mgarden.utils;

import com.elrotro.mgarden.ad.popup.HomeScreen;
import com.elrotro.mgarden.utils.netutils.AppAction;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.classdata.ExamineState;

public class UserHelper {

    public static BaseStage prepareUser(String user) {
        // With no user info or uid, nothing is set up before returning.
        if(UserInfo.get() != null && UserInfo.get().getUid() != null) {
            // Only this exact uid turns on the examine state.
            if(UserInfo.get().getUid().equals("100000018")){
                ExamineState.getInstance().setExamine(true);
            }
            // the subjects of the user's home pages, stored for loadSubjects
            AppAction.cacheShowSubjects();
        }
        return new HomeScreen();
    }
}
