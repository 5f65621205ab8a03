/*
 * A scene2d group that, once on a stage, fills it and hosts a platform video player. The player
 * prepares the asset file, plays it when ready and removes the dialog when the video completes,
 * while a click listener closes it early only when cancelable. All setup happens in setStage, and
 * close releases the player before the group leaves the stage.
 */
package com.elrotro.mgarden.ui.video;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.utils.platform.VideoPlayer;

/**
 * Plays a short video from the assets over the whole stage once it is added, e.g. the notice
 * that today's learning time is used up; it goes when the video ends, or on a tap when cancelable.
 */
public class VideoDialog extends Group {
    private final boolean cancelable;
    private final String path;
    private VideoPlayer player;

    public VideoDialog(boolean cancelable, String path) {
        this.cancelable = cancelable;
        this.path = path;
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // setStage runs again with null when the group is removed; these checks keep that call, or
        // a repeat call with a stage while a player exists, from building a second player.
        if (stage != null && player == null) {
            setSize(stage.getWidth(), stage.getHeight());
            player = AppInfo.getPlatform().createVideoPlayer();
            player.setSize(getWidth(), getHeight());
            player.setOnPrepared(new Runnable() {
                @Override
                public void run() {
                    player.play();
                }
            });
            player.setOnCompletion(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
            player.setVideoFile(AssetLoader.getInstance().resolvePath(path));
            addActor(player);
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (cancelable) {
                        close();
                    }
                }
            });
        }
    }

    /**
     * Stops before disposing and nulls the player, so a tap and the completion callback arriving
     * together release it only once; remove() then detaches the group.
     */
    private void close() {
        if (player != null) {
            player.stop();
            player.dispose();
            player = null;
        }
        remove();
    }
}
