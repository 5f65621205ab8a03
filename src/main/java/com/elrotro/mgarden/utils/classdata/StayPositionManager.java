/*
 * Keeps one shared return-position string that pages set and later read back.
 */
package com.elrotro.mgarden.utils.classdata;

/**
 * Where the course-center pages asked to come back to, kept for the next page shown.
 */
public class StayPositionManager {
    private static final StayPositionManager instance = new StayPositionManager();
    /**
     * volatile, so a position set on one thread is seen on another. It is never null, because
     * setPosition turns null into an empty string.
     */
    private volatile String position = "";

    public static StayPositionManager getInstance() {
        return instance;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position == null ? "" : position;
    }
}
