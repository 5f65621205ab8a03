/*
 * Builds a full-stage login popup out of a transparent overlay, an animation, a cancel button,
 * title and notice labels, phone and password inputs, a login button and a forgot-password link,
 * placed at fixed coordinates or relative to the stage and the animation. When the group is
 * attached to a stage, setStage prefills the saved phone, clears the password, re-enables touch,
 * resets the sibling panels of a LoginScreen and registers a focus listener that swaps the
 * animation between idle1 and idle2. The login button validates the input and calls login, which
 * sends the request through UserApi. On success it stores the phone, user info, session and
 * channel, then switches to the next stage and disposes this one. close and openForgotPassword act
 * only on a LoginScreen and disable touch before handing the popup to hidePopup or switchPopup.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.Preferences;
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
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.utils.PhoneUtils;
import com.elrotro.mgarden.utils.UserHelper;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.classdata.Session;
import com.elrotro.mgarden.utils.guide.ActorHelper;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.PasswordField;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.util.HashSet;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

/**
 * Login popup shown on a LoginScreen. It owns the fonts in the fonts set and the overlay texture,
 * and dispose() releases them. The atlas and images come from AssetLoader and are not released
 * here.
 */
public class LoginPanel extends Group implements Disposable {

    /**
     * Collects every NativeFont made in the constructor for dispose; the text-field font goes in
     * once even though both inputs and the forgot-password label draw with it.
     */
    HashSet<NativeFont> fonts = new HashSet<NativeFont>();
    Texture backgroundTexture;
    DisposableImage overlay;
    TextureAtlas atlas;
    AnimGroup animation;
    Actor cancelButton;
    /**
     * Shared by both input fields; its font also styles the forgot-password label.
     */
    TextField.TextFieldStyle textFieldStyle;

    /**
     * Both inputs are PasswordField instances; the TextField inside each sits in its passwordField
     * member, and that member is what filters, text reads and focus checks use.
     */
    PasswordField phoneField;
    PasswordField passwordField;
    NativeLabel loginButtonLabel;

