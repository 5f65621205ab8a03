/*
 * Singleton Observable that passes a login result made outside the game to the home screen.
 */
package com.elrotro.mgarden.ad.popup;

import java.util.Observable;

/**
 * Tells the home screen of a login made elsewhere (the H5 pages): observers get the UserResult.LoginResult.
 */
public class LoginManager extends Observable {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    @Override
    public void notifyObservers(Object data) {
        // Without setChanged, Observable would skip notifying, so this makes every call reach the
        // observers.
        setChanged();
        super.notifyObservers(data);
    }
}
