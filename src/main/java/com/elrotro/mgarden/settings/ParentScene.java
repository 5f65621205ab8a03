/*
 * Parent area stage with a back button and three entry buttons: profile info opens a web page,
 * class center opens a platform page, and settings switches to a SettingsPage. The constructor
 * queues the asset classes for loading, and buildContent lays out the screen only once. Back press
 * switches to the game's overlay stage and disposes this stage after the switch, which unloads the
 * parents assets.
 */
package com.elrotro.mgarden.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.platform.AppInfo;

public class ParentScene extends BaseStage {

    /**
     * Set on the first buildContent so repeated calls do not add the actors again.
     */
    private boolean built;
    /**
     * Horizontal gap in pixels between neighbouring center buttons.
     */
    private final int itemSpacing = 173;
    private final int itemCount = 3;

    public ParentScene() {
        //load assets
        AssetLoader.getInstance().load(R.parents.main.class);
        AssetLoader.getInstance().load(R.parents.setting.class);
    }

    @Override
    public void buildContent() {
        if (built) {
            return;
        }
        built = true;
        DisposableImage background = new DisposableImage("parents/main/parent_bg.png");
        addActor(background);
        DisposableImage titleImage = new DisposableImage("parents/title_parent.png");
        // Centered horizontally, 30 pixels below the top edge; the origin is moved to the center
        // first so the 1.2 scale grows around the middle rather than from the lower-left corner.
        titleImage.setPosition((getWidth() - titleImage.getWidth()) / 2, getHeight() - titleImage.getHeight() - 30);
        titleImage.setOrigin(Align.center);
        addActor(titleImage);
        titleImage.setScale(1.2f);
        TextureAtlas centerAtlas = AssetLoader.getInstance().load("parents/main/parent.atlas");
        AtlasButton homeButton = new AtlasButton(centerAtlas, "ic_back");
        // Sits right of the left inset, with its bottom 30 pixels below the title's bottom edge.
        homeButton.setPosition(40 + getLeftInset(), titleImage.getY() - 30);
        addActor(homeButton);
        Group centerGroup = new Group();

        AtlasButton infoButton = new AtlasButton("parents/main/parent_ic_information.png");
        AtlasButton classCenterButton = new AtlasButton("parents/main/parent_ic_class_centre.png");
        AtlasButton settings = new AtlasButton("parents/main/parent_ic_setting.png");
        final AtlasButton[] actors = new AtlasButton[]{infoButton, classCenterButton, settings};
        // Group width takes all three buttons to share the info button's width, e.g. 200-wide
        // buttons give 3*200 + 2*173 = 946.
        centerGroup.setWidth(infoButton.getWidth() * 3 + itemSpacing * 2);
        centerGroup.setHeight(322);
        centerGroup.addActor(infoButton);
        for (int i = 0; i < actors.length; i++) {
            // Each button sits one width plus the spacing right of the previous one: x = 0, 373
            // and 746 for 200-wide buttons.
            actors[i].setX(i * (actors[i].getWidth() + itemSpacing));
            centerGroup.addActor(actors[i]);
        }
        centerGroup.setPosition(210, 208);
        addActor(centerGroup);
        // 返回按钮
        homeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                handleBackPress();

            }
        });

        //我的资料
        infoButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // initBaseUrl runs before baseUrl is read to build the profile page address.
                NetClient.initBaseUrl();
                AppInfo.getPlatform().openWebUrl(Gdx.app, NetClient.baseUrl + "myt_market/mytInfo/index.html");
                // The stage is paused while the page is shown outside the game; the class center
                // button does the same.
                setPaused(true);
            }
        });
        //班级中心
        classCenterButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AppInfo.getPlatform().openPage(Gdx.app, "2");
                setPaused(true);
            }
        });

        settings.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Touch is turned off on the whole stage during the switch so a second tap cannot
                // start another transition; the switch callback turns it back on.
                getRoot().setTouchable(Touchable.disabled);
                final SettingsPage settingsPage = new SettingsPage();
                // Content is built before switching so the page is complete when it appears.
                settingsPage.buildContent();
                StageSwitcher.load(ParentScene.this, settingsPage, new Runnable() {
                    @Override
                    public void run() {
                        getRoot().setTouchable(Touchable.enabled);
                    }
                });
            }
        });
    }

    @Override
    public void enableAllTouch() {
        super.enableAllTouch();
        // After the base class re-enables input, the login prompt is shown if required.
        showLoginIfNeeded();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Unloads the parents asset group, clears the game's tipScreen reference and drops
        // textures no longer in use.
        assets.unload(R.parents.class);
        GameApp.getInstance().tipScreen = null;
        unloadUnusedTextures();
    }

    @Override
    public void handleBackPress() {
        StageSwitcher.load(this, GameApp.getInstance().overlayStage, new Runnable() {
            @Override
            public void run() {
                // Disposed only after the switch finishes, so this stage's textures stay valid
                // during the transition.
                dispose();
            }
        });
    }
}
