/* Stand-in for ShareSDK (not served by any registry): a share completes through the listener when the phone has the platform's app, an error otherwise; authorisation answers not authorised. */
package cn.sharesdk.framework;

/** The stored account of a platform: empty, since nobody is authorised here. */
public class PlatformDb {
    private String userId;

    public String getUserId() {
        return userId;
    }
}
