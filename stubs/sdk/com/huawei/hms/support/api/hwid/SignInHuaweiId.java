/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.support.api.hwid;

/**
 * No field is ever set here, so every getter gives null or 0.
 */
public class SignInHuaweiId {
    private String openId;
    private String displayName;
    private String photoUrl;
    private String accessToken;
    private String serviceCountryCode;
    private int gender;
    private int status;

    public String getOpenId() {
        return openId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getServiceCountryCode() {
        return serviceCountryCode;
    }

    public int getGender() {
        return gender;
    }

    public int getStatus() {
        return status;
    }
}
