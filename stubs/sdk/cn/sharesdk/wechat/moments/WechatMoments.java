/* Stand-in for ShareSDK (not served by any registry): a share completes through the listener on the main thread; authorisation answers not authorised. */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
    public static final String NAME = "WechatMoments";

    @Override
    public String getName() {
        return NAME;
    }
}
