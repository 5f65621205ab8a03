package com.huawei.android.hms.agent.pay.callback;

import com.huawei.android.hms.agent.common.HuaweiApiCallback;
import com.huawei.hms.support.api.pay.ProductPayResultInfo;

/**
 * 商品充值回调接口
 *
 */
public interface ProductPayCallback extends HuaweiApiCallback<ProductPayResultInfo> {}
