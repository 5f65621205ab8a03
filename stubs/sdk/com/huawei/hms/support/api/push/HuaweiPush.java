/* Stand-in for the Huawei HMS 2.x SDK (not served by any registry): HMS is not present on this device. */
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;

import java.util.Map;

/** Without HMS there is no push token, and tags cannot be set. */
public class HuaweiPush {
    public static final Object PUSH_API = new Object();
    public static final HuaweiPushApi HuaweiPushApi = new HuaweiPushApi();

    public static class HuaweiPushApi {
        /**
         * With isConnected always false, every call fails and no token is ever delivered.
         */
        public PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            return new PendingResult<>(new TokenResult(new Status(client.isConnected() ? 0 : 907135000, "HMS not connected")));
        }

        public PendingResult<HandleTagsResult> setTags(HuaweiApiClient client, Map<String, String> tags) {
            return new PendingResult<>(new HandleTagsResult(new Status(client.isConnected() ? 0 : 907135000, tags.size() + " tags not set")));
        }
    }
}
