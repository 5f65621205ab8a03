/*
 * Wraps an HMS HuaweiApiClient for push as a lazily created singleton. The constructor builds the
 * client, and connect starts the connection from an activity. The client then calls onConnected,
 * which asks for a push token and, once the token result arrives, sets a VERSION_CODE tag. The
 * callbacks nest, so the tag call only runs after the token request has answered, and failures are
 * swallowed at every step.
 */
package com.elrotro.mgarden.huaweipush;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HandleTagsResult;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;

import java.util.HashMap;
import java.util.Map;

public class HuaweiPushClient implements HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener {

    /**
     * Holds the shared instance; the context passed on the first getInstance call is the one used
     * to build the client.
     */
    static HuaweiPushClient instance;

    /**
     * Stays null if building the client throws, in which case connect does nothing.
     */
    private HuaweiApiClient apiClient;

    private HuaweiPushClient(Context context) {
        // The literal contains "huawei", so this test always passes and the client is always
        // built.
        if ("huaweiSt".contains("huawei")) {
            initApiClient(context);
        }
    }

    public static HuaweiPushClient getInstance(Context context) {
        if (instance == null) {
            synchronized (HuaweiPushClient.class) {
                instance = new HuaweiPushClient(context);
            }
        }
        return instance;
    }

    /** Connects to HMS; once connected, the push token is asked for and the tags are set. */
    public void connect(Activity activity) {
        if (apiClient != null) {
            apiClient.connect(activity);
        }
    }

    private void initApiClient(Context context) {
        try {
            apiClient = new HuaweiApiClient.Builder(context)
                    .addApi(HuaweiPush.PUSH_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected() {
        try {
            // The token result is not read; receiving it only triggers the tag request.
            PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(apiClient);
            tokenResult.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Object o) {
                    TokenResult result = (TokenResult) o;
                    handleTokenResult(result);
                }

                public void handleTokenResult(TokenResult result) {
                    try {
                        Map tags = new HashMap();
                        // The same "68" value that MTGTIntentService sends as one of its tags.
                        tags.put("VERSION_CODE", "68");
                        PendingResult<HandleTagsResult> tagResult =
                                HuaweiPush.HuaweiPushApi.setTags(apiClient, tags);
                        tagResult.setResultCallback(new ResultCallback() {
                            @Override
                            public void onResult(Object o) {
                                HandleTagsResult result = (HandleTagsResult) o;
                                handleTagsResult(result);
                            }

                            public void handleTagsResult(HandleTagsResult result) {
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }



}
