/*
 * Holds the server reply about an activity coupon: NetResult adds the shared reply fields, and
 * info carries one CouponBean. CouponBean is a plain mutable bean whose getters return whatever
 * was last set; unset numbers read 0 and unset strings read null.
 */
package com.elrotro.mgarden.data;

import com.elrotro.mgarden.utils.netutils.NetResult;

/**
 * The coupon an activity offers a user, if any.
 */
public class ActivityResponse extends NetResult {
    /**
     * Null until setInfo runs, or when the reply had no coupon, so check it before reading.
     */
    private CouponBean info;

    public CouponBean getInfo() {
        return info;
    }

    public void setInfo(CouponBean info) {
        this.info = info;
    }

    public static class CouponBean {
        private long id;
        private String uid;
        /**
         * A long kept apart from id; when it is never set it reads 0, not the -1 its getter
         * describes.
         */
        private long coupon_id;
        private int isGet;
        private String img_url;
        private String localImgPath;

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

        /** -1 when the activity has no coupon to give. */
        public long getCoupon_id() {
            return coupon_id;
        }

        public void setCoupon_id(long coupon_id) {
            this.coupon_id = coupon_id;
        }

        public int getIsGet() {
            return isGet;
        }

        public void setIsGet(int isGet) {
            this.isGet = isGet;
        }

        public String getImg_url() {
            return img_url;
        }

        public void setImg_url(String img_url) {
            this.img_url = img_url;
        }

        public String getLocalImgPath() {
            return localImgPath;
        }

        public void setLocalImgPath(String localImgPath) {
            this.localImgPath = localImgPath;
        }
    }
}
