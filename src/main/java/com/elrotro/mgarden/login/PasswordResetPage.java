/*
 * Builds a full-stage popup for setting a new password, made of an overlay, an animated panel,
 * title and hint labels, two masked input fields and a submit button, all laid out relative to the
 * animation's position. setCredentials must supply the account and token before submit, because
 * the submit handler checks both fields and then passes the account, the new password and the
 * stored token to UserApi.resetPassword. On a LoginScreen stage, cancelling switches the popup to
 * footerPanel and a successful reset switches it to loginPanel. While the page is on a stage, a
 * listener on that stage swaps the panel animation as the fields gain and lose keyboard focus, and
 * dispose releases the fonts and the generated overlay texture.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.guide.ActorHelper;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.PasswordField;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;

import java.util.HashSet;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

public class PasswordResetPage extends Group implements Disposable {
    /**
     * Stays null until setCredentials runs; the submit handler passes it to resetPassword as the
     * account.
     */
    String account;
    String token;
    /**
     * Each NativeFont the constructor creates is added here so that dispose can release it; font4
     * is shared by three labels but is added only once.
     */
    HashSet<NativeFont> fonts = new HashSet<NativeFont>();
    /**
     * Pressing tints the button by lowering its red channel to 0.8, and returning true from
     * touchDown makes the actor receive the matching touchUp, which restores the tint and closes
     * the page.
     */
    ClickListener cancelListener = new ClickListener() {

        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            Color color = event.getListenerActor().getColor();
            color.r = 0.8f;
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 1f;
            close();
        }
    };
    /**
     * Kept as a field only so dispose can free the texture built from the overlay pixmap.
     */
    Texture backgroundTexture;
    DisposableImage overlay;
    TextureAtlas atlas;

    /**
     * 面板动画
     */
    AnimGroup animation;
    /**
     * 取消按钮
     */
    Actor cancelIcon;
    TextField.TextFieldStyle fieldStyle;
    PasswordField passwordField;
    PasswordField confirmField;
    NativeLabel submitLabel;

    public PasswordResetPage(Stage stage) {
        setSize(stage.getWidth(), stage.getHeight());
        // Color(0) has every RGBA channel at zero, so the 3x3 pixmap is transparent black; the
        // 1-pixel nine-patch borders let its centre stretch over the whole page.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixmap.setColor(new Color(0));
        pixmap.fill();
        NinePatch patch = new NinePatch(backgroundTexture = new Texture(pixmap), 1, 1, 1, 1);
        // The Texture has already uploaded the pixel data, so the pixmap is no longer needed once
        // the texture exists.
        pixmap.dispose();
        overlay = new DisposableImage(new NinePatchDrawable(patch));
        overlay.setSize(getWidth(), getHeight());
        overlay.setTouchable(Touchable.disabled);
        addActor(overlay);
        overlay.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });
        atlas = AssetLoader.getInstance().load("login/img/login.atlas");
        animation = new AnimGroup("login/anim/denglu.json");
        // The animation is centred across a width of 1423 rather than getWidth(), and every later
        // widget takes its x from animation.getX(), so moving the animation moves the whole panel.
        animation.setPosition((1423 - animation.getWidth()) / 2, 60);
        addActor(animation);
        animation.playAnimation("idle1", true);


        cancelIcon = new DisposableImage("login/img/ic_cancel.png");
        cancelIcon.setPosition(animation.getX() + 804, 544);
        addActor(cancelIcon);
        cancelIcon.addListener(cancelListener);


        NativeFont font = new NativeFont();
        font.setSize(40);
        font.setTextColor(new Color(Color.WHITE));
        font.setBold(true);
        NativeLabel label = new NativeLabel("找回密码（重置密码）", font, new Color(0x6c4e2dff));
        // Centres the title over the animation: with an animation 900 wide and a label 400 wide, x
        // = animX + 250.
        label.setPosition(animation.getX() + (animation.getWidth() - label.getWidth()) / 2, 540);
        addActor(label);
        fonts.add(font);

        NativeFont font4 = new NativeFont();
        font4.setTextColor(Color.WHITE);
        font4.setSize(20);
        font4.setBold(true);
        NativeLabel label1 = new NativeLabel("我们将绝对保密您的个人信息", font4, new Color(0x949494ff));
        // Scene2d y grows upward, so subtracting the label height plus 12 puts label1 12 px below
        // the title, and label2 sits 2 px below label1.
        label1.setPosition(animation.getX() + (animation.getWidth() - label1.getWidth()) / 2, label.getY() - label1.getHeight() - 12);
        NativeLabel label2 = new NativeLabel("仅用于星河账户管理", font4, new Color(0x949494ff));
        label2.setPosition(animation.getX() + (animation.getWidth() - label2.getWidth()) / 2, label1.getY() - label2.getHeight() - 2);
        addActor(label1);
        addActor(label2);

        NativeFont font8 = new NativeFont();
        font8.setSize(25);
        font8.setTextColor(new Color(Color.WHITE));
        font8.appendText("请输入手机号密码1234567890");
        // Both password fields share this one style, so any change to it affects both fields.
        fieldStyle = new TextField.TextFieldStyle();
        fieldStyle.messageFont = font8;
        fieldStyle.messageFontColor = new Color(0x949494ff);
        fieldStyle.font = font8;
        fieldStyle.cursor = DisposableImage.createSolidDrawable(Color.BROWN, 2, 32);
        fieldStyle.selection = DisposableImage.createSolidDrawable(Color.GRAY, 2, 40);
        // fontColor applies to typed text, while messageFontColor applies to the placeholder set
        // through setMessageText.
        fieldStyle.fontColor = new Color(0xffa800ff);


        passwordField = new PasswordField(new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/ic_password_default.png")), new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/bg_input.png")), fieldStyle, true);
        passwordField.setPosition(animation.getX() + (animation.getWidth() - passwordField.getWidth()) / 2, label2.getY() - 45 - passwordField.getHeight());
        passwordField.passwordField.setPasswordCharacter("*");
        passwordField.passwordField.setMessageText("请输入密码");

        // The 16-character cap is enforced here while typing; the 6-character minimum is checked
        // only when submit is pressed, and together they match the 6-16 hint below.
        passwordField.passwordField.setMaxLength(16);
        addActor(passwordField);


        confirmField = new PasswordField(new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/ic_password_default.png")), new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/bg_input.png")), fieldStyle, true);
        // Stacked 27 px below the first field, which itself sits 45 px below label2.
        confirmField.setPosition(animation.getX() + (animation.getWidth() - passwordField.getWidth()) / 2, passwordField.getY() - 27 - confirmField.getHeight());
        confirmField.passwordField.setPasswordCharacter("*");
        confirmField.passwordField.setMessageText("请再次输入密码");
        confirmField.passwordField.setPasswordMode(true);
        confirmField.passwordField.setMaxLength(16);
        addActor(confirmField);

        fonts.add(font8);

        NativeLabel label3 = new NativeLabel("密码仅支持6-16位数字及英文字符", font4, new Color(0x949494dd));
        addActor(label3);
        label3.setPosition(confirmField.getX() + (confirmField.getWidth() - label3.getWidth()) / 2, confirmField.getY() - 9 - label3.getHeight());
        addActor(label3);
        fonts.add(font4);


        NativeFont font12 = new NativeFont();
        font12.setTextColor(Color.WHITE);
        font12.setSize(38);
        font12.setBold(true);


        Label.LabelStyle style = new Label.LabelStyle(font12, Color.WHITE);
        TextureRegion region = atlas.findRegion("button_background");
        style.background = new TextureRegionDrawable(region);
        // The label serves as the button: its style background is the atlas region, and the fixed
        // 386x86 size, set after the text, decides how large that background is drawn.
        submitLabel = new NativeLabel("完    成", style);
        submitLabel.setAlignment(Align.center);
        submitLabel.setSize(386, 86);
        submitLabel.setPosition(animation.getX() + (animation.getWidth() - submitLabel.getWidth()) / 2, animation.getY() + 20);
        addActor(submitLabel);
        fonts.add(font12);
        // submitListener is declared after the constructor in the source, but field initializers
        // run before the constructor body, so it is already non-null here.
        submitLabel.addListener(submitListener);
    }

    ClickListener submitListener = new ClickListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            Color color = event.getListenerActor().getColor();
            color.r = 0.8f;
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 1f;
            String password = passwordField.passwordField.getText();
            String confirm = confirmField.passwordField.getText();
            // Checks run in a fixed order: empty, then too short, for the password first and then
            // for the confirmation, and the match is compared only last, so "abc" with "abcdef"
            // reports too short and never reaches the comparison.
            if (password.length() == 0) {
                StageToast.show(getStage(), "密码不能为空");
                return;
            } else if (password.length() < 6) {
                StageToast.show(getStage(), "密码太短");
                return;
            }
            if (confirm.length() == 0) {
                StageToast.show(getStage(), "密码不能为空");
                return;
            } else if (confirm.length() < 6) {
                StageToast.show(getStage(), "密码太短");
                return;
            }
            if (!(password.equals(confirm))) {
                StageToast.show(getStage(), "两次输入密码不一致");
                return;
            }
            // By this point both strings are equal, so passing confirm is the same as passing
            // password.
            resetPassword(account, confirm);
        }
    };

    /**
     * Must be called before the user submits, since resetPassword reads the token field and the
     * submit handler reads account.
     */
    public void setCredentials(String account, String token) {
        this.account = account;
        this.token = token;
    }

    /**
     * Acts only when the stage is a LoginScreen; disabling touch blocks repeated taps during the
     * switch, and setStage re-enables it when the page is added to a stage again.
     */
    public void close() {
        if (getStage() != null && getStage() instanceof LoginScreen) {
            setTouchable(Touchable.disabled);
            ((LoginScreen) getStage()).switchPopup(this, ((LoginScreen) getStage()).footerPanel);
        }
    }

    /**
     * Only the text is cleared; focus, animation and stored credentials stay as they are.
     */
    public void clearFields() {
        if (passwordField != null)
            passwordField.passwordField.setText("");
        if (confirmField != null)
            confirmField.passwordField.setText("");
    }


    /**
     * 密码输入框获得焦点时切换动画
     */
    FocusListener focusListener = new FocusListener() {

        @Override
        public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
            // The listener sits on the stage, so every focus change on the stage arrives here:
            // idle2 plays while either field has focus, and any other event, including a field
            // losing focus, returns to idle1.
            if (confirmField != null && actor == confirmField.passwordField && focused)
                animation.playAnimation("idle2", true);
            else if (passwordField != null && animation != null && actor == passwordField.passwordField && focused)
                animation.playAnimation("idle2", true);
            else
                animation.playAnimation("idle1", true);
        }
    };

    @Override
    protected void setStage(Stage stage) {
        // Removal happens before super.setStage, because after that call getStage() returns null
        // and the listener could no longer be removed from the old stage.
        if (stage == null && getStage() != null) {
            getStage().removeListener(focusListener);
        }
        super.setStage(stage);
        if (stage != null) {
            // Re-enables touch, which close and a successful reset turn off.
            setTouchable(Touchable.enabled);
            stage.addListener(focusListener);
        }
    }

    void resetPassword(String account, String password) {
        // The toast appears as soon as the request starts, before any callback runs.
        StageToast.show(getStage(), "请求...");
        // The anonymous callback separates four outcomes: success, fail and error with a server
        // result, and failed with a thrown exception.
        UserApi.resetPassword(account, password, token, new NetClient.ResultCallback<NetResult>(ActorHelper.guard(submitLabel)) {

            @Override
            public void success(NetResult result) {
                StageToast.show(getStage(), "请求成功...");
                if (getStage() != null && getStage() == null)
                    return;
                // On success the fields are cleared and the page switches to loginPanel.
                // Cancelling switches to footerPanel instead.
                if (getStage() instanceof LoginScreen) {
                    // Clearing first means the fields are empty if the page is shown again, and
                    // disabling touch blocks further taps while the popup switches to loginPanel.
                    clearFields();
                    setTouchable(Touchable.disabled);
                    ((LoginScreen) getStage()).switchPopup(PasswordResetPage.this, ((LoginScreen) getStage()).loginPanel);
                }
            }

            @Override
            public void fail(NetResult result) {
                // Both fail and error show the server's description text, while failed, which
                // receives only a Throwable, shows a fixed network-error message.
                StageToast.show(getStage(), result.getDescription());
            }

            @Override
            public void failed(Throwable t) {
                StageToast.show(getStage(), "网络异常");
            }

            @Override
            public void error(NetResult result) {
                StageToast.show(getStage(), result.getDescription());
            }
        });
    }

    @Override
    public void dispose() {
        // Each font is disposed inside its own try, so an exception from one font is printed and
        // the remaining fonts are still released.
        for (NativeFont font : fonts) {
            try {
                font.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (backgroundTexture != null)
            backgroundTexture.dispose();
        // Clearing the set means a second dispose call does not dispose the same fonts again.
        fonts.clear();
    }
}
