/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.support.api.client;

public class Result {
    private final Status status;

    public Result(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
