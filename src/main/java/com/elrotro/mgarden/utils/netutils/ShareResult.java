/*
 * Carries a share reply on top of the common result code. It has plain getters and setters for the
 * share type, page address, title, text, image list, order id and user id, filled from the
 * server's reply.
 */
package com.elrotro.mgarden.utils.netutils;

import java.util.List;

/**
 * What the server hands out to share for an activity: the platform type, page, title, text and
 * images, and the order the share is reported for.
 */
public class ShareResult extends NetResult {
    /**
     * Kept as the number the server sends; nothing here maps it to a platform.
     */
    private int shareType;
    private String shareUrl;
    private String title;
    private String content;
    private List<String> imgs;
    private String orderId;
    private String uid;

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the same list object, not a copy.
     */
    public List<String> getImgs() {
        return imgs;
    }

    public void setImgs(List<String> imgs) {
        this.imgs = imgs;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
