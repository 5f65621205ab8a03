/*
 * Shows a video player over the app and returns to the earlier screen on back. play records the
 * current screen, creates the player on first use, loads the file and switches to this stage, and
 * the switcher's call to enableAllTouch then starts playback. When the video completes, the
 * VideoPanel is shown, and a tap on the player toggles it; the panel is rebuilt for each play.
 * handleBackPress switches back and then releases the player and panel.
 */
package com.elrotro.mgarden.ad.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.utils.platform.VideoPlayer;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.platform.AppInfo;

public class VideoOverlay extends BaseStage {
    protected VideoPanel videoPanel;
    protected VideoPlayer player;
    private FileHandle videoFile;
    /**
     * True after the current video completes; play and reset clear it.
     */
    boolean finished;

    private void initPlayer() {
        player = AppInfo.getPlatform().createVideoPlayer();
        player.setOnCompletion(new Runnable() {
            @Override
            public void run() {
                finished = true;
                videoPanel.show();
            }
        });
        // ratio is the share of width left after both side insets; below 0.8 the player shrinks by
        // it on both axes and is centered, e.g. width 1000 with inset 150 gives 0.7 and a 700-wide
        // player, otherwise it fills the stage.
        float ratio = (getWidth() - getLeftInset() * 2) / getWidth();
        if (ratio < .8f) {
            player.setSize(getWidth() * ratio, getHeight() * ratio);
            player.setPosition((getWidth() - player.getWidth()) / 2, (getHeight() - player.getHeight()) / 2);
        } else {
            player.setSize(getWidth(), getHeight());
            player.setPosition(0, 0);
        }
        player.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Having a parent is what marks the panel as shown, so each tap flips it.
                if (videoPanel.getParent() == null) {
                    videoPanel.show();
                } else {
                    videoPanel.hide();
                }
            }
        });
    }

    @Override
    public void buildContent() {

    }

    /**
     * Uses player directly, so this only works after play has created it.
     */
    public void reset() {
        finished = false;
        player.seekTo(0);
        player.play();
    }

    public void play(String videoPath) {
        // A fresh panel is built for every video; the old one is detached and disposed first.
        if (videoPanel != null) {
            videoPanel.remove();
            videoPanel.dispose();
            videoPanel = null;
        }
        videoPanel = new VideoPanel(this);
        finished = false;
        // Remembered so handleBackPress can switch back to it.
        previous = GameApp.getInstance().getScreen();
        if (player == null) {
            initPlayer();
        }
        videoFile = Gdx.files.absolute(videoPath);
        player.setVideoFile(videoFile);
        videoPanel.setPlayer(player);
        addActors(player);
        // Switches from the previous screen to this stage with no callback; playback begins in
        // enableAllTouch.
        StageSwitcher.load(previous, this, null);
    }

    @Override
    public void resume() {
        super.resume();
        if (player != null) {
            player.resumePlayback();
        }
    }

    public void release() {
        if (player != null) {
            player.stop();
            player.dispose();
            player.remove();
            player = null;
        }
        if (videoPanel != null) {
            videoPanel.remove();
            videoPanel.dispose();
            videoPanel = null;
        }
    }

    @Override
    public void enableAllTouch() {
        super.enableAllTouch();
        // play is called now and again from the prepared callback, covering both a video already
        // prepared and one that prepares later.
        player.play();
        player.setOnPrepared(new Runnable() {
            @Override
            public void run() {
                player.play();
            }
        });
    }

    @Override
    public void handleBackPress() {
        StageSwitcher.load(this, previous, new Runnable() {
            @Override
            public void run() {
                // Released only after the switch completes, so the player is stopped and freed
                // once this stage is no longer shown.
                release();
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        if (player != null) {
            player.dispose();
            player.remove();
            player = null;
        }
    }
}
