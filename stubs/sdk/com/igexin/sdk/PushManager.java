/* Stand-in for the Getui push SDK (not served by any registry): keeps what is registered and the tags set; a message reaches the app only when a test hands one in. */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;

import com.igexin.sdk.message.GTTransmitMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushManager {
    static final int TAG_OK = 0, TAG_TOO_MANY = 20001, TAG_NOT_INITIALIZED = 20004, TAG_EMPTY = 20006;
    private static final PushManager INSTANCE = new PushManager();

    private Context context;
    private Class<? extends Service> pushService;
    private Class<? extends GTIntentService> intentService;
    private final List<String> tags = new ArrayList<>();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only records the application context and the service class, and no service is started,
     * unlike the SDK.
     */
    public <T extends Service> void initialize(Context context, Class<T> pushService) {
        this.context = context.getApplicationContext();
        this.pushService = pushService;
    }

    public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> intentService) {
        this.intentService = intentService;
    }

    /**
     * The sn is ignored and no command result ever follows, unlike the SDK, which reports the
     * outcome to onReceiveCommandResult.
     */
    public int setTag(Context context, Tag[] tags, String sn) {
        if (pushService == null) {
            return TAG_NOT_INITIALIZED;
        }
        if (tags == null || tags.length == 0) {
            return TAG_EMPTY;
        }
        if (tags.length > 200) {
            return TAG_TOO_MANY;
        }
        this.tags.clear();
        for (Tag tag : tags) {
            this.tags.add(tag.getName());
        }
        return TAG_OK;
    }

    /** The tags set last. */
    public List<String> getTags() {
        return Collections.unmodifiableList(tags);
    }

    /** Test hook: the push server gives the app a client id. */
    public void deliverClientId(String clientId) throws Exception {
        newIntentService().onReceiveClientId(context, clientId);
    }

    /** Test hook: the push server delivers a transparent message with this payload. */
    public void deliverMessage(byte[] payload) throws Exception {
        newIntentService().onReceiveMessageData(context, new GTTransmitMessage(payload));
    }

    private GTIntentService newIntentService() throws Exception {
        if (intentService == null || context == null) {
            throw new IllegalStateException("push service not initialized");
        }
        return intentService.newInstance();
    }
}
