/* Stand-in for ShareSDK (not served by any registry): a share completes through the listener when the phone has the platform's app, an error otherwise; authorisation answers not authorised. */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String appPackage() {
        return "com.tencent.mobileqq";
    }
}
