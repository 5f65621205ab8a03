/*
 * One app-wide Observable, whose notifyObservers marks the state changed first;
 * java.util.Observable skips notifying while hasChanged is false.
 */
package com.elrotro.mgarden.course;

import java.util.Observable;

/**
 * Tells the lesson screens that a payment went through, so they load their lessons again.
 */
public class PayObservable extends Observable {
    private static final PayObservable instance = new PayObservable();

    public static PayObservable getInstance() {
        return instance;
    }

    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
}
