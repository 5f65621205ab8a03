/*
 * Control layer for a video in a VideoOverlay. It loads its own atlas, puts a back button inside
 * the overlay's left inset, and shows or hides itself by joining or leaving the overlay.
 */
package com.elrotro.mgarden.ad.screen;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;
import com.elrotro.mgarden.utils.platform.VideoPlayer;

/**
 * The controls over a video of a VideoOverlay: a back button that leaves the overlay. Tapping the
 * video shows and hides it; at the end of the video it stays shown.
 */
public class VideoPanel extends Group implements Disposable {
    private final VideoOverlay overlay;
    private final TextureAtlas atlas;
    private VideoPlayer player;

    public VideoPanel(final VideoOverlay overlay) {
        this.overlay = overlay;
        // Made here rather than taken from the AssetLoader cache, so this panel owns it and
        // dispose frees it.
        atlas = new TextureAtlas(AssetLoader.getInstance().resolvePath("classes/videos/video.atlas"));
        setSize(overlay.getWidth(), overlay.getHeight());
        // The panel takes no touches itself, so taps outside the button reach the actors beneath
        // it.
        setTouchable(Touchable.childrenOnly);
        AtlasButton backButton = new AtlasButton(atlas, "ic_back");
        backButton.setPosition(overlay.getLeftInset() + 20, getHeight() - backButton.getHeight() - 20);
        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                overlay.handleBackPress();
            }
        });
        addActor(backButton);
    }

    public void setPlayer(VideoPlayer player) {
        this.player = player;
    }

    public void show() {
        // Adding it again moves it to the end of the overlay's children, so it is drawn on top.
        overlay.addActor(this);
    }

    public void hide() {
        remove();
    }

    /** Stops playback and leaves the controls shown. */
    public void stop() {
        // The player may not be set yet; in that case stopping only shows the controls.
        if (player != null) {
            player.stop();
        }
        show();
    }

    @Override
    public void dispose() {
        atlas.dispose();
    }
}
