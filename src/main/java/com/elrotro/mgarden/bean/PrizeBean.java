/*
 * Carries the prize offer as a plain bean that Android can pass between components in a Parcel.
 * CREATOR rebuilds an instance by reading the three fields in exactly the order writeToParcel
 * writes them.
 */
package com.elrotro.mgarden.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The prize pop-up the server offers after a payment: an image, and the page it opens (open mode
 * 2 in the same web view).
 */
public class PrizeBean extends BResponceBean implements Parcelable {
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

    /**
     * Reads must stay in the order imgUrl, url, openMode to match writeToParcel; swapping either
     * side would put a string into the wrong field. Only these three fields travel through the
     * Parcel.
     */
    public static final Creator<PrizeBean> CREATOR = new Creator<PrizeBean>() {
        @Override
        public PrizeBean createFromParcel(Parcel in) {
            PrizeBean bean = new PrizeBean();
            bean.imgUrl = in.readString();
            bean.url = in.readString();
            bean.openMode = in.readInt();
            return bean;
        }

        @Override
        public PrizeBean[] newArray(int size) {
            return new PrizeBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(imgUrl);
        out.writeString(url);
        out.writeInt(openMode);
    }
}
