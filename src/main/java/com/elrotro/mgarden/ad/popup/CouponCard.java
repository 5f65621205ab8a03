/*
 * Shows a coupon image as a modal popup over the whole stage and claims the coupon when the image
 * is tapped. Adding the card to a stage builds a dimming mask, centers the image and pins a close
 * button to its corner. Taking it off the stage disposes its textures. A tap posts a claim
 * request, and every outcome shows a toast, hides the card after 0.3 s and then opens a result
 * popup. A successful claim also saves the coupon to preferences marked as claimed. The entrance
 * animation must be passed through addAction, which runs it on the image and enables the close
 * button only when it ends.
 */
package com.elrotro.mgarden.ad.popup;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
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
import com.elrotro.mgarden.data.ActivityResponse;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.guide.ActorHelper;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.util.HashMap;
import java.util.Map;

public class CouponCard extends Group implements Disposable {

    /**
     * Loaded from the coupon's local image file with mipmaps. It is owned by this card and
     * released in dispose().
     */
    private Texture cardTexture;
    private DisposableImage couponImage;

    public CouponCard(ActivityResponse.CouponBean couponBean) {
        // The image must already be downloaded to the absolute path the bean reports, or this
        // texture load fails.
        cardTexture = new Texture(Gdx.files.absolute(couponBean.getLocalImgPath()), Pixmap.Format.RGBA8888, true);
        couponImage = new DisposableImage(cardTexture);
        couponImage.setOrigin(Align.center);
        setOrigin(Align.center);

        closeButton = new DisposableImage("main/imgs/ad_close.png");
        closeButton.getColor().a = 0.6f;
        // Stays untouchable until the entrance action given to addAction has finished.
        closeButton.setTouchable(Touchable.disabled);

        coupon = couponBean;
    }

    /**
     * All layout and child actors are built here rather than in the constructor, because they
     * depend on the stage size. A null stage means the card was removed, and its resources are
     * freed.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            setSize(stage.getWidth(), stage.getHeight());


            if (stage instanceof BaseStage) {
                BaseStage bs = (BaseStage) stage;
                float sw = bs.getRightInset() - bs.getLeftInset();
                // Fits the image to the inset-bounded width, then to the group height. For
                // example, with a 1200x1500 image, sw 1000 and height 720, the width step gives
                // 900x1125. Because 1125 >= 720, the height step then gives 496x620.
                if (couponImage.getWidth() >= sw) {
                    couponImage.setSize(sw - 100, (sw - 100) * couponImage.getHeight() / couponImage.getWidth());
                    if (couponImage.getHeight() >= getHeight()) {
                        couponImage.setSize(couponImage.getWidth() * (getHeight() - 100) / couponImage.getHeight(), getHeight() - 100);
                    }
                }
            }

            // A 3x3 semi-transparent black nine-patch, stretched to the full group size, dims the
            // screen behind the coupon.
            Pixmap px2 = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
            px2.setColor(new Color(0x88));
            px2.fill();
            // The texture is kept in maskTexture so dispose() can release it after the pixmap has
            // been freed.
            maskActor = new DisposableImage(new NinePatchDrawable(new NinePatch(maskTexture = new Texture(px2), 1, 1, 1, 1)));
            px2.dispose();
            maskActor.setSize(getWidth(), getHeight());
            addActor(maskActor);
            // swallows clicks so they don't reach the actors below the mask
            maskActor.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                }
            });

            // Centers the image on the stage. The close button is then centered on the image's
            // top-right corner.
            couponImage.setPosition((stage.getWidth() - couponImage.getWidth()) / 2, (stage.getHeight() - couponImage.getHeight()) / 2);
            addActor(couponImage);
            closeButton.setPosition(couponImage.getX() + couponImage.getWidth() - closeButton.getWidth() / 2, couponImage.getY() + couponImage.getHeight() - closeButton.getHeight() / 2);
            addActor(closeButton);

            closeButton.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    // The red channel is lowered while pressed and restored on release as visual
                    // press feedback.
                    event.getListenerActor().getColor().r = 1;
                    hide();
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 0.8f;
                    return true;
                }
            });
            // The claim listener is attached only after layout, so a tap cannot arrive before the
            // card is on a stage.
            couponImage.addListener(claimListener);

        } else {
            dispose();
        }
    }

    /**
     * The coupon being shown. It is read by the claim listener and persisted with its claimed flag
     * set on success.
     */
    ActivityResponse.CouponBean coupon;
    /**
     * Shared by every outcome path. It is scheduled 0.3 s after the outcome so the toast appears
     * first. Repeated runs are harmless because hide() checks closing.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * Public so other code can reach the listener. It handles one claim per card.
     */
    public ClickListener claimListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // Removing itself first means a second tap cannot send a second claim request while
            // the first is in flight.
            couponImage.removeListener(this);

            // A missing coupon or an id of -1 sends no request, and the card simply closes.
            if (coupon == null || -1 == coupon.getCoupon_id()) {
                addRawAction(Actions.delay(0.3f, Actions.run(hideRunnable)), true);
                return;
            }

            StageToast.show(getStage(), "领取中...");

