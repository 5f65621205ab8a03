/*
 * Shows a title, a label with the account's phone and an enter button on the shared card. The
 * first press on enter builds the game stage with UserHelper.prepareUser and stores it in
 * GameApp's overlayStage. It then shows that stage in resourceLoader and switches to the loader.
 * Later presses switch straight to the stored stage. Either way, the Runnable given to
 * StageSwitcher.load disposes the stage this panel was on.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.utils.UserHelper;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.platform.AppInfo;

import net.mwplay.nativefont.NativeLabel;

/**
 * Shown once a new account is registered and logged in: the phone it was made for, and the way
 * into the game.
 */
class SidePanel extends PopupPanel {
    private final NativeLabel phoneLabel;

    SidePanel(LoginScreen screen, String phone) {
        super(screen, "注册成功");
        // Created empty and filled by setPhone below, so it must exist before that call.
        phoneLabel = new NativeLabel("", font(30), new Color(0x6c4e2dff));
        phoneLabel.setPosition(80, 300);
        addActor(phoneLabel);
        setPhone(phone);
        NativeLabel enter = button("进入乐园", 386, 86, 0xffffffff);
        enter.getStyle().background = DisposableImage.createSolidDrawable(new Color(0x7CC242FF), 386, 86);
        enter.setPosition((WIDTH - enter.getWidth()) / 2, 60);
        enter.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                enterGame();
            }
        });
        addActor(enter);
    }

    void setPhone(String phone) {
        // A null phone shows "账号：null", since string concatenation turns null into that text.
        phoneLabel.setText("账号：" + phone);
        // Resizes the label to the new text; its bottom-left stays at (80, 300).
        phoneLabel.resetWidthAndHeight();
    }

    /** Into the game stage of the logged-in user, built through the loading screen the first time. */
    private void enterGame() {
        // Final so the Runnables below can capture it; a stage that is not a BaseStage throws
        // ClassCastException here.
        final BaseStage stage = (BaseStage) getStage();
        // Off-stage there is nothing to switch away from, so the press is ignored.
        if (stage == null) {
            return;
        }
        // A null overlayStage marks that the game stage has not been built yet.
        if (GameApp.getInstance().overlayStage == null) {
            GameApp.getInstance().overlayStage = UserHelper.prepareUser(AppInfo.getPlatform().getFlavor());
            GameApp.getInstance().resourceLoader.show(GameApp.getInstance().overlayStage);
            StageSwitcher.load(stage, GameApp.getInstance().resourceLoader, new Runnable() {
                @Override
                public void run() {
                    stage.dispose();
                }
            });
        } else {
            // The stored stage is reused as is, without passing through resourceLoader again.
            StageSwitcher.load(stage, GameApp.getInstance().overlayStage, new Runnable() {
                @Override
                public void run() {
                    stage.dispose();
                }
            });
        }
    }
}