    public LoginPanel(Stage stage) {
        setSize(stage.getWidth(), stage.getHeight());
        // Color(0) is fully transparent black; with 1-pixel borders on a 3x3 texture, the
        // nine-patch stretches the centre pixel over the whole panel.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixmap.setColor(new Color(0));
        pixmap.fill();
        NinePatch ninePatch = new NinePatch(backgroundTexture = new Texture(pixmap), 1, 1, 1, 1);
        // The pixmap is only needed to build the texture, so it is freed at once while the texture
        // lives on in backgroundTexture.
        pixmap.dispose();

        overlay = new DisposableImage(new NinePatchDrawable(ninePatch));
        overlay.setSize(getWidth(), getHeight());
        addActor(overlay);
        overlay.setTouchable(Touchable.disabled);

        overlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

        atlas = (TextureAtlas) AssetLoader.getInstance().load("login/img/login.atlas");
        animation = new AnimGroup("login/anim/denglu.json");
        // Centres the animation in a 1423-wide span: a 1000-wide animation gets x = (1423 - 1000)
        // / 2 = 211.5. The cancel button, description and login button later read this x or y, so
        // it must be set before them.
        animation.setPosition((1423 - animation.getWidth()) / 2, 60);
        addActor(animation);
        animation.playAnimation("idle1", true);

        cancelButton = new DisposableImage("login/img/ic_cancel.png");
        cancelButton.setPosition(animation.getX() + 804, 544);
        addActor(cancelButton);
        cancelButton.addListener(cancelListener);

        // Title.
        {
            NativeFont font = new NativeFont();
            font.setSize(40);
            font.setTextColor(new Color(Color.WHITE));
            font.setBold(true);
            NativeLabel label = new NativeLabel("登录", font, new Color(0x6c4e2dff));
            // Centred on the panel width, unlike the description below, which is centred on the
            // animation.
            label.setPosition((getWidth() - label.getWidth()) / 2, 540);
            addActor(label);
            fonts.add(font);
        }

        // Description.
        NativeLabel label1;
        {
            NativeFont font = new NativeFont();
            font.setTextColor(Color.WHITE);
            font.setSize(20);
            font.setBold(true);
            label1 = new NativeLabel("我们将绝对保密您的个人信息,仅用于星禾账户管理", font, new Color(0x949494ff));
            // Centred within the animation's width and 12 units below the title's y of 540; a
            // 28-high label gets y = 540 - 28 - 12 = 500.
            label1.setPosition(animation.getX() + (animation.getWidth() - label1.getWidth()) / 2,
                    540 - label1.getHeight() - 12);
            addActor(label1);
            fonts.add(font);
        }

        // TextFiled
        {
            NativeFont font = new NativeFont();
            font.setSize(25);
            font.setTextColor(new Color(Color.WHITE));
            // a good preload text
            String ranges = "请输入手机号登录密码";
            // Together with the line above, this covers every character of the phone hint and
            // every digit the phone filter lets through.
            ranges += "1234567890";
            font.appendText(ranges);

            textFieldStyle = new TextField.TextFieldStyle();
            textFieldStyle.messageFont = font;
            textFieldStyle.messageFontColor = new Color(0x949494ff);
            textFieldStyle.font = font;
            textFieldStyle.cursor = DisposableImage.createSolidDrawable(Color.BROWN, 2, 32);
            textFieldStyle.selection = DisposableImage.createSolidDrawable(Color.GRAY, 2, 40);
            textFieldStyle.fontColor = new Color(0xffa800ff);

            phoneField = new PasswordField(new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/ic_phone_default.png")),
                    new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/bg_input.png")),
                    textFieldStyle, false);
            // Centred on the panel and 45 units below the description's bottom edge; with the
            // description at y 500 and an 80-high field, y = 500 - 45 - 80 = 375.
            phoneField.setPosition(
                    (getWidth() - phoneField.getWidth()) / 2,
                    label1.getY() - 45 - phoneField.getHeight());
            // Digits only, at most 11. The format is checked on login by PhoneUtils.isValidPhone.
            phoneField.passwordField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
            phoneField.passwordField.setMessageText("请输入登录手机号");
            phoneField.passwordField.setMaxLength(11);
            addActor(phoneField);

            passwordField = new PasswordField(new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/ic_password_default.png")),
                    new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/bg_input.png")),

                    textFieldStyle, true);

            // Stacked 11 units under the phone field, with the same horizontal centring.
            passwordField.setPosition(
                    (getWidth() - passwordField.getWidth()) / 2,
                    phoneField.getY() - 11 - passwordField.getHeight());
            // The '*' mask shows only once password mode is on. The 16-character cap matches the
            // hint's upper bound, while the 6-character minimum is checked in loginListener.
            passwordField.passwordField.setPasswordCharacter("*");
            passwordField.passwordField.setMessageText("密码仅支持6-16位数字及英文字符");
            passwordField.passwordField.setPasswordMode(true);
            passwordField.passwordField.setMaxLength(16);
            addActor(passwordField);
            // The one font serves both fields through the shared style, so it is registered only
            // once.
            fonts.add(font);
        }

        {
            NativeFont font = new NativeFont();
            font.setTextColor(Color.WHITE);
            font.setSize(38);
            font.setBold(true);
            Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);
            // The button face is the atlas region button_background; the explicit 386x86 size and
            // centre alignment place the text on it.
            style.background = new TextureRegionDrawable(atlas.findRegion("button_background"));

            loginButtonLabel = new NativeLabel("登    录", style);
            loginButtonLabel.setAlignment(Align.center);
            loginButtonLabel.setSize(386, 86);
            // Unlike the centred elements, x is fixed at 519 while y follows the animation's
            // bottom plus 20.
            loginButtonLabel.setPosition(519, animation.getY() + 20);
            addActor(loginButtonLabel);

            fonts.add(font);
            loginButtonLabel.addListener(loginListener);
        }