            final Map<String, String> params = new HashMap<String, String>();
            params.put("uid", coupon.getUid());
            params.put("token", UserInfo.get().getToken());
            params.put("couponId", "" + coupon.getCoupon_id());
            // The request carries the coupon owner's uid, the current user's token and the coupon
            // id as a string.
            NetClient.doPost("myt_activity/couponAction_receiveCoupon.do", params, new NetClient.ResultCallback<NetResult>(ActorHelper.guard(couponImage)) {
                @Override
                public void success(NetResult result) {
                    StageToast.show(getStage(), "领取成功");
                    Preferences preferences = Prefs.getPreferences();
                    coupon.setIsGet(1);
                    // The claimed state is stored as JSON under the key uid concatenated with the
                    // bean id, and flushed at once so it survives a restart.
                    preferences.putString(coupon.getUid() + coupon.getId(), JSONObject.toJSONString(coupon));
                    preferences.flush();
                    // Both actions use the same 0.3 s delay and run in the order added. hide()
                    // starts its 0.5 s fade first, so the card is still on the stage when the
                    // popup reads getStage().
                    CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(hideRunnable)), true);
                    CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            new ResultImagePopup((BaseStage) getStage(), "main/imgs/ic_receive_success.png", new Runnable() {
                                @Override
                                public void run() {
                                    AppInfo.getPlatform().onCouponClaimed(Gdx.app);
                                }
                            });
                        }
                    })), true);
                }

                @Override
                public void failed(Throwable t) {
                    StageToast.show(getStage(), "领取失败");
                    CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(hideRunnable)), true);
                    CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            new ResultImagePopup((BaseStage) getStage(), "main/imgs/ic_receive_fail.png", new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    })), true);
                }

                @Override
                public void fail(NetResult result) {
                    // an already claimed coupon counts as a successful claim
                    if (result.getDescription() != null && (result.getDescription().equalsIgnoreCase("您已经领取过该奖励！"))) {
                        StageToast.show(getStage(), "领取成功");

                        Preferences preferences = Prefs.getPreferences();
                        coupon.setIsGet(1);
                        preferences.putString(coupon.getUid() + coupon.getId(), JSONObject.toJSONString(coupon));
                        preferences.flush();

                        CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                new ResultImagePopup((BaseStage) getStage(), "main/imgs/ic_receive_success.png", new Runnable() {
                                    @Override
                                    public void run() {
                                        AppInfo.getPlatform().onCouponClaimed(Gdx.app);
                                        // After the platform hook runs, the hosting stage is
                                        // paused. Only this already-claimed path does so.
                                        if (getStage() != null && getStage() instanceof BaseStage) {
                                            ((BaseStage) getStage()).setPaused(true);
                                        }
                                    }
                                });
                            }
                        })), true);
                    } else {
                        StageToast.show(getStage(), "领取失败:" + result.getDescription());

                        CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                new ResultImagePopup((BaseStage) getStage(), "main/imgs/ic_receive_fail.png", new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }
                        })), true);
                    }

                    // Runs for both branches, after the popup action has been queued.
                    CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(hideRunnable)), true);
                }

                @Override
                public void error(NetResult result) {
                    StageToast.show(getStage(), "领取失败");
                    CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(hideRunnable)), true);
                    CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            new ResultImagePopup((BaseStage) getStage(), "main/imgs/ic_receive_fail.png", new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                    })), true);
                }

                @Override
                public void cancelled() {
                    StageToast.show(getStage(), "领取失败");
                    CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(hideRunnable)), true);
                    CouponCard.this.addRawAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            new ResultImagePopup((BaseStage) getStage(), "main/imgs/ic_receive_fail.png", new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                    })), true);
                }
            });
        }
    };

    DisposableImage maskActor;
    DisposableImage closeButton;
    /**
     * Set once by hide() and never cleared, so the close animation starts at most once per card.
     */
    private boolean closing;

    /**
     * Hides the close button, fades the mask and fades and shrinks the image over 0.5 s, then
     * removes the group. Removal sets the stage to null, which makes setStage call dispose().
     */
    void hide() {
        try {
            if (!closing) {
                closing = true;
                closeButton.setVisible(false);
                maskActor.addAction(Actions.fadeOut(0.5f));
                couponImage.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.5f), Actions.scaleTo(0, 0, 0.5f)
                ), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        remove();
                    }
                })));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Redirects any action given to the group onto the image. The image starts at scale 0 and
     * alpha 0.3, so the action is expected to bring it to full size. The close button appears and
     * becomes touchable only after the action completes.
     */
    @Override
    public void addAction(Action action) {
        couponImage.setScale(0);
        couponImage.getColor().a = 0.3f;
        couponImage.addAction(Actions.sequence(action, Actions.run(new Runnable() {
            @Override
            public void run() {
                closeButton.setTouchable(Touchable.enabled);
                closeButton.setVisible(true);
            }
        })));
        closeButton.setVisible(false);
    }

    /**
     * Adds an action to the group itself, bypassing the redirect in addAction. Delayed hide and
     * popup steps go through here.
     */
    public void addRawAction(Action action, boolean ignore) {
        super.addAction(action);
    }

    @Override
    public void dispose() {
        // Removes the children and listeners before freeing the textures those children draw.
        clear();
        if (cardTexture != null) cardTexture.dispose();
        if (maskTexture != null) maskTexture.dispose();
    }

    /**
     * Created in setStage, so it stays null if the card never reaches a stage. dispose() checks
     * for that.
     */
    Texture maskTexture;
}
