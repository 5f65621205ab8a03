package com.evmenex.sdk.model.base;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * A response from WeChat: the OpenSDK's BaseResp. A response is taken as it came.
 */
public abstract class PayResponse extends BaseResp {
    @Override
    public boolean checkArgs() {
        return true;
    }
}
