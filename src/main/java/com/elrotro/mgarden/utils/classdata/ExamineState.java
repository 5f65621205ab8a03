/*
 * Holds app-wide review and mode flags behind a lazily created singleton, and provides the account
 * reset that sends the user back to the login screen. examine and serverExamine are persisted in
 * the local preferences and default to true only on iOS. playBg is read once from the same
 * preferences and defaults to true. offlineMode and localOnly live only in memory and start false.
 */
package com.elrotro.mgarden.utils.classdata;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.netutils.UserInfo;

//审核状态
public class ExamineState {
    private boolean examine;
    private boolean serverExamine;
    private static ExamineState instance;
    private boolean playBg;
    private boolean offlineMode;
    private boolean localOnly;

    /**
     * Not synchronised. The first call must come after Gdx.app exists, because that call loads the
     * stored values.
     */
    public static ExamineState getInstance(){
        if(instance == null) {
            instance = new ExamineState();
            instance.examine = Gdx.app.getPreferences("local").getBoolean("isExamine", Gdx.app.getType() == Application.ApplicationType.iOS);
            instance.serverExamine = Gdx.app.getPreferences("local").getBoolean("isServerExamine", Gdx.app.getType() == Application.ApplicationType.iOS);
            instance.playBg = Gdx.app.getPreferences("local").getBoolean("isPlayBG", true);
            instance.offlineMode = false;
        }
        return instance;
    }

    public boolean isServerExamine() {
        return serverExamine;
    }

    /**
     * The two review setters write through to the local preferences and flush, so their values
     * survive restarts; the offlineMode and localOnly setters do not.
     */
    public void setServerExamine(boolean serverExamine) {
        this.serverExamine = serverExamine;
        Preferences prefs = Gdx.app.getPreferences("local");
        prefs.putBoolean("isServerExamine", serverExamine);
        prefs.flush();
    }

    public boolean isExamine() {
        return examine;
    }

    public void setExamine(boolean examine) {
        this.examine = examine;
        Preferences prefs = Gdx.app.getPreferences("local");
        prefs.putBoolean("isExamine", examine);
        prefs.flush();
    }

    public boolean isPlayBg() {
        return playBg;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }

    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }

    /**
     * Clears the in-memory token and the stored token and password, then navigates. If no login
     * screen exists yet, it creates one, sets fromOtherDevice to the opposite of localOnly, shows
     * it through resourceLoader and switches away from the current stage. If one exists, it
     * switches to that screen with fromOtherDevice true, unless it is already shown. The stage
     * left behind is disposed in the completion runnable.
     */
    public static void resetAccount() {
        UserInfo.get().setToken(null);
        Preferences prefs = Prefs.getUserPrefs();
        prefs.remove("token");
        prefs.remove("password");
        prefs.flush();

        if (GameApp.getInstance().gameScreen == null) {
            GameApp.getInstance().gameScreen = new LoginScreen();
            if (ExamineState.getInstance().isLocalOnly()) {
                GameApp.getInstance().gameScreen.setFromOtherDevice(false);
            } else {
                GameApp.getInstance().gameScreen.setFromOtherDevice(true);
            }
            GameApp.getInstance().resourceLoader.show(GameApp.getInstance().gameScreen);
            final BaseStage stage = GameApp.getInstance().getScreen();
            StageSwitcher.lastLoadTime = 0;
            StageSwitcher.load(stage, GameApp.getInstance().resourceLoader, new Runnable() {
                @Override
                public void run() {
                    stage.dispose();
                }
            });
        } else {
            if (GameApp.getInstance().getScreen() != GameApp.getInstance().gameScreen) {
                final BaseStage stage = GameApp.getInstance().getScreen();
                GameApp.getInstance().gameScreen.setFromOtherDevice(true);
                StageSwitcher.lastLoadTime = 0;
                StageSwitcher.load(stage, GameApp.getInstance().gameScreen, new Runnable() {
                    @Override
                    public void run() {
                        stage.dispose();
                    }
                });
            }
        }
    }
}
