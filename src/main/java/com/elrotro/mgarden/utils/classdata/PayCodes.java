/*
 * Posts user-behaviour records to the server in the background for the logged-in user, each tagged
 * with the page code in force. upload sends a behaviour with that page code as its origin, while
 * setState sends the page code itself as the behaviour together with a payment outcome. Replies
 * are ignored, and nothing is sent while no user is logged in.
 */
package com.elrotro.mgarden.utils.classdata;

import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import java.util.HashMap;

/**
 * The user-behaviour codes sent to the server: where a purchase started (code, set as the user
 * enters a page), what the user did there, and how a payment ended.
 */
public class PayCodes {
    public static final int HOME_CODE = 1000, TASK_CODE = 1001, EVENT_CURRICULUM = 1002, EVENT_CONTENT = 1003;
    /**
     * setState takes a String, so these ints must be turned into text before they are passed.
     */
    public static final int STATE_SUCCESS = 1, STATE_ERROR = 2, STATE_CANCEL = 3;

    /** The page code in force: the origin of a purchase started now. */
    public static volatile String code = "";

    public static void setCode(String code) {
        PayCodes.code = code;
    }

    /** Sends one behaviour code, with the page code in force, for the logged-in user. */
    public static void upload(String behaviour) {
        send(behaviour, null);
    }

    /** Sends how the payment started from the page code in force ended (STATE_*). */
    public static void setState(String state) {
        // Example: after setCode("1001"), setState("1") posts code=1001, from=1001 and state=1.
        send(code, state);
    }

    private static void send(String behaviour, String state) {
        UserInfo user = UserInfo.get();
        // A missing user or uid means no one is logged in, so the record is dropped silently.
        if (user == null || user.getUid() == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", user.getUid());
        params.put("token", user.getToken());
        params.put("code", behaviour);
        // from is read now, on the calling thread, so a later setCode does not change a record
        // already handed to the network.
        params.put("from", code);
        if (state != null) {
            params.put("state", state);
        }
        // The success handler is empty: the upload is fire-and-forget.
        NetClient.doPostBackground("myt_das/userBehaviorAction_upload.do", params, new NetClient.ResultCallback<NetResult>() {
            @Override
            public void success(NetResult result) {
            }
        });
    }
}
