/*
 * Shows a prize image from a saved file, centered over a dim full-stage overlay, with a close
 * button on the image's top-right corner. The group is built when it is added to a stage and
 * disposed when it is removed. The entrance animation goes through addAction, which runs on the
 * image and then reveals the close button. Tapping the image closes the popup 0.3 seconds later
 * and, depending on whether the prize has an activity id, either posts a share request or logs a
 * click and opens the prize URL. Tapping the overlay or the close button closes the popup with a
 * half-second fade and shrink.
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
import com.elrotro.mgarden.data.PrizeBean;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 弹出图片。若超出屏幕范围，则缩小到屏幕范围内。
 */
public class PrizePopupActor extends Group implements Disposable {

    Texture overlayTexture;
    DisposableImage overlay;
    private DisposableImage prizeImage;
    private Texture adTexture;

    /**
     * Set by the first close, so later taps do not restart the closing animation.
     */
    private boolean closing;
    /**
     * Scheduled 0.3 seconds after an image tap through addRawAction, so it runs on the group and
     * not on the image.
     */
    Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    DisposableImage closeButton;

    /**
     * Attached only when the prize has a non-empty activity id.
     */
    public ClickListener shareClickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // The listener removes itself so repeated taps post nothing more. Clearing the group's
            // actions drops any earlier pending close.
            prizeImage.removeListener(this);
            clearActions();
            addRawAction(Actions.delay(0.3f, Actions.run(closeTask)), true);
            // With no user info the tap only closes the popup.
            if (prizeInfo != null && UserInfo.get() != null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("activityId", prizeInfo.getActivityId());
                params.put("uid", prizeInfo.getUid());
                params.put("token", UserInfo.get().getToken());

                // Posts activityId, uid and token in the background; only success is overridden
                // here, and the popup is already closing when the reply arrives.
                NetClient.doPostBackground("myt_activity/activityAction_shareActivity.do", params, new NetClient.ResultCallback<ShareResult>() {
                    @Override
                    public void success(ShareResult result) {
                        handleShare((ShareResult) result);
                    }

                    public void handleShare(ShareResult result) {
                        // A result code of 1 counts as success; the prize uid is written into the
                        // result before it goes to the platform share.
                        if (1 == result.getResult()) {
                            result.setUid(prizeInfo.getUid());
                            AppInfo.getPlatform().share(Gdx.app, result);
                        }
                    }
                });
            }

        }
    };

    /**
     * Attached only when the prize has a null or empty activity id.
     */
    public ClickListener adClickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // The listener removes itself, and clearing the group's actions drops any earlier
            // pending close before the new one is queued.
            prizeImage.removeListener(this);
            clearActions();
            addRawAction(Actions.delay(0.3f, Actions.run(closeTask)), true);
            // Without a non-empty URL the tap only closes the popup.
            if (prizeInfo != null && prizeInfo.getUrl() != null && prizeInfo.getUrl().length() != 0) {
                Map<String, String> params = new HashMap<String, String>();
                // The click event logs the prize URL under ad_id.
                params.put("ad_id", prizeInfo.getUrl());
                params.put("time", "" + System.currentTimeMillis());
                AppInfo.getPlatform().logEvent(Gdx.app, "ad_click_event", params);
                // Open modes 0 and 2 use openBrowser, and any other value uses openWebUrl; both
                // pause a BaseStage.
                if (prizeInfo.getOpenMode() == 0 || 2 == prizeInfo.getOpenMode()) {
                    AppInfo.getPlatform().openBrowser(Gdx.app, prizeInfo.getUrl());
                    if (getStage() != null && getStage() instanceof BaseStage) {
                        ((BaseStage) getStage()).setPaused(true);
                    }
                } else {
                    AppInfo.getPlatform().openWebUrl(Gdx.app, prizeInfo.getUrl());
                    if (getStage() != null && getStage() instanceof BaseStage) {
                        ((BaseStage) getStage()).setPaused(true);
                    }
                }
            }
        }
    };

    PrizeBean prizeInfo;

    public PrizePopupActor(PrizeBean prizeInfo) {
        // The image is read from an absolute path as RGBA8888 and released in dispose.
        adTexture = new Texture(Gdx.files.absolute(prizeInfo.getSaveImgPath()), Pixmap.Format.RGBA8888, true);
        prizeImage = new DisposableImage(adTexture);
        prizeImage.setOrigin(Align.center);
        setOrigin(Align.center);

        closeButton = new DisposableImage("main/imgs/ad_close.png");
        closeButton.getColor().a = 0.6f;
        // The close button ignores touches until the sequence queued by addAction enables it.
        closeButton.setTouchable(Touchable.disabled);
        this.prizeInfo = prizeInfo;
    }

    @Override
    protected void setStage(Stage stage) {
        // Called with the stage when the group is added and with null when it is removed; removal
        // disposes the group.
        super.setStage(stage);
        if (stage != null) {
            setSize(stage.getWidth(), stage.getHeight());
            if (stage instanceof BaseStage) {
                // The usable width is the span between the stage's insets; getHeight() below is
                // the group's height, just set to the stage height.
                float maxWidth = ((BaseStage) stage).getRightInset() - ((BaseStage) stage).getLeftInset();
                // Images narrower than the inset span keep their width; any image as tall as the
                // group is then shrunk to fit. Example: span 1000 and image 1000x800 give
                // 900x720; with a group height of 700 the second step gives 750x600.
                if (prizeImage.getWidth() >= maxWidth) {
                    prizeImage.setSize(maxWidth - 100, (maxWidth - 100) * prizeImage.getHeight() / prizeImage.getWidth());
                }
                if (prizeImage.getHeight() >= getHeight()) {
                    prizeImage.setSize(prizeImage.getWidth() * (getHeight() - 100) / prizeImage.getHeight(), getHeight() - 100);
                }
                prizeImage.setOrigin(Align.center);
            }

            // Color(0x88) read as RGBA8888 is black at about 53% alpha, stretched over the whole
            // group as a dim backdrop.
            Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
            pixmap.setColor(new Color(0x88));
            pixmap.fill();
            overlay = new DisposableImage(new NinePatchDrawable(
                    new NinePatch(overlayTexture = new Texture(pixmap), 1, 1, 1, 1)));
            // The texture holds the pixels, so the pixmap is freed at once; overlayTexture is kept
            // for dispose.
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
            prizeImage.setPosition((stage.getWidth() - prizeImage.getWidth()) / 2, (stage.getHeight() - prizeImage.getHeight()) / 2);
            addActor(prizeImage);
            // The button's center sits on the image's top-right corner.
            closeButton.setPosition(prizeImage.getX() + prizeImage.getWidth() - closeButton.getWidth() / 2,
                    prizeImage.getY() + prizeImage.getHeight() - closeButton.getHeight() / 2);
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

            // A null or empty activity id selects the ad listener; any other id selects the share
            // listener.
            if (prizeInfo.getActivityId() == null || prizeInfo.getActivityId().length() == 0) {
                prizeImage.addListener(adClickListener);
            } else {
                prizeImage.addListener(shareClickListener);
            }
        } else {
            dispose();
        }
    }

    void close() {
        try {
            {
                // Clears only the group's own actions, such as a pending close, and not those on
                // the image or the overlay.
                clearActions();
                if (!closing) {
                    closing = true;
                    closeButton.setVisible(false);
                    overlay.addAction(Actions.fadeOut(0.5f));

                    // After the 0.5-second fade and shrink the group removes itself, which calls
                    // setStage(null) and so dispose.
                    prizeImage.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.5f), Actions.scaleTo(0, 0, 0.5f)), Actions.run(new Runnable() {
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
        prizeImage.setScale(0);
        prizeImage.getColor().a = 0.3f;
        prizeImage.addAction(Actions.sequence(
                action,
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setTouchable(Touchable.enabled);
                        closeButton.setVisible(true);
                    }
                })
        ));
        // The button stays hidden until the sequence ends, when its run step shows it and enables
        // its touches.
        closeButton.setVisible(false);
    }

    @Override
    public void dispose() {
        // Removes all children first, then releases the prize and overlay textures.
        clear();
        if (adTexture != null) {
            adTexture.dispose();
        }
        if (overlayTexture != null) {
            overlayTexture.dispose();
        }
    }
}
