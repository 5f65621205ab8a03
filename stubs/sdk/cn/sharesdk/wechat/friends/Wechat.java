/* Stand-in for ShareSDK (not served by any registry): a share completes through the listener when the phone has the platform's app, an error otherwise; authorisation answers not authorised. */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String appPackage() {
        return "com.tencent.mm";
    }
}
