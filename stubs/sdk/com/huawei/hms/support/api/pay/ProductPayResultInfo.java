/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.support.api.pay;

public class ProductPayResultInfo extends PayResultInfo {
    public ProductPayResultInfo(int returnCode, String errMsg) {
        super(returnCode, errMsg);
    }
}
