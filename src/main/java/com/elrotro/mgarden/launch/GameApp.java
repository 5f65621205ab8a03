/*
 * Acts as the libGDX application entry point. On create it runs the start callback, starts asset
 * and user setup, builds the startup stages, then shows either a launch ad page or the
 * StartupVideoScene. setScreen swaps the single current stage, routes input to it and hooks
 * keyboard-focus handling, while render advances asset loading and drives act, draw and back-key
 * handling each frame. Keyboard layout changes arrive through adjustForKeyboard and lift the
 * current stage's root so the focused actor stays above the keyboard. A static instance, set in
 * the constructor and cleared in dispose, lets other code reach the app; dispose tears down
 * observers, caches and the held stages.
 */
package com.elrotro.mgarden.launch;

import cn.mirato.algorithm.SqljetDatabaseOpenHelper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.data.LaunchADResponse;
import com.elrotro.mgarden.ad.popup.LaunchAdPage;
import com.elrotro.mgarden.course.BaseLessonScreen;
import com.elrotro.mgarden.course.PayObservable;
import com.elrotro.mgarden.level.english.EnglishLevelScene;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.settings.ParentScene;
import com.elrotro.mgarden.settings.ProfileScreen;
import com.elrotro.mgarden.settings.SettingsPage;
import com.elrotro.mgarden.ad.screen.ClassCouponCard;
import com.elrotro.mgarden.ad.screen.LoadingScreen;
import com.elrotro.mgarden.ad.screen.StartupVideoScene;
import com.elrotro.mgarden.utils.UserHelper;
import com.elrotro.mgarden.utils.classdata.AppState;
import com.elrotro.mgarden.utils.classdata.ExamineState;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.classdata.PresetLoader;
import com.elrotro.mgarden.utils.guide.ActorHelper;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.SceneLinkButton;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.netutils.AppAction;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.utils.platform.ChangeNotifier;
import com.elrotro.mgarden.utils.platform.LayoutChangeListener;

import java.io.File;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

public class GameApp implements ApplicationListener, LayoutChangeListener, Observer {

    /**
     * Run first thing in create, before any asset loading or stage creation.
     */
    private Runnable startCallback;
    /**
     * Set by the most recent constructor and cleared in dispose, so getInstance returns null
     * before construction and after teardown.
     */
    private static GameApp instance ;

    /**
     * Static, so both values outlive a dispose/create cycle in the same process; launchTime starts
     * at class load.
     */
    static  boolean adShown = false;
    static long launchTime = System.currentTimeMillis();

    /**
     * The field names don't follow their types; create builds resourceLoader, loginScreen,
     * gameScreen and loadingScreen, and the other public stages are left for other code to assign.
     */
    public LoginScreen gameScreen;
    public EnglishLevelScene splashScreen;
    public LaunchAdPage adScreen;
    public ClassCouponCard loginScreen;
    public LoadingScreen resourceLoader;
    public StartupVideoScene loadingScreen;
    public ProfileScreen dialogScreen;
    public SettingsPage popupScreen;
    public BaseStage tipScreen;
    /**
     * Changed only through setScreen and dispose.
     */
    private BaseStage currentStage;
    public BaseStage overlayStage;

    /**
     * Exposed through synchronized getters; this class never adds to these sets itself.
     */
    HashSet<String> requestedResources = new HashSet<String>();
    HashSet<String> failedResources = new HashSet<String>();
    AssetLoader assetManager = AssetLoader.getInstance();
    /**
     * Written by adjustForKeyboard and read by the focus listener that setScreen installs.
     */
    boolean keyboardVisible = false;
    float keyboardHeight = 0;

    public synchronized HashSet<String> getRequestedResources() {
        return requestedResources;
    }

    public synchronized HashSet<String> getFailedResources() {
        return failedResources;
    }

    public static GameApp getInstance() {
        return instance;
    }

    public GameApp(Runnable callback) {
        startCallback=callback;
        instance = this;
    }

