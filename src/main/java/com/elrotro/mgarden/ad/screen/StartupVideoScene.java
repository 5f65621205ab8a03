/*
 * Plays a startup video over a plain white backdrop, then prepares the scenes that follow it. The
 * constructor adds the backdrop. act waits out the delay and then calls buildContent, which
 * creates and places the video player. Once the player's completion callback has fired, the asset
 * manager has finished loading and the preset data is ready, act builds each extra stage and then
 * the next scene, exactly once. The callbacks and act share the started, videoFinished and
 * finished flags, and dispose frees the player, the backdrop texture and the game's ad screen.
 */
package com.elrotro.mgarden.ad.screen;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.utils.classdata.PresetLoader;
import com.elrotro.mgarden.utils.platform.VideoPlayer;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.platform.AppInfo;

public class StartupVideoScene extends BaseStage {
    private VideoPlayer videoPlayer;
    /**
     * Extra stages whose content is built, in order, before the next scene's content once startup
     * finishes.
     */
    private Array<BaseStage> children = new Array<>();
    private BaseStage nextScene;
    Texture backgroundTexture;
    /**
     * Set only by the player's completion callback; act does no further work until it turns true.
     */
    boolean videoFinished;
    boolean finished;
    /**
     * Guards buildContent so the video player is created only once, on the first frame where
     * elapsed reaches delay.
     */
    volatile boolean started;
    float elapsed = 0;
    /**
     * Seconds of frame time to accumulate before the player is created; setDelay only has an
     * effect if called before that point is reached.
     */
    float delay = .5f;
    StageToast hintLabel;

    public void setDelay(float delay) {
        this.delay = delay;
    }

    public StartupVideoScene(BaseStage nextScene, BaseStage... stages) {
        this.nextScene = nextScene;
        children.addAll(stages);
        // A 3x3 white pixmap with 1-pixel nine-patch borders stretches to any size as a solid
        // white fill; the pixmap is freed once the texture is made, while the texture is kept for
        // dispose.
        Pixmap pm = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
        pm.setColor(Color.WHITE);
        pm.fill();
        NinePatchDrawable nd = new NinePatchDrawable(new NinePatch(backgroundTexture = new Texture(pm), 1, 1, 1, 1));
        pm.dispose();
        DisposableImage background = new DisposableImage(nd);
        // The name lets the prepared callback find this actor again through findActor.
        background.setName("background");
        background.setSize(getWidth(), getHeight());
        addActor(background);
    }

    @Override
    public void buildContent() {
        videoPlayer = AppInfo.getPlatform().createVideoPlayer();
        videoPlayer.setOnPrepared(new Runnable() {
            @Override
            public void run() {
                videoPlayer.play();
                final Actor background = getRoot().findActor("background");
                if (background != null) {
                    // move the white background behind the video once playback has started
                    background.addAction(Actions.delay(.3f, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            background.toBack();
                        }
                    })));
                }
            }
        });
        videoPlayer.setOnCompletion(new Runnable() {
            @Override
            public void run() {
                videoFinished = true;
            }
        });
        FileHandle file = AssetLoader.getInstance().resolvePath("videos/startup.mp4");
        videoPlayer.setVideoFile(file);
        // Width leaves the left inset on both sides, and height is the stage height scaled by that
        // width over 1423, so a usable width of 1423 gives the full stage height; the player is
        // then centered vertically.
        videoPlayer.setSize(getWidth() - getLeftInset() * 2, getHeight() * ((getWidth() - getLeftInset() * 2) / 1423));
        videoPlayer.setPosition(getLeftInset(), (getHeight() - videoPlayer.getHeight()) / 2);
        addActor(videoPlayer);
        // Sent behind the white backdrop so only white shows until the prepared callback sends the
        // backdrop back.
        videoPlayer.toBack();
    }

    @Override
    public void act(float delta) {
        if (!started) {
            // Example: with the default 0.5 s delay at 60 fps, elapsed reaches 0.5 after about 30
            // frames, and that frame builds the player instead of adding delta.
            if (elapsed >= delay) {
                started = true;
                buildContent();
            } else {
                elapsed += delta;
            }
        } else if (videoFinished && assets.update() && !finished) {
            if (PresetLoader.finished) {
                for (BaseStage stage : children) {
                    stage.buildContent();
                }
                nextScene.buildContent();
                finished = true;
            } else {
                // The toast is added once and stays while preset data is still being prepared.
                if (hintLabel == null) {
                    addActor(hintLabel = new StageToast("首次启动,初始化中..."));
                }
            }
        }
        // Always forwarded so actor actions, such as the backdrop's delayed toBack, keep running
        // during the wait.
        super.act(delta);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (videoPlayer != null) {
            videoPlayer.dispose();
        }
        if (children != null) {
            children.clear();
        }
        nextScene = null;
        // Also tears down the game's ad screen and clears the reference so it is not disposed a
        // second time.
        if (GameApp.getInstance().adScreen != null) {
            GameApp.getInstance().adScreen.dispose();
            GameApp.getInstance().adScreen = null;
        }
        if (backgroundTexture != null) {
            backgroundTexture.dispose();
            backgroundTexture = null;
        }
    }
}
