// Stand-in for WeChat on the phone (stubs/device), a host app that is not rebuilt: installed under WeChat's package,
// with the signature and the meta-data the WeChat SDK reads, it takes the shares handed to it and the app's pay
// requests. Nothing is paid here: each payment is answered cancelled by the user, through the SDK's own response path
// (a checksummed intent to the app's wxapi.WXPayEntryActivity).
package device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

public class WeChat {
    static final String PACKAGE = "com.tencent.mm";
    static final String PAY_ENTRY = PACKAGE + ".PayEntry", SHARE_ENTRY = PACKAGE + ".ShareEntry";

    /** Installs WeChat on this phone. */
    static void install() throws ReflectiveOperationException {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // the signing certificate that the SDK takes for WeChat's
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        info.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName share = new ComponentName(PACKAGE, SHARE_ENTRY);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(share, send);
    }

    /** Takes an intent the app sent to WeChat; a pay request is answered cancelled. */
    static void take(Context from, Intent intent) {
        // Only pay requests are answered; any other intent, a share included, is taken with
        // nothing shown or sent back to the app, where WeChat opens its own screen for it.
        if (!PAY_ENTRY.equals(intent.getComponent().getClassName())) {
            return;
        }
        PayReq request = new PayReq();
        request.fromBundle(intent.getExtras());
        PayResp response = new PayResp();
        response.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        response.prepayId = request.prepayId;
        response.extData = request.extData;
        Bundle bundle = new Bundle();
        response.toBundle(bundle);
        String app = intent.getStringExtra("_mmessage_appPackage");
        Intent answer = new Intent().setClassName(app, request.options.callbackClassName != null
                ? request.options.callbackClassName : app + ".wxapi.WXPayEntryActivity");
        answer.putExtras(bundle);
        answer.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        answer.putExtra("_mmessage_sdkVersion", Build.SDK_INT);
        answer.putExtra("_mmessage_appPackage", PACKAGE);
        answer.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, Build.SDK_INT, PACKAGE));
        from.startActivity(answer);
    }
}
