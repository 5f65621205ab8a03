/*
 * Holds a parsed network reply whose only payload is one PopupADInfo, read through getInfo.
 * PopupADInfo carries an id, a user id, an image url, a target url, an open mode, an interval and
 * a local path. Every member is a plain field with a getter and setter, so whatever fills the
 * object sets all values, and nothing here checks or derives one. localPath is separate from
 * img_url and holds whatever setLocalPath last stored.
 */
package com.elrotro.mgarden.data;

import com.elrotro.mgarden.utils.netutils.NetResult;

/**
 * The ad that pops up over the home screen for a user, if any.
 */
public class PopupADResponse extends NetResult {
    /**
     * Stays null until setInfo is called, so readers must check it before use.
     */
    private PopupADInfo info;

    public PopupADInfo getInfo() {
        return info;
    }

    public void setInfo(PopupADInfo info) {
        this.info = info;
    }

    /**
     * Static, so it can be created on its own without an enclosing PopupADResponse instance.
     */
    public static class PopupADInfo {
        private long id;
        private String uid;
        private String img_url;
        private String ad_url;
        private int open_mode;
        private int interval_time;
        /**
         * Camel-cased unlike the other fields; its value is whatever setLocalPath last stored.
         */
        private String localPath;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getImg_url() {
            return img_url;
        }

        public void setImg_url(String img_url) {
            this.img_url = img_url;
        }

        public String getAd_url() {
            return ad_url;
        }

        public void setAd_url(String ad_url) {
            this.ad_url = ad_url;
        }

        public int getOpen_mode() {
            return open_mode;
        }

        public void setOpen_mode(int open_mode) {
            this.open_mode = open_mode;
        }

        /** Minutes before the next pop-up. */
        public int getInterval_time() {
            return interval_time;
        }

        public void setInterval_time(int interval_time) {
            this.interval_time = interval_time;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }
    }
}
