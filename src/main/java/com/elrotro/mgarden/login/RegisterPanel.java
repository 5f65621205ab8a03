/*
 * Builds a full-screen registration popup as a Group: an overlay, an animation, title and hint
 * labels, phone, SMS code and password inputs, a register button and a protocol label. Pressing
 * the button checks the inputs in order and calls UserApi.register. On success it logs in with the
 * same phone and password. A successful login stores the user info, the phone in user prefs and
 * the session, then asks the LoginScreen to switch to its sideMenu. Fonts made while building are
 * gathered in a set so that dispose can free them together with the overlay.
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
import com.elrotro.mgarden.utils.PhoneUtils;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.classdata.Session;
import com.elrotro.mgarden.utils.guide.ActorHelper;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.PasswordField;
import com.elrotro.mgarden.utils.guide.SmsCodeField;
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

public class RegisterPanel extends Group implements Disposable {
    /**
     * Holds every child widget and is added to the panel near the end of buildUi, so the whole
     * popup moves and hides as one group.
     */
    Group content;
    DisposableImage overlay;
    PasswordField phoneField;
    PasswordField passwordField;
    /**
     * Its callback, set in buildUi, pushes the current trimmed phone text into it through
     * setPhone.
     */
    private SmsCodeField codeField;
    /**
     * Besides being the register button, it is passed to ActorHelper.guard for both network
     * callbacks in register and login.
     */
    NativeLabel registerLabel;
    AnimGroup animation;
    /**
     * Each NativeFont created in buildUi is added here, and dispose releases every entry once and
     * then empties the set.
     */
    HashSet<NativeFont> fonts = new HashSet<NativeFont>();
    TextureAtlas atlas;
    /**
     * Shared by all three inputs, and its font is reused for the protocol label, so a change here
     * restyles all of them.
     */
    TextField.TextFieldStyle inputStyle;
    Actor cancelButton;

    /**
     * Dims the cancel button on press, restores its tint on release and then closes the panel.
     */
    ClickListener cancelListener = new ClickListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 0.8f;
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 1;
            close();
        }
    };
    /**
     * Added to the stage in setStage, so it receives keyboard focus events that bubble up from
     * actors on that stage. Idle2 plays only when isPassword is true for the password text field.
     * Every other focus change, including focus leaving that field, goes back to idle1.
     */
    FocusListener focusListener = new FocusListener() {
        @Override
        public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean isPassword) {
            if (passwordField != null && animation != null && actor == passwordField.passwordField && isPassword) {
                animation.playAnimation("idle2", true);
            } else {
                animation.playAnimation("idle1", true);
            }
        }
    };
    /**
     * Checks the trimmed values in a fixed order: phone empty, phone format, code empty, password
     * empty, password shorter than 6. The first failure shows its toast and returns, so at most
     * one message appears per tap.
     */
    ClickListener registerListener = new ClickListener() {

        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 0.8f;
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 1;
            // Trimming means an input of only spaces counts as empty and fails the length checks
            // below.
            String phone = phoneField.passwordField.getText().trim();
            String password = passwordField.passwordField.getText().trim();
            String code = codeField.phoneField.getText().trim();
            if (phone.length() == 0) {
                StageToast.show(getStage(), "手机号不能为空");
                return;
            }
            if (!PhoneUtils.isValidPhone(phone)) {
                StageToast.show(getStage(), "手机号格式错误");
                return;
            }
            if (code.length() == 0) {
                StageToast.show(getStage(), "验证码不能为空");
                return;
            }
            if (password.length() == 0) {
                StageToast.show(getStage(), "密码不能为空");
                return;
            }

            // Together with the maximum length of 16 set in buildUi, accepted passwords are 6 to
            // 16 characters, so "abc12" (5) stops here while "abc123" reaches register.
            if (password.length() < 6) {
                StageToast.show(getStage(), "密码太短");
                return;
            }
            register(phone, password, code);
        }
    };

    /**
     * The panel is sized to the stage. The atlas must be loaded before buildUi, which looks up the
     * button_background region from it.
     */
    public RegisterPanel(BaseStage stage) {
        setSize(stage.getWidth(), stage.getHeight());
        atlas = (TextureAtlas) AssetLoader.getInstance().load("login/img/login.atlas");
        buildUi();
    }

    /**
     * Shows a progress toast, then sends the request. A thrown failure shows a network-error
     * toast, while fail and error show the server's description. On success it logs in with the
     * same phone and password.
     */
    void register(final String phone, final String password, final String code) {
        StageToast.show(getStage(), "注册...");
        UserApi.register(phone, password, code, new NetClient.ResultCallback<UserResult.RegisterResult>(ActorHelper.guard(registerLabel)) {
            @Override
            public void failed(Throwable e) {
                StageToast.show(getStage(), "网络异常");
            }

            @Override
            public void fail(NetResult result) {
                StageToast.show(getStage(), result.getDescription());
            }

            @Override
            public void error(NetResult result) {
                StageToast.show(getStage(), result.getDescription());
            }

            @Override
            public void success(UserResult.RegisterResult result) {
                UserResult.RegisterResult l = (UserResult.RegisterResult) result;
                onRegisterSuccess(l);
            }

            public void onRegisterSuccess(UserResult.RegisterResult result) {
                StageToast.show(getStage(), "注册成功");
                // The panel may have left the stage while the request ran, for example after
                // close. In that case the automatic login is skipped.
                if (getStage() != null) {
                    login(phone, password);
                }
            }
        });
    }

    /**
     * On success it sets up the user info, persists the phone and the session, passes the channel
     * values to the platform, and then moves to the side menu.
     */
    void login(final String phone, final String password) {
        // Only success is overridden. Other outcomes use ResultCallback's own handling.
        UserApi.login(phone, password, new NetClient.ResultCallback<UserResult.LoginResult>(ActorHelper.guard(registerLabel)) {
            @Override
            public void success(UserResult.LoginResult result) {
                UserResult.LoginResult l = (UserResult.LoginResult) result;
                onLoginSuccess(l);
            }

            public void onLoginSuccess(UserResult.LoginResult result) {
                // When the panel is no longer on a stage, the result is ignored and nothing is
                // stored.
                if (getStage() != null) {
                    UserInfo.init(result.getInfo());
                    Preferences pref = Prefs.getUserPrefs();
                    pref.putString("phone", phone);
                    // Flushing writes the phone to storage now rather than waiting for a later
                    // save.
                    pref.flush();
                    Session.getInstance().saveLogin(result);
                    AppInfo.getPlatform().setChannelInfo(result.getCh(), result.getCls());
                    if (getStage() != null && getStage() instanceof LoginScreen) {
                        // Disabling touch blocks further taps during the popup switch. setStage
                        // turns it back on the next time the panel is added to a stage.
                        setTouchable(Touchable.disabled);
                        ((LoginScreen) getStage()).sideMenu.setPhone(phone);
                        ((LoginScreen) getStage()).switchPopup(RegisterPanel.this, ((LoginScreen) getStage()).sideMenu);
                    }
                }
            }
        });
    }

    /**
     * Disables touch and asks the LoginScreen to hide this popup. Off a LoginScreen it does
     * nothing.
     */
    public void close() {
        if (getStage() != null && getStage() instanceof LoginScreen) {
            setTouchable(Touchable.disabled);
            ((LoginScreen) getStage()).hidePopup(this);
        }
    }

    /**
     * Each time the panel joins a stage, touch is re-enabled (undoing close or a login switch) and
     * the focus listener is attached to that stage.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            setTouchable(Touchable.enabled);
            stage.addListener(focusListener);
        }
    }

    /**
     * Each widget is placed relative to the animation and the widget above it, so the build order
     * matters. The title is at y 540 and the two hint lines sit below it. The phone field is 25
     * below the second line, then the code and password fields follow 8 apart. The button is 20
     * above the animation's bottom and the protocol label is 15 under it.
     */
    private void buildUi() {
        content = new Group();
        content.setSize(getWidth(), getHeight());
        // A 3x3 pixmap cut as a nine-patch with 1-pixel borders stretches to any size as one
        // uniform fill. The pixmap is disposed once its Texture has been created from it.
        Pixmap p = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
        p.setColor(new Color(0));
        p.fill();
        overlay = new DisposableImage(new NinePatchDrawable(new NinePatch(new Texture(p), 1, 1, 1, 1)));
        p.dispose();
        content.addActor(overlay);
        overlay.setTouchable(Touchable.disabled);
        overlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

        animation = new AnimGroup("login/anim/denglu.json");
        // The x value centers the animation across a width of 1423, so an animation 1000 wide
        // starts at x 211.5, while y is fixed at 60.
        animation.setPosition((1423 - animation.getWidth()) / 2, 60);
        content.addActor(animation);
        animation.playAnimation("idle1", true);
        cancelButton = new DisposableImage("login/img/ic_cancel.png");
        // The cancel button sits 804 to the right of the animation's left edge, at y 544.
        cancelButton.setPosition(animation.getX() + 804, 544);
        content.addActor(cancelButton);
        cancelButton.addListener(cancelListener);

        //标题-注册
        NativeFont titleFont = new NativeFont();
        titleFont.setSize(40);
        titleFont.setTextColor(new Color(Color.WHITE));
        titleFont.setBold(true);
        NativeLabel titleLabel = new NativeLabel("注册", titleFont, new Color(0.42352942f, 0.30588236f, 0.1764706f, 1));
        // The expression animX + (animW - labelW) / 2 centers the label over the animation, and
        // the hint lines, inputs and button below use the same pattern.
        titleLabel.setPosition(animation.getX() + (animation.getWidth() - titleLabel.getWidth()) / 2, 540);
        content.addActor(titleLabel);
        fonts.add(titleFont);

        //提示文字 o(╯□╰)o
        NativeFont tipFont = new NativeFont();
        tipFont.setTextColor(Color.WHITE);
        tipFont.setSize(20);
        tipFont.setBold(true);
        NativeLabel topLabel = new NativeLabel("请输入您的手机号码。您将会收到验证身份的", tipFont, new Color(0.5803922f, 0.5803922f, 0.5803922f, 1));
        topLabel.setPosition(animation.getX() + (animation.getWidth() - topLabel.getWidth()) / 2, titleLabel.getY() - topLabel.getHeight() - 8);
        NativeLabel btLabel = new NativeLabel("短息，但我们绝不会发送垃圾消息", tipFont, new Color(0.5803922f, 0.5803922f, 0.5803922f, 1));
        btLabel.setPosition(animation.getX() + (animation.getWidth() - btLabel.getWidth()) / 2, topLabel.getY() - btLabel.getHeight() - 2);
        content.addActor(topLabel);
        content.addActor(btLabel);


        //输入框
        NativeFont inputFont = new NativeFont();
        inputFont.setSize(25);
        inputFont.setTextColor(new Color(Color.WHITE));
        inputFont.appendText("请输入手机号密码1234567890");
        inputStyle = new TextField.TextFieldStyle();
        inputStyle.messageFont = inputFont;
        inputStyle.messageFontColor = new Color(-1802201857);
        inputStyle.font = inputFont;
        inputStyle.cursor = DisposableImage.createSolidDrawable(Color.BROWN, 2, 32);
        inputStyle.selection = DisposableImage.createSolidDrawable(Color.GRAY, 2, 40);
        inputStyle.fontColor = new Color(-5766913);

        //手机号
        phoneField = new PasswordField(new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/ic_phone_default.png")), new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/bg_input.png")), inputStyle, false);
        phoneField.setPosition(animation.getX() + (animation.getWidth() - phoneField.getWidth()) / 2, btLabel.getY() - 25 - phoneField.getHeight());
        // Only digits are allowed and at most 11 characters, which matches the phone check done on
        // register.
        phoneField.passwordField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        phoneField.passwordField.setMessageText("请输入注册手机号");
        phoneField.passwordField.setMaxLength(11);
        content.addActor(phoneField);
        //验证码
        codeField = new SmsCodeField(new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/bg_input.png")), inputStyle, "");
        codeField.setPosition(animation.getX() + (animation.getWidth() - codeField.getWidth()) / 2, phoneField.getY() - 8 - codeField.getHeight());
        codeField.phoneField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        codeField.phoneField.setMessageText("请输入注册验证码");
        // The code input also takes at most 11 digits, and the register check requires only that
        // it is not empty.
        codeField.phoneField.setMaxLength(11);
        content.addActor(codeField);
        // Reads the phone text at the moment the callback runs, so the code field gets whatever
        // the user has typed by then.
        codeField.setCallback(new Runnable() {
            @Override
            public void run() {
                codeField.setPhone(phoneField.passwordField.getText().trim());
            }
        });
        //密码
        passwordField = new PasswordField(new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/ic_password_default.png")), new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/bg_input.png")), inputStyle, true);
        passwordField.setPosition(animation.getX() + (animation.getWidth() - passwordField.getWidth()) / 2, codeField.getY() - 8 -passwordField.getHeight());
        passwordField.passwordField.setTextFieldFilter(new TextField.TextFieldFilter() {
            @Override
            public boolean acceptChar(TextField textField, char c) {
                // Only the digits and English letters the hint names.
                return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            }
        });
        // Typed characters show as "*", and the filter below limits them to ASCII letters and
        // digits.
        passwordField.passwordField.setPasswordCharacter("*");
        passwordField.passwordField.setMessageText("密码仅支持6-16位数字及英文字符");
        passwordField.passwordField.setPasswordMode(true);
        passwordField.passwordField.setMaxLength(16);
        content.addActor(passwordField);

        fonts.add(inputFont);
        fonts.add(tipFont);

        //立即注册 :D~~
        NativeFont buttonFont = new NativeFont();
        buttonFont.setTextColor(Color.WHITE);
        buttonFont.setSize(38);
        buttonFont.setBold(true);
        Label.LabelStyle nativeLabelStyle = new Label.LabelStyle(buttonFont, Color.WHITE);
        // The atlas region gives the label a button background, so the label acts as the register
        // button.
        nativeLabelStyle.background = new TextureRegionDrawable(atlas.findRegion("button_background"));
        registerLabel = new NativeLabel("立即注册", nativeLabelStyle);
        registerLabel.setAlignment(Align.center);
        // A fixed 386x86 size with centered alignment keeps the text in the middle of the
        // background whatever its width.
        registerLabel.setSize(386, 86);
        registerLabel.setPosition(animation.getX() +  (animation.getWidth() - registerLabel.getWidth()) / 2, animation.getY() + 20);
        content.addActor(registerLabel);
        fonts.add(buttonFont);
        registerLabel.addListener(registerListener);
        // Content is added to the panel here. The protocol label added to content afterwards still
        // shows, because content is already a child.
        addActor(content);

        //用户协议
        Label.LabelStyle protocolStyle = new Label.LabelStyle(inputStyle.font, Color.RED);
        protocolStyle.background = new TextureRegionDrawable(atlas.findRegion("button_background")).tint(Color.CLEAR);
        NativeLabel protocolLabel = new NativeLabel("注册即代表同意《用户协议》", (NativeFont) inputStyle.font, new Color(-18));
        protocolLabel.setPosition(passwordField.getX() + passwordField.getWidth() / 2 - protocolLabel.getWidth() / 2, animation.getY() - protocolLabel.getHeight() - 15);
        content.addActor(protocolLabel);
        protocolLabel.addListener(new ClickListener() {
        public void clicked(InputEvent event, float x, float y) {
        }
        });
    }

    /**
     * Each font is disposed inside its own try, so one exception is printed and the rest are still
     * released. Clearing the set keeps a second dispose call from disposing the same fonts again.
     */
    @Override
    public void dispose() {
        if (overlay != null) {
            overlay.dispose();
        }

        for (NativeFont font : fonts) {
            try {
                font.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fonts.clear();
    }

}
