package com.elrotro.mgarden.utils.platform;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.guide.AppConfig;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Platform-specific operations used by the core.
 */
public interface PlatformBridge extends Disposable {

    /**
     * Extends libGDX Disposable, so an implementation that holds platform resources must release
     * them in dispose().
     */
    void initialize(Application app);

    String getChannelName();

    String getChannel();

    boolean isDebug();

    boolean isReady(Application app);

    void deleteCache(String cacheDir);

    boolean isPaymentEnabled(Application app);

    void reportEvent(Application app, String event, Map<String, String> data);

    boolean isOemChannel();

    boolean isLoggedIn();

    String getToken2();

    void setToken(Application app, String token);

    String getDeviceId();

    String getVersionName();

    int getVersionCode();

    AppConfig getAppConfig();

    /**
     * Passed to requestResult, which also returns a boolean; onResult gets the result as a string
     * map plus a separate message.
     */
    interface Callback {
        void onResult(HashMap<String, String> data, String message);
    }

    void share(Application app, ShareResult shareResult);

    boolean requestResult(Application app, Callback callback);

    boolean isShareEnabled(Application app);

    boolean isSoundEnabled(Application app);

    boolean isUpdateRequired(Application app);

    void saveInt(String key, int value);

    int getLaunchCount();

    String getLanguage();

    String getRegion();

    boolean isRated(Application app);

    void saveUserInfo(UserInfo userInfo);

    Map<String, List<Map<String, String>>> queryRecords(String userId);

    /**
     * Takes two lists of string maps and returns nothing, so any merged result can only show up
     * through changes to the lists passed in.
     */
    void mergeList(List<Map<String, String>> list1, List<Map<String, String>> list2);

    String getSessionId();

    String getUserId();

    void downloadFile(String fileUrl, String localPath, long connectTimeout, long readTimeout);

    boolean isNetworkAvailable(Application app);

    void openUrl(Application app, String url);

    void openPage(Application app, String className);

    void showInputDialog(String title, String hint, Input.TextInputListener listener);

    void openStore(Application app);

    void installApk(File file);

    void setDebugMode(Application app, boolean enabled);

    void setShowStatus(boolean status);
}
