/*
 * Builds a panel with a phone field, an SMS code field and a next button, each placed relative to
 * the one before. The code field's callback is a CodeSyncTask and the button's listener is a
 * CodeLoginClickListener. Both are given this panel, so they can reach the package-visible
 * phoneField and codeField.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.PasswordField;
import com.elrotro.mgarden.utils.guide.SmsCodeField;

import net.mwplay.nativefont.NativeLabel;
import com.elrotro.mgarden.utils.guide.DisposableImage;

/**
 * The first step of a forgotten password: the phone and the SMS code sent to it; the next step is
 * the new password (PasswordResetPage).
 */
class CodeLoginPanel extends PopupPanel {
    final PasswordField phoneField;
    final SmsCodeField codeField;

    CodeLoginPanel(LoginScreen screen) {
        super(screen, "找回密码");
        // field() already adds the phone row to the panel, with its bottom at y 300.
        phoneField = field("login/img/ic_phone_default.png", "请输入注册手机号", false, 300);
        phoneField.passwordField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        // Together with DigitsOnlyFilter this allows at most 11 digits.
        phoneField.passwordField.setMaxLength(11);
        // fieldStyle is non-null here only because the field() call above created it, so this line
        // must stay after that call.
        codeField = new SmsCodeField(new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/bg_input.png")), fieldStyle, "");
        // Centred horizontally and placed 10 units below the bottom of the phone field, so it must
        // come after phoneField has its position.
        codeField.setPosition((WIDTH - codeField.getWidth()) / 2, phoneField.getY() - 10 - codeField.getHeight());
        codeField.phoneField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        codeField.phoneField.setMessageText("请输入验证码");
        codeField.setCallback(new CodeSyncTask(this));
        addActor(codeField);
        NativeLabel next = button("下一步", 386, 86, 0xffffffff);
        // button() gives every label its own LabelStyle, so this background changes only the next
        // button.
        next.getStyle().background = DisposableImage.createSolidDrawable(new Color(0xF39800FF), 386, 86);
        next.setPosition((WIDTH - next.getWidth()) / 2, 40);
        next.addListener(new CodeLoginClickListener(this));
        addActor(next);
    }
}