    /**
     * Copies the bundled login music into the platform root once, then records its absolute path
     * in preferences. It copies to a temp name and renames afterwards, so an interrupted copy
     * leaves no bgm_login.mp3 and the exists check retries on the next launch. Errors are printed
     * and ignored.
     */
    void cacheLoginMusic() {
        try {
            File file = new File(AppInfo.getPlatform().getRootPath()+"bgm_login.mp3");
            if (!file.exists()) {
                Gdx.files.internal("music/bgm/bgm_login.mp3").copyTo(Gdx.files.absolute(AppInfo.getPlatform().getRootPath()+"bgm_login_temp.mp3"));
                Gdx.files.absolute(AppInfo.getPlatform().getRootPath()+"bgm_login_temp.mp3").file().renameTo(new File(AppInfo.getPlatform().getRootPath()+"bgm_login.mp3"));
                Preferences preferences = Prefs.getPreferences();
                preferences.putString("LoginMusicPath", Gdx.files.absolute(AppInfo.getPlatform().getRootPath()+"bgm_login.mp3").file().getAbsolutePath());
                preferences.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void create() {
        // Runs before everything else in create, so whatever it prepares is ready for the setup
        // below.
        startCallback.run();

        // Presets load only on non-Android platforms; the null check covers a missing Gdx.app.
        if (Gdx.app != null && Gdx.app.getType() != Application.ApplicationType.Android) {
            PresetLoader.loadPresets();
        }
        // Registers for notifications, which arrive in update().
        ChangeNotifier.getInstance(Gdx.app).addObserver(this);
        // The file copy runs on the executor, off the render thread.
        AppState.executor.execute(new Runnable(){

            @Override
            public void run() {
                cacheLoginMusic();
            }
        });
        // load assets
        assetManager.load(R.common.class);
        assetManager.preload("login/img/login.atlas");
        UserHelper.prepareUser(AppInfo.getPlatform().getFlavor());
        // receive keyboard layout changes
        AppInfo.setLayoutChangeListener(this);
        AppAction.checkShowStatus();
        UserInfo.init(null);
        // These three must exist before StartupVideoScene, which takes them as constructor
        // arguments.
        resourceLoader = new LoadingScreen();
        loginScreen = new ClassCouponCard("", "");
        gameScreen = new LoginScreen();
        loadingScreen = new StartupVideoScene(gameScreen, resourceLoader, loginScreen);

        //开屏广告隔30分钟显示一次
        if (adShown && Math.abs(System.currentTimeMillis() - launchTime) >= 1800000)  {
            adShown = false;
            launchTime = System.currentTimeMillis();
        }

        //是否跳过展示启动广告
        if(!adShown && !shouldSkipLaunchAd()) {
            if(!adShown) {
                // Marked before the asynchronous request, so another create during loading does
                // not request a second ad.
                adShown = true;
                AppState.getInstance().loadLaunchAd(new AppState.LaunchAdCallback() {
                    @Override
                    public void onLaunchAd(final LaunchADResponse.LaunchADInfo adInfo) {
                        // The ad callback may come from another thread, so the stage work is
                        // posted to the render thread.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // A null ad or a failing LaunchAdPage constructor both fall back
                                // to the loading screen, so startup still reaches a stage.
                                if (adInfo != null) {
                                    try {
                                        adScreen = new LaunchAdPage(adInfo);
                                        // When the ad finishes, the page fades to 0.3 alpha over
                                        // 0.3 s and then hands over to the loading screen. The
                                        // null checks cover dispose having cleared adScreen in the
                                        // meantime.
                                        adScreen.setFinishCallback(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (adScreen != null) {
                                                    adScreen.addAction(Actions.sequence(
                                                            Actions.alpha(0.3f, 0.3f),
                                                            Actions.run(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    loadingScreen.setDelay(0);
                                                                    setScreen(loadingScreen);
                                                                    // Disposed only after setScreen, once the ad page is
                                                                    // no longer the current stage.
                                                                    if (adScreen != null) {
                                                                        adScreen.dispose();
                                                                        adScreen = null;
                                                                    }
                                                                }
                                                            })));
                                                }
                                            }
                                        });
                                        setScreen(adScreen);
                                    } catch (Exception e) {
                                        setScreen(loadingScreen);
                                    }
                                } else {
                                    setScreen(loadingScreen);
                                }
                            }
                        });
                    }
                });
            }
        }else {
            setScreen(loadingScreen);
        }
    }

    //iOS版上架审核时,跳过启动广告
    boolean shouldSkipLaunchAd() {
        // True only on iOS while the examine state is set.
        if (Gdx.app.getType() == Application.ApplicationType.iOS && ExamineState.getInstance().isExamine()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The previous stage is not disposed here; whoever created it keeps ownership. A null stage is
     * accepted and leaves input unbound.
     */
    public void setScreen(final BaseStage stage) {

        try {
            // A BaseLessonScreen being left gets resume() called on it. Exceptions are swallowed so
            // the switch still happens.
            if (currentStage != null && currentStage instanceof BaseLessonScreen) {
                currentStage.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.currentStage = stage;
        Gdx.input.setInputProcessor(currentStage);
        if (currentStage != null) {
            currentStage.addListener(new FocusListener() {
                @Override
                public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                    try {
                        // Acts only while the last adjustForKeyboard call reported the keyboard as
                        // visible.
                        if (focused && actor != null && keyboardVisible && currentStage != null) {
                            // Example: keyboard top at stage y=300, focused actor's bottom at
                            // y=100, root at y=0: the root moves to 300+0-100=200, which lifts the
                            // actor's bottom to 300. Actors already above the keyboard are left
                            // alone.
                            Vector2 newPos = currentStage.screenToStageCoordinates(new Vector2(0, keyboardHeight));
                            Vector2 actorPos = actor.localToStageCoordinates(new Vector2(0, 0));
                            Gdx.app.log("MT", newPos.y + "###" + actorPos.y);
                            if (actorPos.y < newPos.y) {
                                currentStage.getRoot().setY(newPos.y + currentStage.getRoot().getY() - actorPos.y);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Settings mode is on only while a ParentScene or SettingsPage is current and is switched
        // off for any other stage.
        if (currentStage instanceof ParentScene || currentStage instanceof SettingsPage) {
            ChangeNotifier.getInstance(Gdx.app).setSettingsMode(true);
        } else {
            ChangeNotifier.getInstance(Gdx.app).setSettingsMode(false);
        }
    }

    public BaseStage getScreen() {
        return currentStage;
    }

    @Override
    public void resize(int width, int height) {
        // Only the current stage's viewport is updated; other held stages are not resized here.
        if (currentStage != null) {
            currentStage.getViewport().update(width, height);
        }
    }

    @Override
    public void render() {
        try {
            // Runs before the stage null check, so queued assets keep loading even when no stage
            // is shown.
            assetManager.update();

            // clear the screen
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            if (currentStage != null) {
                currentStage.act();
                currentStage.draw();
                // isKeyJustPressed fires once per press, so holding the key does not repeat the
                // back action.
                handleBackKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleBackKey() {
        // Android BACK and desktop ESCAPE are treated alike.
        if (Gdx.input.isKeyJustPressed(Input.Keys.BACK) || Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            if (currentStage != null) {
                currentStage.handleBackPress();
            }
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        //recover input stage binding
        if (currentStage != null) {
            // Restores input routing to the current stage after the app comes back.
            Gdx.input.setInputProcessor(currentStage);
            if (currentStage.paused) {
                currentStage.enableAllTouch();
                if (ExamineState.getInstance().isPlayBg()) {
                    // paused is cleared only when background play is on; otherwise it stays set
                    // and touch is re-enabled again on the next resume.
                    currentStage.paused = false;
                }
            }
        }
    }

    @Override
    public void adjustForKeyboard(boolean visible, float height) {
        try {
            // Stored even when no stage exists, so focus changes after a later setScreen use the
            // latest keyboard state.
            keyboardHeight = height;
            keyboardVisible = visible;
            if (currentStage != null) {
                Actor actor = currentStage.getKeyboardFocus();
                if (actor != null) {
                    if (visible) {
                        Vector2 newPos = currentStage.screenToStageCoordinates(new Vector2(0, keyboardHeight));
                        Vector2 actorPos = actor.localToStageCoordinates(new Vector2(0, 0));
                        Gdx.app.log("MT", newPos.y + "###" + actorPos.y);
                        if (actorPos.y < newPos.y) {
                            currentStage.getRoot().setY(newPos.y + currentStage.getRoot().getY() - actorPos.y);
                        }
                    } else {
                        // Hiding the keyboard puts the root back at (0,0), undoing any earlier
                        // lift.
                        currentStage.getRoot().setPosition(0, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dispose() {
        // Observers are removed first, so no notification reaches stages while they are being
        // disposed.
        ChangeNotifier.getInstance(Gdx.app).deleteObserver(this);
        AppState.getInstance().deleteObservers();
        SqljetDatabaseOpenHelper.getInstance().deleteObservers();
        PayObservable.getInstance().deleteObservers();

        SceneLinkButton.clearCache();
        ActorHelper.clearCache();

        if (loadingScreen != null) {
            loadingScreen.dispose();
        }
        if (resourceLoader != null) {
            resourceLoader.dispose();
        }
        if (gameScreen != null) {
            gameScreen.dispose();
        }
        if (overlayStage != null) {
            overlayStage.dispose();
        }
        if (tipScreen != null) {
            tipScreen.dispose();
        }
        if (popupScreen != null) {
            popupScreen.dispose();
        }
        if (splashScreen != null) {
            splashScreen.dispose();
        }
        if (loginScreen != null) {
            loginScreen.dispose();
        }
        if (adScreen != null) {
            adScreen.dispose();
            // Nulled at once, so the ad finish callback's null checks skip the disposed page.
            adScreen = null;
        }
        try {
            // Kept in its own try, so an exception here does not stop the rest of teardown.
            if (currentStage != null) {
                currentStage.dispose();
                currentStage = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingScreen = null;
        resourceLoader = null;
        gameScreen = null;
        overlayStage = null;
        tipScreen = null;
        popupScreen = null;
        splashScreen = null;
        loginScreen = null;

        assetManager.dispose();
        UserInfo.dispose();
        StageToast.disposeAll();
        // Unbinding input and the layout listener stops callbacks into the torn-down app; clearing
        // instance makes getInstance return null.
        Gdx.input.setInputProcessor(null);
        AppInfo.setLayoutChangeListener(null);
        instance = null;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The argument is turned into a string by concatenation, so a null argument becomes "null"
        // and does not match. Only a current ClassCouponCard reacts, by handling it as a back
        // press.
        if ("2".equalsIgnoreCase(arg + "")) {
            if (currentStage instanceof ClassCouponCard) {
                currentStage.handleBackPress();
            }
        }
    }
}
