/*
 * Shows a full-stage launch ad from a locally stored image, cropped to the stage's aspect ratio,
 * and runs the finish callback when it ends. A page that is not a launch page makes the image
 * tappable: a tap opens the ad URL, logs a click event, pauses the stage and, 0.3 seconds later,
 * stops the countdown button and runs the callback. That countdown button also receives the
 * callback through setFinishCallback. A launch page has no tap handling and runs the callback
 * after the ad delay, at least 3 seconds. The ad texture is created here and released in dispose.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.data.LaunchADResponse;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.CountdownButton;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.util.HashMap;
import java.util.Map;

public class LaunchAdPage extends BaseStage {
    /**
     * Callback that ends the page; it stays null until setFinishCallback is called, so each use
     * checks for null.
     */
    Runnable onFinish;
    ClickListener clickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // Open mode 0 uses openBrowser and any other value uses openWebUrl; both branches
            // pause the stage.
            if (adInfo.getOpen_mode() == 0) {
                AppInfo.getPlatform().openBrowser(Gdx.app, adInfo.getAd_url());
                setPaused(true);
            } else {
                AppInfo.getPlatform().openWebUrl(Gdx.app, adInfo.getAd_url());
                setPaused(true);
            }

            Map<String, String> map = new HashMap<String, String>();
            map.put("ad_id", "" + adInfo.getId());
            map.put("time", "" + System.currentTimeMillis());
            AppInfo.getPlatform().logEvent(Gdx.app, "ad_click_event", map);

            setPaused(true);
            // Finishing runs 0.3 seconds after the tap as an action on the stage, so it only
            // happens while the stage keeps acting.
            addAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (countdown != null) {
                        countdown.stop();
                    }
                    if (onFinish != null) {
                        onFinish.run();
                    }
                }
            })));
        }
    };
    LaunchADResponse.LaunchADInfo adInfo;

    Texture adTexture;

    @Override
    public void buildContent() {

    }

    CountdownButton countdown;

    public LaunchAdPage(LaunchADResponse.LaunchADInfo adInfo) {
        this.adInfo = adInfo;
        // Default ads read their image from internal app files and all others from an absolute
        // path; the texture is RGB888 with mipmaps.
        if (adInfo.isDefaultAD()) {
            adTexture = new Texture(Gdx.files.internal(adInfo.getLocalPath()), Pixmap.Format.RGB888, true);
        } else {
            adTexture = new Texture(Gdx.files.absolute(adInfo.getLocalPath()), Pixmap.Format.RGB888, true);
        }
        TextureRegion textureRegion;
        // Both ratios are height over width, and comparing them decides whether the top and bottom
        // or the left and right are cropped, so the image fills the stage without stretching.
        float textureRatio = adTexture.getHeight() * 1.0f / adTexture.getWidth(),
                stageRatio = getHeight() / getWidth();
        if (textureRatio > stageRatio) {
            // Example: a 1080x1920 texture with stageRatio 0.5625 gives height 607 at y offset 656.
            int height = (int) (adTexture.getWidth() * stageRatio);
            textureRegion = new TextureRegion(adTexture, 0, (adTexture.getHeight() - height) / 2,
                    adTexture.getWidth(), height);
        } else if (textureRatio < stageRatio) {
            // The texture is relatively wider than the stage, so the full height is kept and the
            // sides are cropped. Example: a 1920x1080 texture with stageRatio 0.75 gives width
            // 1440 at x offset 240.
            int width = (int) (adTexture.getHeight() / stageRatio);
            textureRegion = new TextureRegion(adTexture, (adTexture.getWidth() - width) / 2, 0,
                    width, adTexture.getHeight());
        } else {
            textureRegion = new TextureRegion(adTexture);
        }
        Image adImage = new Image(textureRegion);
        adImage.setSize(getWidth(), getHeight());
        addActor(adImage);

        // After the delay, at least 3 seconds, the image fades to alpha 0.3 over one second.
        adImage.addAction(Actions.sequence(Actions.delay(
                adInfo.getDelay() < 3 ? 3 : adInfo.getDelay()), Actions.alpha(0.3f, 1)));

        if (!adInfo.isLaunchPage()) {
            adImage.addListener(clickListener);
            countdown = new CountdownButton();
            // The countdown uses the raw delay, without the 3-second minimum that applies to the
            // fade.
            countdown.setDuration(adInfo.getDelay());
            addActor(countdown);
            // Places the button at the top right, inside the right inset, with a margin of 0.3 of
            // its own size.
            countdown.setPosition(getRightInset() - countdown.getWidth() * 1.3f, getHeight() - countdown.getHeight() * 1.3f);
        } else {
            addAction(Actions.delay(adInfo.getDelay() >= 3 ? adInfo.getDelay() : 3, Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onFinish != null) {
                        onFinish.run();
                    }
                }
            })));
        }
    }

    //logic
    @Override
    public void act(float delta) {
        super.act(delta);
        // Lets the shared asset loader make progress on every frame while this page is shown.
        AssetLoader.getInstance().update();
    }

    @Override
    public void resume() {
        super.resume();
        // Each resume stops the countdown; dispose also goes through here.
        if (countdown != null) {
            countdown.stop();
        }
    }

    public void setFinishCallback(Runnable onFinish) {
        this.onFinish = onFinish;
        // Only non-launch pages have a countdown. The launch-page timer reads onFinish when it
        // fires, so setting the callback any time before then is enough.
        if (countdown != null) {
            countdown.setOnFinish(onFinish);
        }
    }

    @Override
    public void dispose() {
        // Calling resume first stops the countdown before the stage and the texture are released.
        resume();
        super.dispose();
        if (adTexture != null) {
            adTexture.dispose();
            // Nulling the field makes a second dispose skip the texture.
            adTexture = null;
        }
    }
}
