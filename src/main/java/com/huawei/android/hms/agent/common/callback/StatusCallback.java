package com.huawei.android.hms.agent.common.callback;

/**
 * 回调接口
 *
 */
public interface StatusCallback {
    /**
     * 定义 回调
     *
     * @param code 回调的响应码
     */
    public void onCode(int code);
}
