package com.elrotro.mgarden.bean;

/**
 * The prize pop-up the server offers after a payment: an image, and the page it opens (open mode
 * 2 in the same web view).
 */
public class PrizeBean extends BResponceBean {
    private String imgUrl;
    private String url;
    private int openMode;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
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
}
