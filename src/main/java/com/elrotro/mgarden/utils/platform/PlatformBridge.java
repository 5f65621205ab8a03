/*
 * Declares the platform-specific operations the shared game code calls, covering SDK setup,
 * sharing, browser and web pages, device and channel data, storage paths, update handling and a
 * video player factory. Implementations also inherit dispose from Disposable, so whoever owns an
 * instance is expected to release it. Many methods receive the libGDX Application as a parameter,
 * while others such as getDeviceId take no arguments.
 */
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

    void openActivityPage(Application app);

    String getChannelName();

    String getDeviceType();

    boolean isOfficial();

    boolean initSdk(Application app);

    void openBrowser(Application app, String url);

    boolean tryOpen(Application app);

    void logEvent(Application app, String event, Map<String, String> data);

    boolean isOemChannel();

    boolean isWifiAvailable();

    String getRootPath();

    void setToken(Application app, String token);

    String getDeviceId();

    String getServerUrl();

    int getVersionCode();

    AppConfig getAppConfig();

    VideoPlayer createVideoPlayer();

    /**
     * Nested single-method callback passed to requestResult; it receives a string-to-string map
     * and a message.
     */
    interface Callback {
        void onResult(HashMap<String, String> data, String message);
    }

    void share(Application app, ShareResult shareResult);

    boolean requestResult(Application app, Callback callback);

    boolean isShareEnabled(Application app);

    boolean openGuide(Application app);

    boolean isUpdateRequired(Application app);

    void saveLastLesson(String key, int value);

    int getFreeSpace();

    String getDownloadDir();

    String getFlavor();

    boolean startSync(Application app);

    void saveUserInfo(UserInfo userInfo);

    /**
     * Returns, for one user id, lists of string maps grouped under string keys; how they are
     * grouped is up to the implementation.
     */
    Map<String, List<Map<String, String>>> queryClassData(String userId);

    void setChannelInfo(List<Map<String, String>> list1, List<Map<String, String>> list2);

    String getChannel();

    String getVersionName();

    /**
     * startTime and duration are both longs, and their units are fixed by the implementation
     * rather than by this interface.
     */
    void trackClassDuration(String uid, String classId, long startTime, long duration);

    boolean isH5(Application app);

    void openPage(Application app, String page);

    void openWebUrl(Application app, String url);

    void showInputDialog(String title, String hint, Input.TextInputListener listener);

    void onCouponClaimed(Application app);

    void installUpdate(File file);

    void checkUpdate(Application app, boolean showToast);

    void setShowStatus(boolean status);
}
