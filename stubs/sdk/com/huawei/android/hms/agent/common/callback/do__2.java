/* Stand-in for the parts of Huawei HMSAgent that the tree lacks (not served by any registry): HMS is not present on this device. */
package com.huawei.android.hms.agent.common.callback;

/** The connect handler: told the result code of HMSAgent.connect. */
public interface do__2 {
    void do__5(int rtnCode);
}
