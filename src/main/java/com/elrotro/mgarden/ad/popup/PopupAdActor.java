/*
 * Shows a downloaded popup ad image centered over a dim full-stage overlay, with a close button on
 * the image's top-right corner. The group is sized and built when it is added to a stage and
 * disposed when it is removed from one. Callers animate the entrance through addAction, which runs
 * on the image and then reveals the close button. Tapping the overlay or the close button closes
 * the popup with a half-second fade and shrink. Tapping the image logs a click, opens the ad URL,
 * pauses a BaseStage and closes the popup 0.3 seconds later.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.data.PopupADResponse;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.util.HashMap;
import java.util.Map;

public class PopupAdActor extends Group implements Disposable {

    Texture overlayTexture;
    DisposableImage overlay;
    private DisposableImage adImage;
    private Texture adTexture;

    /**
     * Set by the first close, so later taps do not restart the closing animation.
     */
    private boolean closing;
    /**
     * Scheduled 0.3 seconds after an ad tap through addRawAction, so it runs on the group and not
     * on the image.
     */
    Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    DisposableImage closeButton;

    public ClickListener adClickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // The listener removes itself, so another tap during the delay does nothing. Clearing
            // the group's actions drops any close that is already pending.
            adImage.removeListener(this);
            clearActions();
            addRawAction(Actions.delay(0.3f, Actions.run(closeTask)), true);
            // Without a non-empty URL the tap only closes the popup; nothing is logged or opened.
            if (adInfo != null && adInfo.getAd_url() != null && adInfo.getAd_url().length() != 0) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ad_id", "" + adInfo.getId());
                params.put("time", "" + System.currentTimeMillis());
                AppInfo.getPlatform().logEvent(Gdx.app, "ad_click_event", params);
                // Open mode 0 uses openBrowser and any other value uses openWebUrl.
                if (adInfo.getOpen_mode() == 0) {
                    AppInfo.getPlatform().openBrowser(Gdx.app, adInfo.getAd_url());
                    if (getStage() != null && getStage() instanceof BaseStage) {
                        ((BaseStage) getStage()).setPaused(true);
                    }
                } else {
                    AppInfo.getPlatform().openWebUrl(Gdx.app, adInfo.getAd_url());
                    if (getStage() != null && getStage() instanceof BaseStage) {
                        ((BaseStage) getStage()).setPaused(true);
                    }
                }
            }
        }
    };

    PopupADResponse.PopupADInfo adInfo;

    public PopupAdActor(PopupADResponse.PopupADInfo adInfo) {
        // RGBA8888 keeps the image's transparency; the texture is released in dispose.
        adTexture = new Texture(Gdx.files.absolute(adInfo.getLocalPath()), Pixmap.Format.RGBA8888, true);
        adImage = new DisposableImage(adTexture);
        adImage.setOrigin(Align.center);
        setOrigin(Align.center);

        closeButton = new DisposableImage("main/imgs/ad_close.png");
        closeButton.getColor().a = 0.6f;
        // The close button ignores touches until the sequence queued by addAction enables it.
        closeButton.setTouchable(Touchable.disabled);
        this.adInfo = adInfo;
    }

    @Override
    protected void setStage(Stage stage) {
        // Called with the stage when the group is added and with null when it is removed; removal
        // disposes the group, releasing both textures.
        super.setStage(stage);
        if (stage != null) {
            setSize(stage.getWidth(), stage.getHeight());
            if (stage instanceof BaseStage) {
                // The usable width is the span between the stage's left and right insets.
                // getHeight() below is the group's height, which was just set to the stage height.
                float maxWidth = ((BaseStage) stage).getRightInset() - ((BaseStage) stage).getLeftInset();
                // An image at least as wide as the inset span is shrunk to it, then any image as
                // tall as the stage is shrunk to fit. Example: span 1200 and image 1600x2000 give
                // 1100x1375; with a stage height of 720 the second step gives 496x620.
                if (adImage.getWidth() >= maxWidth) {
                    adImage.setSize(maxWidth - 100, (maxWidth - 100) * adImage.getHeight() / adImage.getWidth());
                }
                if (adImage.getHeight() >= getHeight()) {
                    adImage.setSize(adImage.getWidth() * (getHeight() - 100) / adImage.getHeight(), getHeight() - 100);
                }
                adImage.setOrigin(Align.center);
            }

            // Color(0x88) read as RGBA8888 is black at about 53% alpha; the nine-patch stretches
            // this 3x3 image over the whole group as a dim backdrop.
            Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
            pixmap.setColor(new Color(0x88));
            pixmap.fill();
            overlay = new DisposableImage(new NinePatchDrawable(
                    new NinePatch(overlayTexture = new Texture(pixmap), 1, 1, 1, 1)));
            // The texture already holds the pixel data, so the pixmap is freed here;
            // overlayTexture is kept for dispose.
            pixmap.dispose();
            overlay.setSize(getWidth(), getHeight());
            addActor(overlay);
            // The image and the button sit above the overlay, so this fires only for taps outside
            // them.
            overlay.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    close();
                }
            });
            adImage.setPosition((stage.getWidth() - adImage.getWidth()) / 2, (stage.getHeight() - adImage.getHeight()) / 2);
            addActor(adImage);
            // The button's center sits on the image's top-right corner.
            closeButton.setPosition(adImage.getX() + adImage.getWidth() - closeButton.getWidth() / 2,
                    adImage.getY() + adImage.getHeight() - closeButton.getHeight() / 2);
            addActor(closeButton);
            closeButton.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 1;
                    close();
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 0.8f;
                    return true;
                }
            });

            adImage.addListener(adClickListener);
        } else {
            dispose();
        }
    }

    void close() {
        try {
            {
                // This clears only the group's own actions, such as a pending close from an ad
                // tap, and not those on the image or the overlay.
                clearActions();
                if (!closing) {
                    closing = true;
                    closeButton.setVisible(false);
                    overlay.addAction(Actions.fadeOut(0.5f));

                    // The image fades and scales to zero around its center over 0.5 seconds. The
                    // group then removes itself, which calls setStage(null) and so dispose.
                    adImage.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.5f), Actions.scaleTo(0, 0, 0.5f)), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            remove();
                        }
                    })));
                }
            }
        } catch (Exception e) {
            // Any exception while closing is printed and the popup stays as it is.
            e.printStackTrace();
        }
    }

    // Adds the action to the group itself, bypassing the image animation below
    public void addRawAction(Action action, boolean instant) {
        super.addAction(action);
    }

    // Runs the action on the image, then shows the close button
    @Override
    public void addAction(Action action) {
        // The image starts at scale 0 and alpha 0.3, so the passed action is what brings it to
        // full size and opacity.
        adImage.setScale(0);
        adImage.getColor().a = 0.3f;
        adImage.addAction(Actions.sequence(
                action,
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setTouchable(Touchable.enabled);
                        closeButton.setVisible(true);
                    }
                })
        ));
        // The button stays hidden until the sequence ends; its run step both shows the button and
        // enables its touches.
        closeButton.setVisible(false);
    }

    @Override
    public void dispose() {
        // Removes all children first, then releases the two textures this group created.
        clear();
        if (adTexture != null) {
            adTexture.dispose();
        }
        if (overlayTexture != null) {
            overlayTexture.dispose();
        }
    }
}
