/*
 * Base for the app's screens: a stage on a 1423 by 800 world scaled to fill the height, holding
 * shared asset and sound helpers, the music it started, and a link to the previous stage. It
 * measures where the screen edges fall in the world so subclasses can keep UI inside the visible
 * area. Teardown walks the actor tree, disposing disposable actors, then sounds, music, the
 * previous-stage links and the batch. It also handles back presses, link opening, login
 * redirection and letter filtering for one Android input method.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.ad.popup.HomeScreen;
import com.elrotro.mgarden.ad.popup.LaunchAdPage;
import com.elrotro.mgarden.ad.popup.UriHandler;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.ad.screen.LoadingScreen;
import com.elrotro.mgarden.ad.screen.StartupVideoScene;
import com.elrotro.mgarden.utils.classdata.AppState;
import com.elrotro.mgarden.utils.classdata.ExamineState;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.LinkedList;
import java.util.Map;

public abstract class BaseStage extends Stage {
    /**
     * Music started by playMusic; non-looping entries leave when they finish, and the rest stay
     * until setPaused or dispose disposes them.
     */
    private Array<Music> musicList = new Array<Music>();
    protected AssetLoader assets = AssetLoader.getInstance();
    protected SoundBank soundBank;

    /**
     * Stage shown before this one; disposeChain clears these links along the chain.
     */
    public BaseStage previous;
    public boolean paused;
    private float leftInset;
    private float rightInset;

    /**
     * Screen point (0,0) is mapped into stage coordinates to find where the left screen edge sits
     * in the world. With fillY the world can be wider or narrower than the screen, so this x may
     * be negative or positive, and the getters clamp it. rightInset mirrors it from the stage
     * width.
     */
    public BaseStage() {
        super(new ScalingViewport(Scaling.fillY, 1423, 800), new PolygonSpriteBatch());
        Vector2 v = new Vector2();
        screenToStageCoordinates(v);
        leftInset = v.x;
        rightInset = this.getWidth() - leftInset;
        Gdx.app.log("left", leftInset + "");
        Gdx.app.log("right", rightInset + "");
        soundBank = new SoundBank();
    }

    /**
     * In landscape the scale is the share of width left after removing the left inset from both
     * sides: width 1423 with inset 100 gives (1423 - 200) / 1423, about 0.86. Portrait or square
     * screens keep 1.
     */
    public float getUiScale() {
        float stageSale = 1f;
        if (Gdx.graphics.getWidth() > Gdx.graphics.getHeight()) {
            stageSale *= ((this.getWidth() - getLeftInset() * 2) / this.getWidth());
        }
        return stageSale;
    }

    public abstract void buildContent();

    /**
     * A negative inset, where the screen shows more than the world, reads as 0.
     */
    public float getLeftInset() {
        if (leftInset < 0) {
            return 0;
        }
        return leftInset;
    }

    /**
     * Clamped so the right edge never lies beyond the stage width.
     */
    public float getRightInset() {
        float width = this.getWidth();
        if (rightInset > width) {
            return width;
        }
        return rightInset;
    }

    /**
     * The url is resolved through AssetLoader. Non-looping music removes itself from musicList and
     * is disposed when it ends, so the returned instance is no longer usable after completion.
     */
    public Music playMusic(String url, boolean loop, float volume, float pitch) {
        FileHandle file = AssetLoader.getInstance().resolvePath(url);
        Music music = Gdx.audio.newMusic(file);
        music.setLooping(loop);
        music.setVolume(volume);
        if (!loop)
            music.setOnCompletionListener(new Music.OnCompletionListener() {
                @Override
                public void onCompletion(Music music) {
                    musicList.removeValue(music, true);
                    music.dispose();
                }
            });
        music.play();
        musicList.add(music);
        return music;
    }

    public Array<Music> getMusicList() {
        return musicList;
    }

    public void addActors(Actor... actor) {
        for (Actor a : actor) {
            addActor(a);
        }
    }

    /**
     * An exception during the walk is printed, and the actors not yet reached keep their previous
     * touch setting.
     */
    public void enableAllTouch() {
        try {
            enableTouchRecursive(getRoot());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables touch on the root and every descendant. Leaves are set by their parent's loop, and
     * groups are also set again by their own recursive call.
     */
    static void enableTouchRecursive(Actor root) {
        if (root != null) {
            root.setTouchable(Touchable.enabled);
            if (root instanceof Group) {
                for (Actor child : ((Group) root).getChildren()) {
                    child.setTouchable(Touchable.enabled);
                    if (child instanceof Group) {
                        enableTouchRecursive(child);
                    }
                }
            }
        }
    }

    /**
     * Every tracked music is disposed and the list emptied whatever the flag, so resuming does not
     * restart earlier music. Sounds are stopped only when pausing.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        for (Music m : musicList) {
            m.dispose();
        }
        musicList.clear();
        if (paused) {
            soundBank.stopAll();
        }
    }

    /**
     * Same as setPaused(false), which also disposes any tracked music.
     */
    public void resume() {
        setPaused(false);
    }

    @Override
    public void dispose() {
        // The list works as a queue that grows during the indexed loop, so groups appended while
        // walking are visited too. This gives a breadth-first pass over every group, starting at
        // the root.
        LinkedList<Actor> stack = new LinkedList<Actor>();
        stack.add(getRoot());
        for (int i = 0; i < stack.size(); i++) {
            for (Actor child : ((Group) stack.get(i)).getChildren()) {
                if (child instanceof Disposable) {
                    try {
                        ((Disposable) child).dispose();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (child instanceof Group) {
                    stack.add(child);
                }
            }
        }
        // Each collected group, root included, is detached only after all children have been given
        // the chance to dispose.
        for (Actor actor : stack) {
            actor.remove();
        }
        soundBank.releaseAll();
        for (Music m : musicList) {
            m.dispose();
        }
        musicList.clear();

        // Only unlinks the earlier stages; it does not dispose them.
        disposeChain(this);
        super.dispose();
        // Errors while disposing the batch are ignored.
        try{
            getBatch().dispose();
        }catch (Exception e){

        }
    }

    /**
     * Texture's private static map of managed textures per application, read once by reflection
     * and reused on later calls.
     */
    private static Map<Application, Array<Texture>> cache;

    // Disposes file-backed textures that are neither still loaded nor part of the ad/prize folders.
    @SuppressWarnings("unchecked")
    protected void unloadUnusedTextures() {
        try {
            Array<String> paths = AssetLoader.getInstance().getLoadedPaths();
            if (cache == null) {
                Field field = Texture.class.getDeclaredField("managedTextures");
                field.setAccessible(true);
                cache = (Map<Application, Array<Texture>>) field.get(null);
            }
            if (Gdx.app != null) {
                Array<Texture> textures = cache.get(Gdx.app);
                if (textures != null) {
                    // A copy is walked, as dispose removes the texture from the managed list.
                    for (Texture texture : new Array<Texture>(textures)) {
                        // Only file-backed textures have a path to compare; textures with other
                        // data are left alone.
                        if (texture.getTextureData() instanceof FileTextureData) {
                            String path = ((FileTextureData) texture.getTextureData()).getFileHandle().path();
                            if ((path != null && (path.contains(File.separator + "activityCoupon" + File.separator) ||
                                    path.contains(File.separator + "popupAd" + File.separator) ||
                                    path.contains(File.separator + "launchAd" + File.separator) ||
                                    path.contains(File.separator + "prize" + File.separator))) ||
                                    path == null ||
                                    paths.contains(path, false)) {
                                continue;
                            }
                            texture.dispose();
                        }
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Follows previous links recursively, nulling each one, so earlier stages are no longer
     * reachable from this stage.
     */
    public static void disposeChain(BaseStage stage) {
        if (stage != null && stage.previous != null) {
            BaseStage before = stage.previous;
            stage.previous = null;
            disposeChain(before);
        }
    }

    private long lastBackPressTime;

    /**
     * Acts only when ExamineState is not local-only and the "user" preferences hold no "token".
     * With no game screen yet, a new LoginScreen is created and shown through the resource loader,
     * and the switch goes to that loader. Otherwise, if another stage is showing, it switches to
     * the existing game screen. In both cases this stage is disposed after loading, unless it is a
     * HomeScreen.
     */
    protected void showLoginIfNeeded() {
        if (!ExamineState.getInstance().isLocalOnly()) {
            try {
                if (Gdx.app.getPreferences("user").getString("token", null) == null) {
                    if (GameApp.getInstance().gameScreen == null) {
                        GameApp.getInstance().gameScreen = new LoginScreen();
                        GameApp.getInstance().gameScreen.setFromOtherDevice(true);
                        GameApp.getInstance().resourceLoader.show(GameApp.getInstance().gameScreen);
                        final BaseStage current = GameApp.getInstance().getScreen();
                        StageSwitcher.lastLoadTime = 0;
                        StageSwitcher.load(current, GameApp.getInstance().resourceLoader, new Runnable() {
                            @Override
                            public void run() {
                                if (BaseStage.this instanceof HomeScreen) {
                                    return;
                                }
                                dispose();
                            }
                        });
                    } else if (GameApp.getInstance().getScreen() != GameApp.getInstance().gameScreen) {
                        final BaseStage current = GameApp.getInstance().getScreen();
                        GameApp.getInstance().gameScreen.setFromOtherDevice(true);
                        StageSwitcher.lastLoadTime = 0;
                        StageSwitcher.load(current, GameApp.getInstance().gameScreen, new Runnable() {
                            @Override
                            public void run() {
                                if (BaseStage.this instanceof HomeScreen) {
                                    return;
                                }
                                dispose();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any failure here is printed, and the current screen stays.
                e.printStackTrace();
            }

        }
    }

    /**
     * The startup video, launch ad and loading screens ignore back. lastBackPressTime starts at 0,
     * so the first press always shows the toast. A press at t then t+2000 exits; t then t+3000
     * only shows the toast again and restarts the window.
     */
    public void handleBackPress() {
        if (this instanceof StartupVideoScene ||
                this instanceof LaunchAdPage ||
                this instanceof LoadingScreen) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // A second back press within 2.5 seconds exits the app
        if (currentTime - lastBackPressTime < 2500) {
            // The launch time is stamped just before the app exits.
            AppState.launchTime = System.currentTimeMillis();
            Gdx.app.exit();
        } else {
            StageToast.show(this, "再按一次返回键退出");
        }
        lastBackPressTime = currentTime;
    }

    /**
     * openUri does nothing while this is null.
     */
    protected UriHandler linkHandler;

    public void openUri(URI uri) {
        if (linkHandler != null) {
            linkHandler.open(uri);
        }
    }

    /**
     * keyTyped forwards a latin letter only while this holds a value other than -1, and resets it
     * to -1 on every call.
     */
    volatile int lastKey = -1;

    /**
     * On Android, reads a static field of the application class by reflection on each call. Any
     * failure, a non-Android platform, or a name without "FlyIME" gives false.
     */
    static boolean isFlyImeInput() {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            try {
                Class clazz = Class.forName("com.elrotro.mgarden.MGardenApplication");
                Field field = clazz.getDeclaredField("DEFAULT_INPUT_METHOD_NAME");
                field.setAccessible(true);
                String imeName = field.get(null).toString();
                if (imeName.contains("FlyIME")) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    // With the FlyIME input method, latin letters are swallowed unless a key is pending
    @Override
    public boolean keyTyped(char character) {
        boolean r;
        // When no key is pending, a letter is reported as handled (true) without reaching any
        // actor.
        if (((character <= 'z' && character >= 'a') || (character <= 'Z' && character >= 'A')) && isFlyImeInput()) {
            if (-1 != lastKey) {
                lastKey = -1;

                r = super.keyTyped(character);
            } else {
                lastKey = -1;
                r = true;
            }
        } else {
            // Non-letters, or any character when the method is not FlyIME, go to the stage as
            // usual; an exception there leaves the result false.
            lastKey = -1;
            r = false;
            try {
                r = super.keyTyped(character);
            } catch (Exception e) {

            }
        }
        return r;
    }

    @Override
    public boolean keyDown(int keyCode) {
        return super.keyDown(keyCode);
    }

}
