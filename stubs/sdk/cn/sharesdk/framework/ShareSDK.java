/* Stand-in for ShareSDK (not served by any registry): a share completes through the listener when the phone has the platform's app, an error otherwise; authorisation answers not authorised. */
package cn.sharesdk.framework;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        if (Wechat.NAME.equals(name)) {
            return new Wechat();
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments();
        } else if (QQ.NAME.equals(name)) {
            return new QQ();
        }
        // Any other name gives null; ShareSDK has many more platforms.
        return null;
    }
}
