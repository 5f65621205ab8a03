package com.elrotro.mgarden.login;

import com.elrotro.mgarden.utils.guide.DisposableImage;

import net.mwplay.nativefont.NativeLabel;

/**
 * The first choice on the login screen: log in with a phone and password, register, or log in
 * through WeChat.
 */
class StartPanel extends PopupPanel {
    StartPanel(LoginScreen screen) {
        super(screen, "欢迎来到星禾乐园");
        NativeLabel login = button("手机号登录", 386, 86, 0xffffffff);
        login.setPosition((WIDTH - login.getWidth()) / 2, 300);
        login.addListener(new OpenSecondaryPageListener(this));
        addBackground(login, 0xF39800FF);
        NativeLabel register = button("注    册", 386, 86, 0xffffffff);
        register.setPosition((WIDTH - register.getWidth()) / 2, 190);
        register.addListener(new OpenLoginPageListener(this));
        addBackground(register, 0x7CC242FF);
        NativeLabel wechat = button("微信登录", 386, 86, 0xffffffff);
        wechat.setPosition((WIDTH - wechat.getWidth()) / 2, 80);
        wechat.addListener(new UnderDevelopmentListener(this));
        addBackground(wechat, 0x2BAD4AFF);
        NativeLabel hint = button("已有账号？去登录", 300, 40, 0x949494ff);
        hint.setPosition((WIDTH - hint.getWidth()) / 2, 30);
        hint.addListener(new OpenThirdPageListener(this));
        addActor(hint);
        NativeLabel newUser = button("新用户注册", 200, 40, 0x949494ff);
        newUser.setPosition(WIDTH - 220, 30);
        newUser.addListener(new OpenLoginPageAltListener(this));
        addActor(newUser);
    }

    private void addBackground(NativeLabel label, int rgba) {
        DisposableImage background = new DisposableImage(DisposableImage.createSolidDrawable(new com.badlogic.gdx.graphics.Color(rgba),
                (int) label.getWidth(), (int) label.getHeight()));
        background.setBounds(label.getX(), label.getY(), label.getWidth(), label.getHeight());
        background.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        addActor(background);
        addActor(label);
    }

    /** After another way of logging in was tried, the choice is put away. */
    void proceed() {
        close();
    }
}
