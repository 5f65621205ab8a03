/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.support.api.push;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class HandleTagsResult extends Result {
    public HandleTagsResult(Status status) {
        super(status);
    }
}
