/* Stand-in for Baidu's update SDK (not served by any registry): no update is offered. */
package com.baidu.aiupdatesdk;

public interface CheckUpdateCallback {
    void onCheckUpdateCallback(UpdateInfo info);
}
