/*
 * Singleton Observable that passes each login reply to whoever observes it.
 */
package com.elrotro.mgarden.ad.login;

import java.util.Observable;

/**
 * Tells the login screen of the login replies the H5 login page hands back (the reply's JSON text).
 */
public class LoginObservable extends Observable {
    private static final LoginObservable instance = new LoginObservable();

    public static LoginObservable getInstance() {
        return instance;
    }

    @Override
    public void notifyObservers(Object data) {
        // Observable delivers only after setChanged, so every reply reaches the observers.
        setChanged();
        super.notifyObservers(data);
    }
}
