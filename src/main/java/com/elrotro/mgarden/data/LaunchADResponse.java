/*
 * Holds the server reply about a launch ad: NetResult adds the shared reply fields, and info
 * carries one LaunchADInfo. LaunchADInfo is a plain mutable bean, and each getter returns its
 * field as last set. Fields that are never set keep Java's defaults, so id and delay read 0, both
 * flags read false and the strings read null.
 */
package com.elrotro.mgarden.data;

import com.elrotro.mgarden.utils.netutils.NetResult;

/**
 * The ad shown while the game starts, if any.
 */
public class LaunchADResponse extends NetResult {
    /**
     * Null before setInfo runs or when the reply carries no ad, so check it before use.
     */
    private LaunchADInfo info;

    public LaunchADInfo getInfo() {
        return info;
    }

    public void setInfo(LaunchADInfo info) {
        this.info = info;
    }

    public static class LaunchADInfo {
        private long id;
        private String img_url;
        private String ad_url;
        /**
         * An int code with no values defined here, so any check on it lives with the caller.
         */
        private int open_mode;
        /**
         * When unset, the delay reads 0 seconds.
         */
        private int delay;
        private boolean defaultAD;
        /**
         * Set apart from defaultAD, so both flags can be true at once.
         */
        private boolean launchPage;
        private String localPath;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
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

        /** Seconds the ad stays. */
        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        /** A default ad is an image of the game's own assets (localPath), not a download. */
        public boolean isDefaultAD() {
            return defaultAD;
        }

        public void setDefaultAD(boolean defaultAD) {
            this.defaultAD = defaultAD;
        }

        public boolean isLaunchPage() {
            return launchPage;
        }

        public void setLaunchPage(boolean launchPage) {
            this.launchPage = launchPage;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }
    }
}
