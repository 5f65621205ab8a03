/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.support.api.entity.pay;

public class PayReq {
    public String productName;
    public String productDesc;
    public String merchantId;
    public String applicationID;
    public String amount;
    public String requestId;
    public String country;
    public String currency;
    public int validTime;
    public String urlVer;
    public int sdkChannel;
    public String url;
    public String sign;
    public String merchantName;
    public String serviceCatalog;
    public String extReserved;
}
