/*
 * Holds the server reply that lists menus: NetResult adds the shared reply fields, and list
 * carries the Menu entries in reply order. Menu is a plain mutable bean whose values read back
 * exactly as set. Unset fields keep Java's defaults, so the ints and floats read 0, parentCheck
 * reads false and the strings read null.
 */
package com.elrotro.mgarden.data;

import com.elrotro.mgarden.utils.netutils.NetResult;

import java.util.List;

/**
 * The extra menu icons the home screen shows for a user.
 */
public class MenuResponse extends NetResult {
    /**
     * May be null or empty, so check for both before iterating.
     */
    private List<Menu> list;

    public List<Menu> getList() {
        return list;
    }

    public void setList(List<Menu> list) {
        this.list = list;
    }

    public static class Menu {
        private String name;
        private String icon_url;
        /**
         * A path string separate from icon_url; nothing here links the two or fills this field.
         */
        private String iconSavePath;
        private String clickUrl;
        /**
         * An int rather than a boolean, so the caller decides what each value means.
         */
        private int isShow;
        private int positionType;
        /**
         * positionX and positionY are plain floats with no unit or range enforced here.
         */
        private float positionX;
        private float positionY;
        private boolean parentCheck;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon_url() {
            return icon_url;
        }

        public void setIcon_url(String icon_url) {
            this.icon_url = icon_url;
        }

        public String getIconSavePath() {
            return iconSavePath;
        }

        public void setIconSavePath(String iconSavePath) {
            this.iconSavePath = iconSavePath;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public void setClickUrl(String clickUrl) {
            this.clickUrl = clickUrl;
        }

        public int getIsShow() {
            return isShow;
        }

        public void setIsShow(int isShow) {
            this.isShow = isShow;
        }

        public int getPositionType() {
            return positionType;
        }

        public void setPositionType(int positionType) {
            this.positionType = positionType;
        }

        public float getPositionX() {
            return positionX;
        }

        public void setPositionX(float positionX) {
            this.positionX = positionX;
        }

        public float getPositionY() {
            return positionY;
        }

        public void setPositionY(float positionY) {
            this.positionY = positionY;
        }

        public boolean isParentCheck() {
            return parentCheck;
        }

        public void setParentCheck(boolean parentCheck) {
            this.parentCheck = parentCheck;
        }
    }
}
