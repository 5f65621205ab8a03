package com.huawei.android.hms.agent.hwid.callback;

import com.huawei.android.hms.agent.common.HuaweiApiCallback;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;

/**
 * 登录回调接口定义
 *
 */
public interface SignInCallback extends HuaweiApiCallback<SignInHuaweiId> {
}
