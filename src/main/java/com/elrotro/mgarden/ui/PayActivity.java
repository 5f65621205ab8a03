/*
 * Shows one goods item's title and price, lets the user choose WeChat Pay or Alipay, and starts
 * the payment through PayHelper. The goods object arrives as a Parcelable intent extra, and it is
 * saved into and restored from the instance state so it survives recreation. The two payment rows
 * act as a pair of radio buttons by toggling the checkbox inside each row, and startPay reads
 * those checkboxes to pick the channel. Once a payment has started, the back button no longer asks
 * for confirmation. Any EventData posted on the event bus closes the screen with RESULT_OK.
 */
package com.elrotro.mgarden.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.GoodsBean;
import com.elrotro.mgarden.event.EventData;
import com.elrotro.mgarden.event.EventPoster;
import com.elrotro.mgarden.new_.pay.PayHelper;
import com.elrotro.mgarden.ui.common.BaseActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.elrotro.mgarden.utils.ToastHelper;
import com.elrotro.story.huawei.R;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付页面
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Item being paid for; it must be non-null by the time onCreate reads its kernel id, title and
     * price.
     */
    GoodsBean goods;
    TextView descText;
    TextView amountText;

    CheckBox aliPayCheckBox;
    CheckBox wxCheckBox;
    FrameLayout aliPayLayout;
    FrameLayout wxLayout;

    /**
     * Set once a payment request is sent; while it is false, onBackPressed first asks the user to
     * confirm giving up.
     */
    boolean paymentStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so finishPayWindowEvent receives events
        // only while the activity exists.
        EventPoster.register(this);
        if (savedInstanceState != null) {
            goods = savedInstanceState.getParcelable("goods");
        } else {
            goods = getIntent().getParcelableExtra("goods");
        }
        // pay_begin fires only on a fresh start and not when the activity is recreated from saved
        // state, so one visit counts once.
        if (savedInstanceState == null) {
            Map<String, String> map = new HashMap<>();
            map.put("goodsID", goods.getKernel_id());
            map.put("channel", AppUtils.getChannel(getApplicationContext()));
            MobclickAgent.onEvent(getApplicationContext(), "pay_begin", map);
        }

        setContentView(R.layout.activity_pay);

        findViewById(R.id.payButton).setOnClickListener(this);
        wxLayout = (FrameLayout) findViewById(R.id.pay_wx_layout);
        wxLayout.setOnClickListener(this);
        aliPayLayout = (FrameLayout) findViewById(R.id.pay_aliPay_layout);
        aliPayLayout.setOnClickListener(this);
        descText = (TextView) findViewById(R.id.payDes);
        amountText = (TextView) findViewById(R.id.amount);
        wxCheckBox = (CheckBox) findViewById(R.id.pay_wx);
        aliPayCheckBox = (CheckBox) findViewById(R.id.pay_aliPay);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_class_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        descText.setText(goods.getTitle());
        // The price is divided by 100 as a float, so 1990 shows as 19.9元 and 100 shows as 1.0元.
        amountText.setText(goods.getPrice() / 100f + "元");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventPoster.unregister(this);
    }

    /**
     * Any EventData ends this screen; finishing goes through runOnUiThread so it runs on the main
     * thread whichever thread posted the event.
     */
    @Subscribe
    public void finishPayWindowEvent(EventData eventData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the goods from the bundle instead of the launch intent.
        outState.putParcelable("goods", goods);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payButton:
                startPay(goods.getKernel_id(), goods.getCouponId(), goods.getParams());
                break;
            case R.id.pay_wx_layout: {
                // Before WeChat is selected, the WeChat app must be installed and report a
                // supported API level of at least the threshold below. Otherwise the Alipay row's
                // click path runs instead and a toast explains why.
                IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
                if (!api.isWXAppInstalled()) {
                    ToastHelper.showToast("未安装微信");
                    onClick(aliPayLayout);
                } else {
                    if (api.getWXAppSupportAPI() < 570425345) {
                        onClick(aliPayLayout);
                        ToastHelper.showToast("当前微信版本不支持支付功能");
                        break;
                    }
                    // The checkbox is taken as child index 1 of each row layout, so the layout
                    // must keep it there. Checking one row and unchecking the other keeps at most
                    // one method selected.
                    CheckBox cb = (CheckBox) wxLayout.getChildAt(1);
                    if (!cb.isChecked()) {
                        cb.setChecked(true);
                    }
                    CheckBox cbAli = (CheckBox) aliPayLayout.getChildAt(1);
                    if (cbAli.isChecked()) {
                        cbAli.setChecked(false);
                    }
                }
            }
            break;
            case R.id.pay_aliPay_layout: {

                // Alipay needs no install check; selecting it only checks its box and clears
                // WeChat's.
                CheckBox cb = (CheckBox) aliPayLayout.getChildAt(1);
                if (!cb.isChecked()) {
                    cb.setChecked(true);
                }
                CheckBox cbWx = (CheckBox) wxLayout.getChildAt(1);
                if (cbWx.isChecked()) {
                    cbWx.setChecked(false);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * The request map holds the stored uid and token, a channel code ("1" for WeChat, "0" for
     * Alipay), the kernel id, the coupon id only when it is non-empty, and then the extra params.
     * Because putAll runs last, an extra entry keyed uid or channel replaces the value set above.
     * With neither box checked, nothing is sent or recorded.
     */
    void startPay(String kernelId, String couponId, HashMap<String, String> params) {
        if (wxCheckBox.isChecked()) {
            Map<String, String> wxParams = new HashMap<>();
            wxParams.put("uid", PrefsUtils.getString(MGardenApplication.instance, "SP_UID_KEY"));
            wxParams.put("token", PrefsUtils.getString(MGardenApplication.instance, "SP_TOKEN_KEY"));
            wxParams.put("channel", "1");
            wxParams.put("kernelId", kernelId);
            if (!TextUtils.isEmpty(couponId)) {
                wxParams.put("couponId", couponId);
            }
            if (params != null && !params.isEmpty()) {
                wxParams.putAll(params);
            }
            PayHelper.requestWeChatPay(this, wxParams);
            // Remembers in preferences which goods is being paid for, and marks the payment as
            // started so back skips the confirmation.
            PrefsUtils.putString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", goods.getKernel_id());
            paymentStarted = true;
            Map<String, String> map = new HashMap<>();
            map.put("goodsID", goods.getKernel_id());
            map.put("type", "wxPay");
            map.put("channel", AppUtils.getChannel(MGardenApplication.instance));
            MobclickAgent.onEvent(this, "user_click_pay", map);
        } else if (aliPayCheckBox.isChecked()) {
            Map<String, String> aliParams = new HashMap<>();
            aliParams.put("uid", PrefsUtils.getString(MGardenApplication.instance, "SP_UID_KEY"));
            aliParams.put("token", PrefsUtils.getString(MGardenApplication.instance, "SP_TOKEN_KEY"));
            aliParams.put("channel", "0");
            aliParams.put("kernelId", kernelId);
            if (!TextUtils.isEmpty(couponId)) {
                aliParams.put("couponId", couponId);
            }
            if (params != null && !params.isEmpty()) {
                aliParams.putAll(params);
            }
            PrefsUtils.putString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", goods.getKernel_id());
            PayHelper.requestAliPay(this, aliParams);
            paymentStarted = true;
            Map<String, String> map = new HashMap<>();
            map.put("goodsID", goods.getKernel_id());
            map.put("type", "aliPay");
            map.put("channel", AppUtils.getChannel(MGardenApplication.instance));
            MobclickAgent.onEvent(this, "user_click_pay", map);
        } else {
            ToastHelper.showToast("选择支付方式");
        }
    }

    /**
     * Only the dialog's OK button closes the screen. PayActivity.super is needed because the call
     * sits inside the anonymous listener and must skip this override, which would reopen the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        if (!paymentStarted) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setOkText("放弃");
            confirmDialog.setCancelText("再想想");
            confirmDialog.showMessage("(>﹏<。)～呜呜呜……，您要放弃支付吗？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.buttonOk) {
                        PayActivity.super.onBackPressed();
                    }
                }
            }, R.drawable.bg_recharge01);
        } else {
            super.onBackPressed();
        }
    }
}
