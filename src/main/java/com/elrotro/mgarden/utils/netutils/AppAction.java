/*
 * Sends app-level requests through NetClient.doPost and reacts to their replies. A version check
 * hands its reply straight to the caller's callback. A show-status check updates the shared
 * ExamineState singleton. A subject fetch caches its reply in local preferences. Each request
 * method builds a string map of form parameters and gives doPost a callback typed to one of the
 * nested NetResult subclasses, so the reply is read through that subclass. checkShowStatus and
 * cacheShowSubjects return without sending anything when their preconditions fail.
 */
package com.elrotro.mgarden.utils.netutils;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.utils.classdata.ExamineState;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 系统信息相关接口
 */
public class AppAction {

    /**
     * The version code comes from the platform and is sent as its decimal string form;
     * the reply is parsed into AppResult.
     */
    public static void checkVersion(
            NetClient.ResultCallback<AppResult> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("version", "" + AppInfo.getPlatform().getVersionCode());
        NetClient.doPost("myt_file/gameAction_checkMtGardenVersion.do", params, callback);
    }

    /**
     * Holder for the version-check reply handed to the checkVersion callback; it adds five fields
     * to NetResult, each with a plain getter and setter, and fields never set keep 0 or null.
     */
    public static class AppResult extends NetResult {
        private int version;
        private int forceUpdate;
        private String url;
        private String content;
        private String app_channel;

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public int getForceUpdate() {
            return forceUpdate;
        }

        public void setForceUpdate(int forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getApp_channel() {
            return app_channel;
        }

        public void setApp_channel(String app_channel) {
            this.app_channel = app_channel;
        }

    }


    /**
     * Runs only when the app type is Applet or iOS; on any other platform it returns at once and
     * ExamineState is left as it was.
     */
    public static final void checkShowStatus() {
        if (Gdx.app.getType() == Application.ApplicationType.Applet || Gdx.app.getType() == Application.ApplicationType.iOS) {
            NetClient.doPost("myt_market/userAction_getMarketShowStatus.do",
                    new HashMap<String, String>(), new NetClient.ResultCallback<AppAction.ShowStatusResult>(false) {

                        @Override
                        public void success(ShowStatusResult result) {
                            // Status 0 turns both examine flags on and any other value turns them
                            // off, so for example status 1 clears examine mode.
                            ExamineState.getInstance().setExamine(result.getStatus() == 0);
                            ExamineState.getInstance().setServerExamine(result.getStatus() == 0);
                            // The account is reset only when leaving examine mode while offline
                            // mode is still on, and this must be checked before offline mode is
                            // cleared below, or the reset could never happen.
                            if (!ExamineState.getInstance().isExamine()) {
                                if (ExamineState.getInstance().isOfflineMode()) {
                                    ExamineState.resetAccount();
                                }
                            }
                            // Offline mode is cleared after every successful reply, whatever the
                            // status value was.
                            ExamineState.getInstance().setOfflineMode(false);
                        }

                        @Override
                        public void fail(NetResult result) {
                            // keep retrying while still in examine state
                            if (ExamineState.getInstance().isExamine()) {
                                checkShowStatus();
                            }
                        }
                    });
        }
    }

    public static class ShowStatusResult extends NetResult {
        /**
         * Only the value 0 is treated specially by checkShowStatus; every other value counts as
         * not in examine mode.
         */
        private int status;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

    }

    public static final void cacheShowSubjects() {
        // The request is skipped unless subjects are enabled in the platform's app config and the
        // user has a non-empty uid and token; uid is final because the success callback reads it
        // to pick the preference key.
        if (!AppInfo.getPlatform().getAppConfig().isSubjectEnabled()) return;
        final String uid = UserInfo.get().getUid();
        String token = UserInfo.get().getToken();
        if (uid == null || uid.length() == 0) return;
        if (token == null || token.length() == 0) return;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        NetClient.doPost("myt_market/clazzAction_getShowSubject.do",
                params, new NetClient.ResultCallback<ShowSubjectResult>() {

                    @Override
                    public void success(ShowSubjectResult result) {
                        // Any exception in the caching step is printed and swallowed rather than
                        // thrown out of success.
                        try {
                            ArrayList<String> list = result.getList();
                            // A non-null list is joined and stored under the uid, so [math, art]
                            // is saved as math,art; an empty list stores an empty string rather
                            // than removing the entry.
                            if (list != null) {
                                com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
                                for (int i = 0; i < list.size(); i++) {
                                    sb.append(list.get(i));
                                    // The comma goes only between items: with three items i runs 0
                                    // to 2 and a comma follows only i 0 and i 1.
                                    if (i < list.size() - 1) sb.append(",");
                                }
                                Preferences subjectMap = Gdx.app.getPreferences("subject");
                                subjectMap.putString(uid, sb.toString());
                                subjectMap.flush();
                            } else {
                                // A null list deletes the cached entry for this uid instead of
                                // storing anything.
                                Preferences subjectMap = Gdx.app.getPreferences("subject");
                                subjectMap.remove(uid);
                                subjectMap.flush();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Reply for the subject fetch; its list may be null, which cacheShowSubjects treats as a
     * request to clear that user's cached subjects.
     */
    public static class ShowSubjectResult extends NetResult {
        private ArrayList<String> list;

        public ArrayList<String> getList() {
            return list;
        }

        public void setList(ArrayList<String> list) {
            this.list = list;
        }

    }
}
