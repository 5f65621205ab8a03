/*
 * Receives WeChat Open SDK callbacks for this app and shows the outcome of a payment. The IWXAPI
 * is created with the app's WeChat app id, and handleIntent() dispatches the launching intent, and
 * any later one, to onReq() and onResp(). A request of type 5 shows a loading message. Every
 * response hides it, and a response of type 5 also records analytics and notifies pay observers on
 * success, stores a PayCodes state and shows a confirm dialog. The activity finishes only when
 * that dialog is dismissed; on success it then posts an event and sends the pay-ok broadcast.
 */
package com.elrotro.mgarden.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.course.PayObservable;
import com.elrotro.mgarden.event.EventData;
import com.elrotro.mgarden.event.EventPoster;
import com.elrotro.mgarden.ui.common.BaseActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.story.huawei.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import com.elrotro.mgarden.ui.h5.H5WebView;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {


    private IWXAPI payApi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payApi = WXAPIFactory.createWXAPI(this, AppUtils.getWxAppId(getApplicationContext()));
        payApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the new intent; without it, handleIntent would
        // dispatch the intent that first started the activity again.
        setIntent(intent);
        payApi.handleIntent(getIntent(), this);

    }

    @Override
    public void onReq(BaseReq payRequest) {

        if (payRequest.getType() == 5) {
            showLoading("支付中···");
        }
    }

    @Override
    public void onResp(final BaseResp response) {
        // Loading is hidden for every response, but only responses whose getType() is 5 get a
        // dialog; any other response leaves this activity open.
        hideLoading();
        if (response.getType() == 5) {
            // Responses of type 5 are treated as PayResp, and errCode 0 means the payment
            // succeeded.
            final PayResp result = (PayResp) response;
            if (result.errCode == 0) {
                readPayResult(result);
                HashMap<String, String> attributes = new HashMap<String, String>();
                // The goods id comes from preferences stored under SP_CURRENT_PAY_GOODS_ID, or is
                // empty when that key is missing.
                attributes.put("goodsID", PrefsUtils.getString(MGardenApplication.instance,"SP_CURRENT_PAY_GOODS_ID",""));
                attributes.put("type", "wxPay");
                // The hour of day runs from 0 to 23, so a payment at 21:30 is reported as "21".
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                attributes.put("timeInterval", hour + "");
                attributes.put("channel", AppInfo.getPlatform().getChannel());
                MobclickAgent.onEvent(this, "kernel_pay_event", attributes);
                //支付成功
                PayObservable.getInstance().notifyObservers();
            }
            ConfirmDialog pd = new ConfirmDialog(this);
            pd.setOkText("确定");

            // Finishing is tied to dismissal, so the activity stays open under the dialog until
            // the user closes it; overridePendingTransition(0, 0) after finish removes the exit
            // animation.
            pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    WXPayEntryActivity.this.finish();
                    if (response.errCode == 0) {
                        EventPoster.post(new EventData());
                        // Only receivers holding H5WebView.PAY_OK_PERMISSION get this broadcast.
                        sendBroadcast(new Intent("com.elrotro.payok"), H5WebView.PAY_OK_PERMISSION);
                    }
                    overridePendingTransition(0, 0);
                }
            });

            // errCode 0 maps to success, -1 to error, and any other code, such as -2, to cancel;
            // the message shown below uses the same mapping.
            if(response.errCode == 0){
                PayCodes.setState(PayCodes.STATE_SUCCESS+"");
            }else if(-1 == response.errCode){
                PayCodes.setState(PayCodes.STATE_ERROR+"");
            }else{
                PayCodes.setState(PayCodes.STATE_CANCEL+"");
            }

            pd.showMessage(getString(response.errCode == 0 ? R.string.pay_ok : (-1 == response.errCode ? R.string.pay_error : R.string.pay_cancel)), null, R.drawable.bg_recharge01);

        }
    }

    void readPayResult(PayResp payResult) {
        String data = payResult.extData;
    }

}
