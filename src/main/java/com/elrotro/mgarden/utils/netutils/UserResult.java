/*
 * Gives account replies a common base over NetResult. LoginResult adds the user and two progress
 * lists, RegisterResult inherits all of that, and UpdateInfoResult carries only the user.
 */
package com.elrotro.mgarden.utils.netutils;

import java.util.List;
import java.util.Map;

/**
 * Replies of the account requests (UserApi).
 */
public class UserResult extends NetResult {
    /** A login: the user, and the progress the server holds for the chapters (ch) and classes (cls). */
    public static class LoginResult extends UserResult {
        private UserInfo info;
        /**
         * Each entry is a map of string fields as sent; no keys are fixed here.
         */
        private List<Map<String, String>> ch;
        private List<Map<String, String>> cls;

        public UserInfo getInfo() {
            return info;
        }

        public void setInfo(UserInfo info) {
            this.info = info;
        }

        public List<Map<String, String>> getCh() {
            return ch;
        }

        public void setCh(List<Map<String, String>> ch) {
            this.ch = ch;
        }

        public List<Map<String, String>> getCls() {
            return cls;
        }

        public void setCls(List<Map<String, String>> cls) {
            this.cls = cls;
        }
    }

    /** A registration: the new user. */
    public static class RegisterResult extends LoginResult {
    }

    /** A profile change: the user as the server now holds it. */
    public static class UpdateInfoResult extends UserResult {
        /**
         * A field separate from LoginResult's info, since UpdateInfoResult does not extend
         * LoginResult.
         */
        private UserInfo info;

        public UserInfo getInfo() {
            return info;
        }

        public void setInfo(UserInfo info) {
            this.info = info;
        }
    }
}
