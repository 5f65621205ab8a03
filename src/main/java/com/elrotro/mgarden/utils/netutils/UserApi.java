/*
 * Builds one form map per account request and posts it to its userAction endpoint through
 * NetClient, handing the caller's callback on unchanged. login, register, sendSmsCode and
 * resetPassword identify the user by phone. updateUserInfo needs the uid and token of a logged-in
 * user instead.
 */
package com.elrotro.mgarden.utils.netutils;

import java.util.HashMap;

/**
 * The account requests. The callback's type argument is the reply's class: UserResult.LoginResult
 * for login, RegisterResult for register, UpdateInfoResult for updateUserInfo, NetResult else.
 */
public class UserApi {
    public static void login(String phone, String password, NetClient.ResultCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("password", password);
        // Phone and password go into the map as given; nothing here checks or transforms them.
        NetClient.doPost("myt_market/userAction_login.do", params, callback);
    }

    /** Registers a phone with the SMS code sent to it. */
    public static void register(String phone, String password, String code, NetClient.ResultCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("code", code);
        NetClient.doPost("myt_market/userAction_register.do", params, callback);
    }

    /**
     * The code this sends is what register and resetPassword then take as code.
     */
    public static void sendSmsCode(String phone, NetClient.ResultCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        NetClient.doPost("myt_market/userAction_sendSmsCode.do", params, callback);
    }

    /** Sets a new password for a phone, proved by the SMS code sent to it. */
    public static void resetPassword(String phone, String password, String code, NetClient.ResultCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("code", code);
        NetClient.doPost("myt_market/userAction_resetPassword.do", params, callback);
    }

    /** Changes one profile field: key is "user.alias", "user.sex" or "user.birthday". */
    public static void updateUserInfo(String uid, String token, String key, String value, NetClient.ResultCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        // key becomes the parameter name itself, so each call sends exactly one field besides uid
        // and token.
        params.put(key, value);
        NetClient.doPost("myt_market/userAction_updateUserInfo.do", params, callback);
    }
}
