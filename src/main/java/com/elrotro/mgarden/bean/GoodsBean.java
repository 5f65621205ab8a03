/*
 * Mutable goods description sent between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, and CREATOR lets Android
 * rebuild the bean.
 */
package com.elrotro.mgarden.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * The goods a pay page sells, handed from the course center to PayActivity. Price is in fen.
 */
public class GoodsBean implements Parcelable {
    private String content;
    private String kernel_id;
    private String couponId;
    private String title;
    /**
     * Fen, so 1990 means 19.90 yuan.
     */
    private int price;
    /**
     * Extra key/value pairs, sent through the parcel as a serialized HashMap.
     */
    private HashMap<String, String> params;

    public GoodsBean() {
    }

    @SuppressWarnings("unchecked")
    protected GoodsBean(Parcel in) {
        content = in.readString();
        kernel_id = in.readString();
        couponId = in.readString();
        title = in.readString();
        price = in.readInt();
        // readSerializable returns Object, so this cast is unchecked and the warning is suppressed
        // for it.
        params = (HashMap<String, String>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(kernel_id);
        dest.writeString(couponId);
        dest.writeString(title);
        dest.writeInt(price);
        dest.writeSerializable(params);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    /**
     * Android looks up this public static field by name to recreate the bean from a parcel.
     */
    public static final Creator<GoodsBean> CREATOR = new Creator<GoodsBean>() {
        @Override
        public GoodsBean createFromParcel(Parcel in) {
            return new GoodsBean(in);
        }

        @Override
        public GoodsBean[] newArray(int size) {
            return new GoodsBean[size];
        }
    };

    public void setContent(String content) {
        this.content = content;
    }

    public String getKernel_id() {
        return kernel_id;
    }

    public void setKernel_id(String kernel_id) {
        this.kernel_id = kernel_id;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}
