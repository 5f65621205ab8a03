/* Stand-in for the parts of Huawei HMSAgent that the tree lacks (not served by any registry): HMS is not present on this device. */
package com.huawei.android.hms.agent.common;

public interface HuaweiApiCallback<T> {
    void onResult(int rtnCode, T result);
}
