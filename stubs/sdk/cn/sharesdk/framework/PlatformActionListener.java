/* Stand-in for ShareSDK (not served by any registry): a share completes through the listener when the phone has the platform's app, an error otherwise; authorisation answers not authorised. */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