        {
            Label.LabelStyle style = new Label.LabelStyle(textFieldStyle.font, new Color(0x949494ff));
            // Same region as the login button but tinted Color.CLEAR, so nothing visible is drawn
            // behind the link text.
            style.background = new TextureRegionDrawable(atlas.findRegion("button_background")).tint(Color.CLEAR);
            NativeLabel label = new NativeLabel("忘记密码?", style);

            label.setSize(135, 35);
            label.setAlignment(Align.center);
            addActor(label);

            // Right edge aligned with the password field's right edge, 30 units below it; this
            // runs after setSize so getWidth and getHeight give the 135x35 values.
            label.setPosition(passwordField.getX() + passwordField.getWidth() - label.getWidth(), passwordField.getY() - 30 - label.getHeight());
            label.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Returning true claims the touch so this listener gets the matching touchUp;
                    // the red channel dimmed to 0.8 is the press feedback and is restored on
                    // release.
                    event.getListenerActor().getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 1.0f;
                    openForgotPassword();
                }
            });
        }
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            // Update the preset phone number.
            if (phoneField.passwordField.getText().length() == 0) {
                Preferences prefs = Prefs.getUserPrefs();
                String phone = prefs.getString("phone", "");
                // A stored phone equal to this fixed number is treated as absent and leaves the
                // field blank.
                if (phone.equals("19900000000")) {
                    phone = "";
                }
                phoneField.passwordField.setText(phone);
            }
            passwordField.passwordField.setText("");

            // Restores the input that close and openForgotPassword switch off before the popup is
            // hidden.
            setTouchable(Touchable.enabled);
            if (getStage() instanceof LoginScreen) {
                // On a LoginScreen, the floatingPanel's fields are cleared and the footerPanel is
                // closed, each only when that panel exists.
                if (((LoginScreen) getStage()).floatingPanel != null) {
                    ((LoginScreen) getStage()).floatingPanel.clearFields();
                }
                if (((LoginScreen) getStage()).footerPanel != null) {
                    ((LoginScreen) getStage()).footerPanel.close();
                }
            }
            // Registered on the stage rather than on this group, so it sees focus moves among all
            // actors.
            stage.addListener(focusListener);

        }
    }

    public void close() {
        // Does nothing unless attached to a LoginScreen; touch is disabled first so no further
        // taps reach the popup while hidePopup removes it.
        if (getStage() == null) return;
        if (!(getStage() instanceof LoginScreen)) return;
        setTouchable(Touchable.disabled);
        ((LoginScreen) getStage()).hidePopup(this);
    }

    void openForgotPassword() {
        // Same guards as close, then asks the LoginScreen to swap this popup for its footerPanel.
        if (getStage() == null) return;
        if (!(getStage() instanceof LoginScreen)) return;
        setTouchable(Touchable.disabled);
        ((LoginScreen) getStage()).switchPopup(this, ((LoginScreen) getStage()).footerPanel);
    }

    void login(final String phone, final String password) {
        // The pending toast is shown before the request is sent; each callback outcome then shows
        // its own toast.
        StageToast.show(getStage(), "登录中...");
        // The callback is built with ActorHelper.guard(loginButtonLabel). success forwards to
        // onLoginSuccess, fail and error show the server's description, and failed, which gets a
        // Throwable, shows a network-error toast.
        UserApi.login(phone, password, new NetClient.ResultCallback<UserResult.LoginResult>(ActorHelper.guard(loginButtonLabel)) {
            @Override
            public void success(UserResult.LoginResult result) {
                onLoginSuccess((UserResult.LoginResult) result);
            }

            public void onLoginSuccess(UserResult.LoginResult result) {
                StageToast.show(getStage(), "登录成功...");
                // If the panel has left its stage by the time the response arrives, nothing is
                // saved and no switch happens.
                if (getStage() == null) return;

                // Preset username
                {
                    Preferences prefs = Prefs.getUserPrefs();
                    // This stored phone is what setStage later reads to prefill the field.
                    prefs.putString("phone", phone);
                    prefs.flush();
                }

                // 初始化用户信息
                UserInfo.init(result.getInfo());
                // User info, session and channel are all set here, before the stage switch below,
                // so the next stage starts with them in place.
                Session.getInstance().saveLogin(result);

                // Initialize shared info - channel.
                {
                    AppInfo.getPlatform().setChannelInfo(result.getCh(), result.getCls());
                }

                // The first successful login creates overlayStage through UserHelper.prepareUser
                // for the platform flavor, shows it through resourceLoader and switches to the
                // loader; later logins reuse overlayStage and switch to it directly. In both
                // branches, the runnable disposes the stage this panel is on.
                if (GameApp.getInstance().overlayStage == null) {
                    GameApp.getInstance().overlayStage = UserHelper.prepareUser(AppInfo.getPlatform().getFlavor());
                    // 资源初始化器添加新舞台
                    GameApp.getInstance().resourceLoader.show(GameApp.getInstance().overlayStage);
                    // 切换到新舞台
                    StageSwitcher.load((BaseStage) getStage(),
                            GameApp.getInstance().resourceLoader,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // 关闭当前舞台
                                    getStage().dispose();
                                }
                            });
                } else {
                    // 切换到新舞台
                    StageSwitcher.load((BaseStage) getStage(),
                            GameApp.getInstance().overlayStage,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // 关闭当前舞台
                                    getStage().dispose();
                                }
                            });
                }
            }

            @Override
            public void fail(NetResult result) {
                StageToast.show(getStage(), result.getDescription());
            }

            @Override
            public void failed(Throwable result) {
                StageToast.show(getStage(), "网络异常");
            }

            @Override
            public void error(NetResult result) {
                StageToast.show(getStage(), result.getDescription());
            }
        });
    }

    /**
     * Dims on touchDown, restores and closes on touchUp. Since touchUp is overridden without
     * calling super, close runs on whatever release follows a press on the button.
     */
    ClickListener cancelListener = new ClickListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 0.8f;
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 1f;
            close();
        }
    };

    FocusListener focusListener = new FocusListener() {
        @Override
        public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
            // idle2 plays only while the password's inner text field holds keyboard focus; any
            // other focus change, including that field losing focus, returns to idle1. The null
            // check keeps the handler off an unassigned passwordField.
            if (passwordField != null && actor == passwordField.passwordField && focused) {
                animation.playAnimation("idle2", true);
            } else {
                animation.playAnimation("idle1", true);
            }
        }
    };

    ClickListener loginListener = new ClickListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 0.8f;
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 1f;
            // The checks run in order and stop at the first failure: empty phone,
            // PhoneUtils.isValidPhone, empty password, then fewer than 6 characters. For example,
            // a valid phone with the password abc12 (5 characters) gets only the too-short toast.
            // The 16-character upper limit is enforced by setMaxLength, not here.
            String phone = phoneField.passwordField.getText();
            String password = passwordField.passwordField.getText();
            if (phone.length() == 0) {
                StageToast.show(getStage(), "手机号不能为空");
            } else if (!PhoneUtils.isValidPhone(phone)) {
                StageToast.show(getStage(), "手机号格式错误");
            } else if (password.length() == 0) {
                StageToast.show(getStage(), "密码不能为空");
            } else if (password.length() < 6) {
                StageToast.show(getStage(), "密码太短");
            } else {
                login(phone, password);
            }
        }
    };

    @Override
    public void dispose() {
        // Each font is disposed in its own try, so one failing font does not stop the rest or the
        // texture release.
        for (NativeFont font : fonts) {
            try {
                font.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (backgroundTexture != null) {
            backgroundTexture.dispose();
        }
        // Clearing the set leaves no fonts for a later dispose call to release again.
        fonts.clear();
    }
}
