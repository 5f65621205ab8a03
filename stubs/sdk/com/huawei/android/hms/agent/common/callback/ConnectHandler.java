/* Stand-in for the parts of Huawei HMSAgent that the tree lacks (not served by any registry): HMS is not present on this device. */
package com.huawei.android.hms.agent.common.callback;

/** The connect handler: told the result code of HMSAgent.connect. */
public interface ConnectHandler {
    void onConnect(int rtnCode);
}
