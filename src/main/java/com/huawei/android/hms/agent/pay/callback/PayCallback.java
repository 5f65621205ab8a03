package com.huawei.android.hms.agent.pay.callback;

import com.huawei.android.hms.agent.common.HuaweiApiCallback;
import com.huawei.hms.support.api.pay.PayResultInfo;

/**
 * 充值回调接口
 *
 */
public interface PayCallback extends HuaweiApiCallback<PayResultInfo> {}
