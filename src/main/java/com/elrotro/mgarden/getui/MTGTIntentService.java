/*
 * Receives callbacks from the Getui push service. When a client id arrives, it registers a fixed
 * set of tags and logs the outcome. When a transmitted message with payload "main" arrives, it
 * opens the launcher activity of the com.elrotro.story.huawei package. The SDK drives every call,
 * and no state is kept between them.
 */
package com.elrotro.mgarden.getui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.orhanobut.logger.Logger;

import java.util.Arrays;
import java.util.List;

public class MTGTIntentService extends GTIntentService {


    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        // Tagging is only attempted with a non-empty client id; null or empty ids are ignored.
        if (!TextUtils.isEmpty(clientId)) {

            List<String> tags = Arrays.asList(
                    "huaweiSt",
                    "release",
                    "68");
            Tag[] tag = new Tag[tags.size()];
            for (int i = 0; i < tag.length; i++) {
                Tag t = new Tag();
                t.setName(tags.get(i));
                tag[i] = t;
            }

            // The current time in milliseconds is passed as the serial number string, so each call
            // gets a distinct value.
            int result = PushManager.getInstance()
                    .setTag(context, tag, "" + System.currentTimeMillis());
            // Any code not listed below keeps this default unknown-error message. 0 is success,
            // and each 2000x case maps to the reason written in its message, such as more than 200
            // tags or calls under 1 s apart.
            String resultStr = "设置标签失败,未知异常";
            switch (result) {
                case 0:
                    resultStr = "设置标签成功";
                    break;
                case 20001:
                    resultStr = "设置标签失败, tag数量过大, 最大不能超过200个";
                    break;
                case 20002:
                    resultStr = "设置标签失败, 频率过快, 两次间隔应大于1s";
                    break;
                case 20003:
                    resultStr = "设置标签失败, 标签重复";
                    break;
                case 20004:
                    resultStr = "设置标签失败, 服务未初始化成功";
                    break;
                case 20005:
                    resultStr = "设置标签失败, 未知异常";
                    break;
                case 20006:
                    resultStr = "设置标签失败, tag 为空";
                    break;
                case 20008:
                    resultStr = "还未登陆成功";
                    break;
                case 20009:
                    resultStr = "该应用已经在黑名单中,请联系售后支持!";
                    break;
                case 20010:
                    resultStr = "已存 tag 超过限制";
                    break;
            }
            Logger.i(resultStr);

        }
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        // The payload bytes are decoded with the platform default charset and must equal "main"
        // exactly; any other payload is ignored.
        String s = new String(gtTransmitMessage.getPayload());
        if (!TextUtils.equals(s, "main")) {
            return;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage("com.elrotro.story.huawei");

            // MATCH_ALL keeps the platform from filtering the results. If the package has no
            // launcher activity, or is not installed, nothing is launched.
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (resolveInfos == null || resolveInfos.size() == 0) {
                return;
            }

            // Only the first match is used, and its package and class names make the launch intent
            // explicit.
            ResolveInfo app = resolveInfos.get(0);
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed because startActivity is called from a service context rather
            // than an activity. RESET_TASK_IF_NEEDED lets an existing task be brought forward as a
            // launcher tap would.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            ComponentName cn = new ComponentName(app.activityInfo.packageName,
                    app.activityInfo.name);
            mainIntent.setComponent(cn);
            context.startActivity(mainIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {
    }


}
