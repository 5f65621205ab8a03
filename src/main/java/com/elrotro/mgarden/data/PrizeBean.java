/*
 * Holds one prize reply: an activity id, a user id, a target url, an open mode, an image url and
 * saveImgPath for a stored copy of the image. Every member is a plain field with a getter and
 * setter and no checks, so values are whatever the parser or caller set.
 */
package com.elrotro.mgarden.data;

import com.elrotro.mgarden.utils.netutils.NetResult;

/**
 * A prize an activity gives a user: shown as a pop-up (open mode 0) or opened as a page (1 in the
 * app, 2 in the browser).
 */
public class PrizeBean extends NetResult {
    private String activityId;
    private String uid;
    private String url;
    /**
     * An int field defaults to 0, the pop-up mode, whenever it is never set.
     */
    private int openMode;
    private String img_url;
    private String saveImgPath;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getOpenMode() {
        return openMode;
    }

    public void setOpenMode(int openMode) {
        this.openMode = openMode;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getSaveImgPath() {
        return saveImgPath;
    }

    public void setSaveImgPath(String saveImgPath) {
        this.saveImgPath = saveImgPath;
    }
}
