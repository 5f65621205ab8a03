package com.elrotro.mgarden.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.int_.do_.if_.case_.int__2;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.course.video.VideoCharacter;
import com.elrotro.mgarden.event.EventData;
import com.elrotro.mgarden.event.EventPoster;
import com.elrotro.mgarden.ui.common.BaseActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.elrotro.mgarden.utils.AppInfo;
import com.elrotro.story.huawei.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Receives payment callback intents, shows a result dialog and finishes when that dialog is
 * dismissed.
 */
public class WXPayEntryActivity extends BaseActivity implements com.int_.do_.if_.case_.if__2 {


    private com.int_.do_.if_.case_.do__2 payApi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payApi = int__2.do__5(this, AppUtils.getAppId(getApplicationContext()));
        payApi.do__7(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first intent and it would be
        // handled again.
        setIntent(intent);
        payApi.do__7(getIntent(), this);

    }

    @Override
    public void do__5(com.int_.do_.if_.int_.do__2 payRequest) {

        if (payRequest.do__6() == 5) {
            showLoading("支付中···");
        }
    }

    @Override
    public void do__6(final com.int_.do_.if_.int_.if__2 response) {
        // Loading is hidden for every response, but only responses whose do__6() is 5 get a
        // dialog; any other response leaves this activity open.
        hideLoading();
        if (response.do__6() == 5) {
            final com.int_.do_.if_.byte_.if__2 result = (com.int_.do_.if_.byte_.if__2) response;
            if (result.do__5 == 0) {
                readPayResult(result);
                HashMap<String, String> attributes = new HashMap<String, String>();
                // goodsID falls back to an empty string when nothing is stored. timeInterval is
                // the local hour, from 0 to 23.
                attributes.put("goodsID", PrefsUtils.getString(MGardenApplication.instance,"SP_CURRENT_PAY_GOODS_ID",""));
                attributes.put("type", "wxPay");
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                attributes.put("timeInterval", hour + "");
                attributes.put("channel", AppInfo.getInstance().getChannelInfo().getChannel());
                MobclickAgent.onEvent(this, "kernel_pay_event", attributes);
                //支付成功
                VideoCharacter.getInstance().notifyObservers();
            }
            ConfirmDialog pd = new ConfirmDialog(this);
            pd.setOkText("确定");

            // Finishing happens only when the dialog is dismissed. Only code 0 posts the event and
            // the broadcast. A transition of 0,0 after finish removes the exit animation.
            pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    WXPayEntryActivity.this.finish();
                    if (response.do__5 == 0) {
                        EventPoster.post(new EventData());
                        sendBroadcast(new Intent("com.elrotro.payok"));
                    }
                    overridePendingTransition(0, 0);
                }
            });

            // Code 0 counts as success and -1 as error; any other value is reported as cancel. The
            // message below uses the same mapping.
            if(response.do__5 == 0){
                PayCodes.report(PayCodes.SUCCESS+"");
            }else if(-1 == response.do__5){
                PayCodes.report(PayCodes.ERROR+"");
            }else{
                PayCodes.report(PayCodes.CANCEL+"");
            }

            pd.showMessage(getString(response.do__5 == 0 ? R.string.pay_ok : (-1 == response.do__5 ? R.string.pay_error : R.string.pay_cancel)), null, R.drawable.bg_recharge01);

        }
    }

    void readPayResult(com.int_.do_.if_.byte_.if__2 payResult) {
        String data = payResult.int__4;
    }

}
