/*
 * Lays out, from the top down, a Huawei button at y 342 and phone-login, register and WeChat
 * buttons at 254, 166 and 78, each 88 units below the last. Two small links sit at y 30. The login
 * and register buttons and the links open loginPanel or registerPanel through listeners that hold
 * this panel, and WeChat gets UnderDevelopmentListener. The Huawei button calls the platform's
 * requestResult and then closes this panel without waiting; the callback later passes its message
 * to LoginObservable's observers.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.elrotro.mgarden.ad.login.LoginObservable;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.utils.platform.PlatformBridge;

import net.mwplay.nativefont.NativeLabel;

import java.util.HashMap;
import com.badlogic.gdx.graphics.Color;

/**
 * The first choice on the login screen: log in with a Huawei ID, with a phone and password,
 * register, or log in through WeChat.
 */
class StartPanel extends PopupPanel {
    StartPanel(LoginScreen screen) {
        super(screen, "欢迎来到星禾乐园");
        // Placed at y 342, the button's top edge is 428, below the title near the card's top.
        addHuaweiEntry(342);
        NativeLabel login = button("手机号登录", 386, 86, 0xffffffff);
        login.setPosition((WIDTH - login.getWidth()) / 2, 254);
        login.addListener(new OpenLoginPanelListener(this));
        // addBackground adds the label as well, after its background, which is why login is not
        // added here.
        addBackground(login, 0xF39800FF);
        NativeLabel register = button("注    册", 386, 86, 0xffffffff);
        register.setPosition((WIDTH - register.getWidth()) / 2, 166);
        register.addListener(new OpenRegisterPanelListener(this));
        addBackground(register, 0x7CC242FF);
        NativeLabel wechat = button("微信登录", 386, 86, 0xffffffff);
        wechat.setPosition((WIDTH - wechat.getWidth()) / 2, 78);
        wechat.addListener(new UnderDevelopmentListener(this));
        addBackground(wechat, 0x2BAD4AFF);
        // The hint spans x 230 to 530 and newUser spans 540 to 740 (WIDTH - 220), so the two links
        // do not overlap.
        NativeLabel hint = button("已有账号？去登录", 300, 40, 0x949494ff);
        hint.setPosition((WIDTH - hint.getWidth()) / 2, 30);
        hint.addListener(new OpenLoginPanelFromHintListener(this));
        addActor(hint);
        NativeLabel newUser = button("新用户注册", 200, 40, 0x949494ff);
        newUser.setPosition(WIDTH - 220, 30);
        newUser.addListener(new OpenRegisterPanelFromNewUserListener(this));
        addActor(newUser);
    }

    /** Huawei ID sign-in: the platform signs in and hands the backend's login reply to the login screen. */
    private void addHuaweiEntry(float y) {
        // Shows the second drawable while pressed.
        Button huawei = new Button(drawable("login/img/huawei_direct_login.png"), drawable("login/img/huawei_direct_login_press.png"));
        // Left edge at (760 - 386) / 2 = 187, the same column as the other buttons.
        huawei.setBounds((WIDTH - 386) / 2, y, 386, 86);
        huawei.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AppInfo.getPlatform().requestResult(Gdx.app, new PlatformBridge.Callback() {
                    @Override
                    public void onResult(HashMap<String, String> data, String message) {
                        // Only the message goes on; the data map is ignored.
                        LoginObservable.getInstance().notifyObservers(message);
                    }
                });
                // Runs as soon as requestResult returns, without waiting for the callback, so the
                // panel starts closing whatever the sign-in outcome.
                proceed();
            }
        });
        addActor(huawei);
        Image icon = new Image(drawable("login/img/ic_huawei_font.png"));
        // A 64 square set 24 units in from the button's left and 11 units up, so it is centred in
        // the 86-tall button (11 + 64 + 11).
        icon.setBounds(huawei.getX() + 24, y + 11, 64, 64);
        // Touches pass through the icon to the button under it, so tapping the icon still signs
        // in.
        icon.setTouchable(Touchable.disabled);
        addActor(icon);
        NativeLabel label = button("华为帐号登录", 274, 86, 0xffffffff);
        // Spans x 100 to 374 from the button's left edge, inside its 386 width and clear of the
        // icon.
        label.setPosition(huawei.getX() + 100, y);
        label.setTouchable(Touchable.disabled);
        addActor(label);
    }

    private static TextureRegionDrawable drawable(String path) {
        // Each call wraps the loaded texture in a new region and drawable.
        return new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load(path)));
    }

    private void addBackground(NativeLabel label, int rgba) {
        // A solid block the label's size, cut to whole units, e.g. 386×86.
        DisposableImage background = new DisposableImage(DisposableImage.createSolidDrawable(new Color(rgba),
                (int) label.getWidth(), (int) label.getHeight()));
        background.setBounds(label.getX(), label.getY(), label.getWidth(), label.getHeight());
        // Touch goes to the label added on top, which carries the listener.
        background.setTouchable(Touchable.disabled);
        addActor(background);
        // Added after the background, so the label draws over it and receives the hits.
        addActor(label);
    }

    /** After another way of logging in was tried, the choice is put away. */
    void proceed() {
        close();
    }
}
