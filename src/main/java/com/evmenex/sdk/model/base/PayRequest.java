package com.evmenex.sdk.model.base;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * A request to WeChat: the OpenSDK's BaseReq.
 */
public abstract class PayRequest extends BaseReq {
}
