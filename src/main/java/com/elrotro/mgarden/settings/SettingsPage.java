/*
 * Builds a settings page on a scene2d stage: a sidebar of five image tabs, each showing one
 * section group in a shared content area. buildContent runs once and creates the fonts, a black
 * divider texture and all five sections. It then wires every tab to one shared listener, which
 * keeps a single tab checked and swaps that tab's section into contentGroup. Sections read
 * UserInfo and local Preferences, send edits through UserApi callbacks that update labels and the
 * cached UserInfo, and store toggle states in Preferences. The inner PasswordDialog validates
 * input, runs a 60-second SMS-code countdown and, after a successful reset, clears stored user
 * data and switches to the login screen. Logout does a similar clear-and-switch, and the back
 * handler switches to the tip screen before disposing this page.
 */
package com.elrotro.mgarden.settings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.ad.popup.UpdateDialog;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.guide.ActorHelper;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.utils.platform.ChangeNotifier;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;
import net.mwplay.nativefont.NativeTextField;

/**
 * All actors are created in buildContent, not in a constructor. The fonts, texture and section
 * groups made there live until dispose.
 */
public class SettingsPage extends BaseStage {

    /**
     * Holds the active section. tabClickListener clears it and adds the section stored in the
     * clicked tab, so after any tab change it holds at most one section.
     */
    private Group contentGroup;
    /**
     * Set on the first buildContent call so that later calls do not add a second set of actors,
     * fonts and listeners.
     */
    private boolean built;
    /**
     * Shared by the labels of the account and about sections and handed to the nickname dialog;
     * released in dispose.
     */
    NativeFont nameFont;
    /**
     * Reaches PasswordDialog through its WindowStyle, where it also becomes the font of every text
     * field and label in that dialog.
     */
    NativeFont titleFont;
    /**
     * Pixel gap between the sidebar and the content area, and between stacked tabs.
     */
    private int itemGap = 30;
    /**
     * Contains only the tab buttons. tabClickListener walks its children to uncheck every tab
     * except the one clicked.
     */
    private Group sidebar;
    /**
     * Solid black texture, stretched through a NinePatch into the 1-pixel divider lines of the
     * account and about sections.
     */
    Texture blackTexture;

    @Override
    public void buildContent() {
        // Everything below runs only on the first call, so calling buildContent again is a no-op.
        if (!built) {
            built = true;

            // The fonts must exist before the section builders run, because those builders pass
            // the fonts to their labels.
            nameFont = new NativeFont();
            nameFont.setColor(new Color(0, 0, 0, 1f));
            nameFont.setSize(30);
            nameFont.appendText("示例");

            titleFont = new NativeFont();
            titleFont.setColor(new Color(0.28235295f, 0.12156863f, 0.015686275f, 1));
            titleFont.setSize(20);
            titleFont.appendText("示例");

            // A 3x3 pixmap is enough: a NinePatch with 1-pixel borders stretches its centre pixel
            // to any size. The pixmap is disposed once the Texture has been created from it.
            Pixmap blackPixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
            blackPixmap.setColor(new Color(Color.BLACK));
            blackPixmap.fill();
            blackTexture = new Texture(blackPixmap);
            blackPixmap.dispose();

            DisposableImage background = new DisposableImage("parents/setting/ps_bg.png");
            addActor(background);

            DisposableImage title = new DisposableImage("parents/title_setting.png");
            // Centres the title horizontally, 30 pixels below the top edge. The origin is moved to
            // its centre so the 1.2 scale set below grows it around its middle.
            title.setPosition((getWidth() - title.getWidth()) / 2, getHeight() - title.getHeight() - 30);
            title.setOrigin(Align.center);
            addActor(title);
            title.setScale(1.2f);

            TextureAtlas textureAtlas = AssetLoader.getInstance().load("parents/main/parent.atlas");
            AtlasButton back = new AtlasButton(textureAtlas, "ic_back");
            // The back button sits 40 pixels in from the left inset and 30 pixels below the
            // title's lower edge.
            back.setPosition(getLeftInset() + 40, title.getY() - 30);
            addActor(back);

            //left side bar
            sidebar = new Group();
            // The sidebar is 180x420 at (249,150). Its height is the top from which the tabs are
            // stacked downward.
            sidebar.setSize(180, 420);
            sidebar.setPosition(249, 150);
            addActor(sidebar);

            contentGroup = new Group();
            contentGroup.setSize(710, 420);
            // The content area starts right after the sidebar plus the gap: x = 249 + 180 + 30 =
            // 459, at the same y of 150, so both areas share their top and bottom edges.
            contentGroup.setPosition(sidebar.getX() + sidebar.getWidth() + itemGap, sidebar.getY());
            addActor(contentGroup);

            // Checked-state images for the five tabs. Index i in this array, in paths2 and in
            // groups all belong to the same tab, so the three must stay in the same order.
            String[] paths = new String[]{
                    "parents/setting/ps_sidebar_info_selected.png",
                    "parents/setting/ps_sidebar_set_selected.png",
                    "parents/setting/ps_sidebar_time_contract_selected.png",
                    "parents/setting/ps_sidebar_version_selected.png",
                    "parents/setting/ps_sidebar_account_selected.png",
            };

            // Unchecked-state images, in the same tab order as paths.
            String[] paths2 = new String[]{
                    "parents/setting/ps_sidebar_info_unselected.png",
                    "parents/setting/ps_sidebar_set_unselected.png",
                    "parents/setting/ps_sidebar_time_contract_unselected.png",
                    "parents/setting/ps_sidebar_version_unselected.png",
                    "parents/setting/ps_sidebar_account_unselected.png",
            };

            // All five sections are built here, once, and kept alive. Switching tabs only moves
            // them in and out of contentGroup, so their toggles and labels survive tab changes.
            // This must run after contentGroup is sized, because every builder copies that size.
            Group[] groups = new Group[]{
                    buildAccountSection(),
                    buildMusicSection(),
                    buildLearnTimeSection(),
                    buildAboutSection(),
                    buildPasswordSection()
            };

            // Each pass creates one tab from its checked/unchecked image pair, stacks it in the
            // sidebar and attaches its section.
            for (int i = 0; i < paths.length; i++) {
                Button.ButtonStyle style = new Button.ButtonStyle();
                style.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load(paths[i])));
                style.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load(paths2[i])));
                Button tab = new Button(style);
                // Tabs stack downward. Tab i's bottom edge is at 420 - h - i*(h + 30), where h is
                // the tab height. For i = 2 that gives 360 - 3h: the first tab's bottom minus two
                // more tab heights and two gaps.
                tab.setPosition(0, sidebar.getHeight() - tab.getHeight() - i * (tab.getHeight() + itemGap));
                sidebar.addActor(tab);
                // The tab carries its section as its user object; tabClickListener reads it to
                // know which group to show.
                tab.setUserObject(groups[i]);
                // Removes the click listener that Button adds in its constructor to toggle the
                // checked state. After this, only tabClickListener changes a tab's state, and
                // clicking the active tab cannot uncheck it.
                tab.clearListeners();
                tab.addListener(tabClickListener);

                // Selects the first tab at startup by calling the shared click listener directly,
                // with a synthetic event whose listener actor is this tab. That checks the tab and
                // puts the account section into contentGroup. At i == 0 the sidebar holds no other
                // tab, so the uncheck loop finds nothing.
                if (i == 0) {
                    Array<EventListener> listeners = tab.getListeners();
                    for (EventListener listener : listeners) {
                        if (listener instanceof ClickListener) {
                            InputEvent event = new InputEvent();
                            event.setListenerActor(tab);
                            ((ClickListener) listener).clicked(event, 0, 0);
                        }
                    }
                }
            }

            back.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The back button and the platform back action share handleBackPress.
                    handleBackPress();
                }
            });
        }
    }

    /**
     * Lays out four 105-pixel rows (phone, nickname, gender, birthday) in a 628-wide column, with
     * three dividers between them. The nickname, gender and birthday rows send edits to the
     * server; on success they update their on-screen labels and the cached UserInfo.
     */
    private Group buildAccountSection() {
        Group sectionGroup = new Group();
        sectionGroup.setSize(contentGroup.getWidth(), contentGroup.getHeight());

        //1 手机号
        Group phoneGroup = new Group();
        phoneGroup.setSize(628, 105);
        // x = (710 - 628) / 2 = 41 centres the column. The phone row sits at y = 420 - 105 = 315;
        // the rows below use 210, 105 and 0, filling the 420-high section.
        phoneGroup.setPosition((sectionGroup.getWidth() - phoneGroup.getWidth()) / 2, sectionGroup.getHeight() - phoneGroup.getHeight());
        sectionGroup.addActor(phoneGroup);

        DisposableImage phoneIcon = new DisposableImage("parents/setting/ps_txt_user.png");
        phoneIcon.setPosition(0, (phoneGroup.getHeight() - phoneIcon.getHeight()) / 2);
        phoneGroup.addActor(phoneIcon);

        // The phone label is added only for a loaded user with a non-empty phone, placed flush
        // with the row's right edge.
        if (UserInfo.get() != null && UserInfo.get().getPhone() != null && UserInfo.get().getPhone().length() != 0) {
            final NativeLabel phoneName = new NativeLabel(UserInfo.get().getPhone(), nameFont, Color.WHITE);
            phoneName.setPosition(phoneGroup.getWidth() - phoneName.getWidth(), (phoneGroup.getHeight() - phoneName.getHeight()) / 2);
            phoneGroup.addActor(phoneName);
        }

        //2 昵称
        final Group nicknameGroup = new Group();
        nicknameGroup.setSize(phoneGroup.getWidth(), phoneGroup.getHeight());
        nicknameGroup.setPosition(phoneGroup.getX(), sectionGroup.getHeight() - phoneGroup.getHeight() * 2);
        sectionGroup.addActor(nicknameGroup);

        DisposableImage nicknameIcon = new DisposableImage("parents/setting/ps_txt_nickname.png");
        nicknameIcon.setPosition(0, (nicknameGroup.getHeight() - nicknameIcon.getHeight()) / 2);
        nicknameGroup.addActor(nicknameIcon);

        // The nickname label and its click handling exist only when a user is loaded; otherwise
        // the row shows just its icon.
        if (UserInfo.get() != null) {
            final NativeLabel nicknameName = new NativeLabel(UserInfo.get().getAlias(), nameFont, new Color(Color.WHITE));
            nicknameName.setPosition(nicknameGroup.getWidth() - nicknameName.getWidth(), (nicknameGroup.getHeight() - nicknameName.getHeight()) / 2);
            nicknameGroup.addActor(nicknameName);

            nicknameGroup.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The dialog opens with the current label text. On confirm, the new nickname
                    // is read from the dialog's user object and sent as "user.alias".
                    final ProfileScreen.NicknameDialog nicknameDialog = new ProfileScreen.NicknameDialog(SettingsPage.this, nicknameName.getText().toString(), null, nameFont);
                    nicknameDialog.setOnConfirm(new Runnable() {
                        @Override
                        public void run() {
                            UserApi.updateUserInfo(UserInfo.get().getUid(), UserInfo.get().getToken(),
                                    "user.alias", nicknameDialog.getUserObject() + "", new NetClient.ResultCallback<UserResult.UpdateInfoResult>(ActorHelper.guard(nicknameGroup)) {
                                        @Override
                                        public void success(UserResult.UpdateInfoResult result) {
                                            handleUpdateResult((UserResult.UpdateInfoResult) result);
                                        }

                                        // On success the label takes the new text, and
                                        // resetWidthAndHeight makes getWidth reflect it. The
                                        // following setPosition then keeps the label flush right
                                        // however long the new nickname is.
                                        public void handleUpdateResult(UserResult.UpdateInfoResult result) {
                                            // 更新用户信息
                                            UserInfo.init(UserInfo.get());
                                            nicknameName.setText(nicknameDialog.getUserObject() + "");
                                            nicknameName.resetWidthAndHeight();
                                            nicknameName.setPosition(nicknameGroup.getWidth() - nicknameName.getWidth(),
                                                    (nicknameGroup.getHeight() - nicknameName.getHeight()) / 2);
                                            UserInfo.get().setAlias(nicknameDialog.getUserObject() + "");
                                        }
                                    });
                        }
                    });
                }
            });
        }

        //3 性别
        final Group genderGroup = new Group();
        genderGroup.setSize(phoneGroup.getWidth(), phoneGroup.getHeight());
        genderGroup.setPosition(phoneGroup.getX(), sectionGroup.getHeight() - phoneGroup.getHeight() * 3);
        sectionGroup.addActor(genderGroup);

        DisposableImage genderIcon = new DisposableImage("parents/setting/ps_txt_gender.png");
        genderIcon.setPosition(0, (genderGroup.getHeight() - genderIcon.getHeight()) / 2);
        genderGroup.addActor(genderIcon);

        if (UserInfo.get() != null) {
            final Group girlGroup = new Group();
            girlGroup.setWidth(138);
            // The girl option is 138 wide and sits flush right at x = 628 - 138 = 490, level with
            // the gender icon.
            girlGroup.setPosition(genderGroup.getWidth() - girlGroup.getWidth(), genderIcon.getY());
            genderGroup.addActor(girlGroup);

            DisposableImage girl = new DisposableImage("parents/setting/ps_txt_gender_girl.png");
            girl.setPosition(girlGroup.getWidth() - girl.getWidth(), 0);
            girlGroup.addActor(girl);

            Button.ButtonStyle buttonStyle = new Button.ButtonStyle();
            buttonStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_gender_selected.png")));
            buttonStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_gender_unselected.png")));
            Button girlCheckBox = new Button(buttonStyle);
            // Both checkboxes are disabled, so Button's own click handling never flips them. The
            // group listeners below set the checked states explicitly, and can roll them back when
            // the request fails.
            girlCheckBox.setDisabled(true);
            girlGroup.addActor(girlCheckBox);

            final Group boyGroup = new Group();
            // The boy option sits one option width plus 70 pixels further left: x = 628 - 2*138 -
            // 70 = 282.
            boyGroup.setPosition(genderGroup.getWidth() - girlGroup.getWidth() * 2 - 70, genderIcon.getY());
            boyGroup.setWidth(girlGroup.getWidth());
            genderGroup.addActor(boyGroup);

            DisposableImage boy = new DisposableImage("parents/setting/ps_txt_gender_boy.png");
            boy.setPosition(boyGroup.getWidth() - boy.getWidth(), 0);
            boyGroup.addActor(boy);

            // Both checkboxes share one style object, so they draw the same selected and
            // unselected images.
            Button boyCheckBox = new Button(buttonStyle);
            boyCheckBox.setDisabled(true);
            boyGroup.addActor(boyCheckBox);

            // Child index 1 of each option group is its checkbox; index 0 is the label image, from
            // the order of addActor. A sex value of 1 checks the boy option, and any other value
            // checks the girl option.
            boolean male = UserInfo.get().getSex() == 1;
            ((Button) boyGroup.getChildren().get(1)).setChecked(male);
            ((Button) girlGroup.getChildren().get(1)).setChecked(!male);

            boyGroup.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Clicking the option that is already selected does nothing. Otherwise the
                    // selection flips at once, before the request. If the request fails the
                    // previous choice is restored; on success the cached UserInfo gets sex 1.
                    if (!((Button) boyGroup.getChildren().get(1)).isChecked()) {
                        ((Button) girlGroup.getChildren().get(1)).setChecked(false);
                        ((Button) boyGroup.getChildren().get(1)).setChecked(true);

                        UserApi.updateUserInfo(UserInfo.get().getUid(), UserInfo.get().getToken(),
                                "user.sex", "1", new NetClient.ResultCallback<UserResult.UpdateInfoResult>(ActorHelper.guard(genderGroup)) {
                                    @Override
                                    public void success(UserResult.UpdateInfoResult result) {
                                        handleUpdateResult((UserResult.UpdateInfoResult) result);
                                    }

                                    @Override
                                    public void fail(NetResult result) {
                                        ((Button) boyGroup.getChildren().get(1)).setChecked(false);
                                        ((Button) girlGroup.getChildren().get(1)).setChecked(true);
                                    }

                                    public void handleUpdateResult(UserResult.UpdateInfoResult result) {
                                        UserInfo.get().setSex(1);
                                        UserInfo.init(UserInfo.get());
                                    }
                                });
                    }
                }
            });

            girlGroup.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Mirror of the boy listener: it sends "0", restores the boy selection on
                    // failure and stores sex 0 on success.
                    if (!((Button) girlGroup.getChildren().get(1)).isChecked()) {
                        ((Button) boyGroup.getChildren().get(1)).setChecked(false);
                        ((Button) girlGroup.getChildren().get(1)).setChecked(true);

                        UserApi.updateUserInfo(UserInfo.get().getUid(), UserInfo.get().getToken(),
                                "user.sex", "0", new NetClient.ResultCallback<UserResult.UpdateInfoResult>(ActorHelper.guard(genderGroup)) {
                                    @Override
                                    public void success(UserResult.UpdateInfoResult result) {
                                        handleUpdateResult((UserResult.UpdateInfoResult) result);
                                    }

                                    @Override
                                    public void fail(NetResult result) {
                                        ((Button) boyGroup.getChildren().get(1)).setChecked(true);
                                        ((Button) girlGroup.getChildren().get(1)).setChecked(false);
                                    }

                                    public void handleUpdateResult(UserResult.UpdateInfoResult result) {
                                        UserInfo.get().setSex(0);
                                        UserInfo.init(UserInfo.get());
                                    }
                                });
                    }
                }
            });
        }

        //4 生日
        Group birthdayGroup = new Group();
        birthdayGroup.setSize(phoneGroup.getWidth(), phoneGroup.getHeight());
        birthdayGroup.setPosition(phoneGroup.getX(), 0);
        sectionGroup.addActor(birthdayGroup);

        DisposableImage birthdayIcon = new DisposableImage("parents/setting/ps_txt_birthday.png");
        birthdayIcon.setPosition(0, (birthdayGroup.getHeight() - birthdayIcon.getHeight()) / 2);
        birthdayGroup.addActor(birthdayIcon);

        // This fallback text is shown only when no user is loaded.
        String birthdayStr = "2016年1月1日";
        if (UserInfo.get() != null) {
            long birthday = UserInfo.get().getBirthday();

            // A missing or non-positive stored birthday falls back to the current time, so the row
            // shows today's date. For example, a birthday of 0 displays today rather than the
            // epoch date.
            if (birthday <= 0) {
                birthday = System.currentTimeMillis();
            }

            if (birthday > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Time(birthday));
                // Builds year, month + 1 (Calendar months start at 0) and day with unit characters
                // and no zero padding. For example, a January 1st birthday gives "1月1日", the same
                // form as the default text.
                birthdayStr = (calendar.get(Calendar.YEAR)) + "年"
                        + (calendar.get(Calendar.MONTH) + 1) + "月"
                        + calendar.get(Calendar.DAY_OF_MONTH) + "日";
            }

        }

        final NativeLabel birthdayLabel = new NativeLabel(birthdayStr, nameFont, new Color(Color.WHITE));
        birthdayLabel.setPosition(birthdayGroup.getWidth() - birthdayLabel.getWidth(), (birthdayGroup.getHeight() - birthdayLabel.getHeight()) / 2);
        birthdayGroup.addActor(birthdayLabel);

        birthdayGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The platform text-input dialog opens prefilled with the label's current text;
                // cancelling leaves everything unchanged.
                AppInfo.getPlatform().showInputDialog("选择宝宝生日", birthdayLabel.getText().toString(), new Input.TextInputListener() {
                    @Override
                    public void input(final String text) {
                        // The typed text is parsed as year, month and day with the same unit
                        // characters. Text that does not fit throws, the exception is printed, and
                        // no request is sent. A parsed date is sent as its millisecond value, in
                        // string form.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
                        try {
                            final Date date = format.parse(text);
                            UserApi.updateUserInfo(UserInfo.get().getUid(), UserInfo.get().getToken(),
                                    "user.birthday", "" + date.getTime(), new NetClient.ResultCallback<UserResult.UpdateInfoResult>() {
                                        @Override
                                        public void success(UserResult.UpdateInfoResult result) {
                                            handleUpdateResult((UserResult.UpdateInfoResult) result);
                                        }

                                        // On success the label shows exactly the text the user
                                        // typed, not a reformatted date, and the cached birthday
                                        // takes the parsed milliseconds.
                                        public void handleUpdateResult(UserResult.UpdateInfoResult result) {
                                            // 更新用户信息
                                            birthdayLabel.setText(text);
                                            UserInfo.get().setBirthday(date.getTime());
                                            UserInfo.init(UserInfo.get());
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void canceled() {

                    }
                });
            }
        });

        // Draws three dividers, for i = 1..3, at y = 420 - i*105 - 1 = 314, 209 and 104. Each lies
        // one pixel below the top of the nickname, gender and birthday rows, so one divider
        // separates each pair of adjacent rows.
        for (int i = 1; i < 4; i++) {
            DisposableImage divider = new DisposableImage(new NinePatchDrawable(new NinePatch(blackTexture, 1, 1, 1, 1)));
            divider.setSize(phoneGroup.getWidth(), 1);
            divider.setPosition(phoneGroup.getX(), sectionGroup.getHeight() - i * phoneGroup.getHeight() - 1);
            sectionGroup.addActor(divider);
        }

        return sectionGroup;
    }

    /**
     * Chooses between two layouts from the stored integer PARENT_PASSWORD_STATUS (default 1). When
     * the value is 1, it shows a switch icon with two toggles: background music and the
     * parent-password keyboard. Otherwise it shows a music icon over a single centred music
     * toggle.
     */
    private Group buildMusicSection() {
        Group sectionGroup = new Group();
        sectionGroup.setSize(contentGroup.getWidth(), contentGroup.getHeight());

        final Preferences prefs = Prefs.getPreferences();
        boolean enabled = prefs.getInteger("PARENT_PASSWORD_STATUS",1) == 1;
        Gdx.app.debug("调试","开启家长："+prefs.getInteger("PARENT_PASSWORD_STATUS",1));

        DisposableImage icon = new DisposableImage(enabled ? "parents/setting/ps_txt_switch.png" : "parents/setting/ps_txt_music.png");
        // The icon is centred horizontally; its height depends on the layout (368 with two
        // toggles, 353 with one).
        icon.setPosition((sectionGroup.getWidth() - icon.getWidth()) / 2, enabled ? 368 : 353);
        sectionGroup.addActor(icon);

        Button.ButtonStyle buttonStyle = new Button.ButtonStyle();
        if(enabled) {
            Gdx.app.debug("调试","开启家长："+prefs.getInteger("PARENT_PASSWORD_STATUS",1));
            buttonStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_ic_music_open.png")));
            buttonStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_ic_music_close.png")));
        }else{
            buttonStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_music_open.png")));
            buttonStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_music_close.png")));
        }

        final Button mButton = new Button(buttonStyle);
        if(enabled) {
            mButton.setPosition(100, 26);
        }else{
            // In the one-toggle layout the music button is centred: x = (710 - width) / 2.
            mButton.setPosition((sectionGroup.getWidth() - mButton.getWidth()) / 2, 50);
        }
        // The toggle reads its boolean with default true, so it starts on until the user turns it
        // off. It is checked before the ChangeListener is attached, so this initial state does not
        // write back to the preferences.
        if (prefs.getBoolean("sp_bg_music_enable", true)) {
            mButton.setChecked(true);
        }
        mButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Every change is written and flushed immediately, so the setting persists even if
                // the page is left without any further step.
                prefs.putBoolean("sp_bg_music_enable", mButton.isChecked());
                prefs.flush();
            }
        });
        sectionGroup.addActor(mButton);

            if (enabled) {
                Button.ButtonStyle boardStyle = new Button.ButtonStyle();
                boardStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_ic_parent_password_open.png")));
                boardStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_ic_parent_password_close.png")));
                final Button boardButton = new Button(boardStyle);
                // The keyboard toggle sits 100 pixels to the right of the music toggle, on the
                // same baseline.
                boardButton.setPosition(mButton.getX() + mButton.getWidth()+100, mButton.getY());


                sectionGroup.addActor(boardButton);
                // Like the music toggle, this one defaults to on, and is checked before its
                // listener is added so setup writes nothing.
                if (prefs.getBoolean("sp_parent_pwd_keyboard_enable", true)) {
                    boardButton.setChecked(true);
                }
                boardButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        prefs.putBoolean("sp_parent_pwd_keyboard_enable", boardButton.isChecked());
                        prefs.flush();
                    }
                });
            }

        return sectionGroup;
    }

    /**
     * Builds a master clock toggle that turns learning-time control on or off, plus six minute
     * options laid out as a radio group. The options only accept touch while the master toggle is
     * checked.
     */
    private Group buildLearnTimeSection() {
        Group sectionGroup = new Group();
        sectionGroup.setSize(contentGroup.getWidth(), contentGroup.getHeight());

        DisposableImage contractIcon = new DisposableImage("parents/setting/ps_txt_time_contract.png");
        contractIcon.setPosition(105, 355);
        sectionGroup.addActor(contractIcon);

        final Preferences prefs = Prefs.getPreferences();

        Button.ButtonStyle buttonStyle = new Button.ButtonStyle();
        buttonStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_clock_open.png")));
        buttonStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_clock_close.png")));

        final Button mButton = new Button(buttonStyle);
        mButton.setPosition(40, 50);
        sectionGroup.addActor(mButton);

        // The preference stores the inverse, "closed". Its default of true means control is off,
        // so the toggle starts checked only when the stored value is explicitly false. This is set
        // before the toggle's listener exists, so it triggers nothing.
        if (!prefs.getBoolean("isCloseLearningControl", true)) {
            mButton.setChecked(true);
        }
//选择分钟
        DisposableImage selectionLabel = new DisposableImage("parents/setting/ps_txt_time_selection.png");
        selectionLabel.setPosition(278, 80);
        sectionGroup.addActor(selectionLabel);

        Button.ButtonStyle clickStyle = new Button.ButtonStyle();
        clickStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_gender_selected.png")));
        clickStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_gender_unselected.png")));
        // Option i stands for 15 + 5i minutes, that is 15, 20, 25, 30, 35 or 40. Only the option
        // equal to the stored learnTime (default 15) starts checked; a stored value outside this
        // set leaves none checked.
        final int learnTime = prefs.getInteger("learnTime", 15);
        final Array<Button> buttons = new Array<Button>(6);
        for (int i = 0; i < 6; i++) {
            final Button clickButton = new Button(clickStyle);
            if (learnTime == 15 + i * 5) {
                clickButton.setChecked(true);
            }

            clickButton.setUserObject(15 + i * 5);
            // Two columns and three rows: x = 308 + (i % 2) * 203 and y = 198 - (i / 2) * 60. For
            // example, i = 3 (30 minutes) lands at (511, 138).
            clickButton.setPosition(308 + ((i + 2) % 2) * 203, 198 - i / 2 * 60);
            sectionGroup.addActor(clickButton);

            buttons.add(clickButton);
            // The starting touchability follows the master toggle; the listener on mButton keeps
            // it in sync afterwards.
            clickButton.setTouchable(mButton.isChecked() ? Touchable.enabled : Touchable.disabled);
            clickButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // By the time this runs, the Button's own listener, added in its constructor,
                    // has already toggled the checked state. Unchecked here means the user clicked
                    // the selected option, so it is re-checked to keep one option selected.
                    // Checked means a new choice: its minutes are saved, the change is passed to
                    // ChangeNotifier, and every other checked option is cleared.
                    final Button self = (Button) event.getListenerActor();

                    if (!self.isChecked()) {
                        self.setChecked(true);
                    } else {
                        ChangeNotifier.setLearnTime(Gdx.app, (Integer) self.getUserObject());

                        ChangeNotifier.notifyChanged(Gdx.app, 5);

                        for (Button button : buttons) {
                            if (self.getUserObject() != button.getUserObject() && button.isChecked()) {
                                button.setChecked(false);
                            }
                        }
                    }
                }
            });
        }

        // On each flip of the master toggle, stores closed as the opposite of its checked state
        // and enables or disables touch on all six options.
        mButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                ChangeNotifier.setLearningControlClosed(Gdx.app, !mButton.isChecked());
                for (int i = 0; i < buttons.size; i++) {
                    Button button = buttons.get(i);
                    button.setTouchable(mButton.isChecked() ? Touchable.enabled : Touchable.disabled);
                }
            }
        });

        return sectionGroup;
    }

    /**
     * Shows the version line, an update-check button, a divider and an about image.
     */
    private Group buildAboutSection() {
        Group sectionGroup = new Group();
        sectionGroup.setSize(contentGroup.getWidth(), contentGroup.getHeight());


        // The label text is the prefix plus "V" and the version name reported by the platform.
        NativeLabel versionLabel = new NativeLabel("当前版本：V" + AppInfo.getPlatform().getVersionName(), nameFont, new Color(Color.WHITE));
        versionLabel.setPosition(40, 353);
        sectionGroup.addActor(versionLabel);

        final AtlasButton mButton = new AtlasButton("parents/setting/ps_button_check_update.png");
        mButton.setPosition(470, 341);
        sectionGroup.addActor(mButton);
        mButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // On Android with one particular channel name (compared ignoring case), the update
                // check is delegated to the platform. Every other case uses UpdateDialog with this
                // stage and the button.
                if (Gdx.app.getType() == Application.ApplicationType.Android && AppInfo.getPlatform().getChannel().equalsIgnoreCase("baidu")) {
                    AppInfo.getPlatform().checkUpdate(Gdx.app, true);
                } else {
                    UpdateDialog.checkVersion(SettingsPage.this, true, mButton);
                }
            }
        });

        DisposableImage forth = new DisposableImage(new NinePatchDrawable(new NinePatch(blackTexture, 1, 1, 1, 1)));
        forth.setSize(628, 1);
        // The divider lies 27 pixels below the update button: y = 341 - 27 = 314. Its 628 width
        // matches the account rows.
        forth.setPosition(versionLabel.getX(), mButton.getY() - 27);
        sectionGroup.addActor(forth);

        DisposableImage about = new DisposableImage("parents/setting/ps_txt_about.png");
        about.setPosition(forth.getX(), 30);
        sectionGroup.addActor(about);

        return sectionGroup;
    }

    /**
     * Builds two buttons side by side: one opens the password-change dialog, the other logs out.
     */
    private Group buildPasswordSection() {
        Group sectionGroup = new Group();
        sectionGroup.setSize(contentGroup.getWidth(), contentGroup.getHeight());

        AtlasButton changeButton = new AtlasButton("parents/setting/ps_ic_modify_password.png");
        // The change button is vertically centred, at y = (420 - height) / 2; the logout button
        // shares that y at x = 398.
        changeButton.setPosition(90, (sectionGroup.getHeight() - changeButton.getHeight()) / 2);
        sectionGroup.addActor(changeButton);

        AtlasButton logoutButton = new AtlasButton("parents/setting/ps_ic_logout.png");
        logoutButton.setPosition(398, changeButton.getY());
        sectionGroup.addActor(logoutButton);

        changeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                //游客不能修改密码
                if(UserInfo.get() != null && UserInfo.get().getPhone() != null && UserInfo.get().getPhone().startsWith("4")) {
                    StageToast.show(SettingsPage.this, "游客不能修改密码");
                }else{
                    // The dialog gets a fresh WindowStyle whose titleFont is the page's titleFont.
                    Window.WindowStyle style = new Window.WindowStyle();
                    style.titleFont = titleFont;
                    final PasswordDialog mDialog = new PasswordDialog("", style);
                    mDialog.show(SettingsPage.this);
                }
            }
        });

        logoutButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Logout wipes the "user" preferences, clears the token on the current UserInfo,
                // then replaces it with a new empty UserInfo.
                final Preferences prefs = Gdx.app.getPreferences("user");
                prefs.clear();
                prefs.flush();

                UserInfo.get().setToken(null);
                UserInfo.get();
                UserInfo.init(new UserInfo());

                // The next screen is the existing gameScreen if there is one, otherwise a new
                // LoginScreen. It is given to resourceLoader, which is then the target of
                // StageSwitcher.load.
                if(GameApp.getInstance().gameScreen != null) {
                    GameApp.getInstance().resourceLoader.show(GameApp.getInstance().gameScreen);
                }else{
                    GameApp.getInstance().resourceLoader.show(new LoginScreen());
                }
                StageSwitcher.load(SettingsPage.this,GameApp.getInstance().resourceLoader, new Runnable() {
                    @Override
                    public void run() {
                        // The runnable given to the switcher disposes this page and, if one
                        // exists, the tip screen.
                        dispose();
                        if(GameApp.getInstance().tipScreen != null) {
                            GameApp.getInstance().tipScreen.dispose();
                        }
                    }
                });
            }
        });

        return sectionGroup;
    }

    @Override
    public void dispose() {
        // Each font is disposed inside its own try block. If one disposal throws, the exception is
        // printed and the other font, the popupScreen reset and the texture unload still run.
        super.dispose();
        if (nameFont != null) {
            try {
                nameFont.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (titleFont != null) {
            try {
                titleFont.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clears the app-wide popupScreen reference when the page goes away.
        GameApp.getInstance().popupScreen = null;

        unloadUnusedTextures();
    }

    @Override
    public void handleBackPress() {
        // Switches to the tip screen and hands the switcher a runnable that disposes this page.
        StageSwitcher.load(SettingsPage.this, GameApp.getInstance().tipScreen, new Runnable() {
            @Override
            public void run() {
                dispose();
            }
        });
    }

    /**
     * One listener shared by all five tabs; it keeps exactly one tab checked and its section on
     * display.
     */
    ClickListener tabClickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            Actor actor = event.getListenerActor();
            // Only an unchecked tab changes the content: it is checked, contentGroup is cleared,
            // and this tab's section is added. The removed section is still referenced by its own
            // tab, so it can return later. Clicking the current tab leaves the content alone.
            if (actor instanceof Button && !((Button) actor).isChecked()) {
                ((Button) actor).setChecked(true);
                if (contentGroup != null && contentGroup.getChildren().size != 0) {
                    contentGroup.clear();
                }
                Group sectionGroup = (Group) actor.getUserObject();
                contentGroup.addActor(sectionGroup);
            }

            // Then every other checked tab in the sidebar is unchecked.
            for (Actor child : sidebar.getChildren()) {
                if (actor != child && child instanceof Button && ((Button) child).isChecked()) {
                    ((Button) child).setChecked(false);
                }
            }
        }
    };

    /**
     * Password-reset dialog with phone, SMS code, password and confirm fields. It validates input,
     * runs a 60-second lockout on the send-code button, and on success logs the user out to the
     * login screen.
     */
    class PasswordDialog extends Dialog {

        /**
         * Read by sendCodeListener as well as by the submit handler.
         */
        NativeTextField phoneField;
        /**
         * Shared with startCountdown, which swaps its image and detaches or reattaches
         * sendCodeListener.
         */
        AtlasButton sendCodeButton;
        /**
         * Overlays the send-code button. Its user object holds the remaining seconds while a
         * countdown runs.
         */
        NativeLabel countdownLabel;
        /**
         * Single status line, updated only through showMessage.
         */
        NativeLabel messageLabel;

        public PasswordDialog(String title, WindowStyle style) {
            super(title, style);
            setStyle(style);

            setBackground(new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_bg_modify_password.png"))));

            AtlasButton close = new AtlasButton("parents/setting/ps_button_close.png");
            close.setPosition(946, 519);
            addActor(close);
            close.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The on-screen keyboard is hidden before the dialog so it does not stay open
                    // over the page.
                    Gdx.app.getInput().setOnscreenKeyboardVisible(false);
                    hide();
                }
            });

            // One style serves all four fields. It uses the font passed in through the WindowStyle
            // and the same brown as titleFont, and the 20-pixel left and right widths inset the
            // text from the field's edges.
            TextField.TextFieldStyle guestTFStyle = new TextField.TextFieldStyle();
            TextureRegionDrawable textFieldDrawable = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_textfield_long.png")));
            textFieldDrawable.setLeftWidth(20);
            textFieldDrawable.setRightWidth(20);
            guestTFStyle.background = textFieldDrawable;
            guestTFStyle.messageFont = style.titleFont;
            guestTFStyle.messageFontColor = new Color(0.28235295f, 0.12156863f, 0.015686275f, 1);
            guestTFStyle.font = style.titleFont;
            guestTFStyle.fontColor = new Color(0.28235295f, 0.12156863f, 0.015686275f, 1);

            String phoneStr = "";
            if (UserInfo.get() != null && UserInfo.get().getPhone() != null) {
                phoneStr = UserInfo.get().getPhone();
            }
            phoneField = new NativeTextField(phoneStr, guestTFStyle);
            // A prefilled phone is locked: only an empty phone field can be touched and typed
            // into, and it accepts digits only.
            phoneField.setTouchable(phoneStr.length() == 0 ? Touchable.enabled : Touchable.disabled);
            phoneField.setPosition(517, 479);
            phoneField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
            phoneField.setWidth(360);
            phoneField.setMessageText("请输入手机号");
            addActor(phoneField);

            final NativeTextField codeField = new NativeTextField("", guestTFStyle);
            // Each field sits 8 pixels below the one above it: y = previous.y - 8 - height.
            codeField.setPosition(phoneField.getX(), phoneField.getY() - 8 - codeField.getHeight());
            codeField.setTextFieldFilter(ActorHelper.passwordFilter());
            codeField.setWidth(200);
            codeField.setMessageText("请输入验证码");
            addActor(codeField);

            sendCodeButton = new AtlasButton("parents/setting/ps_button_vcode_click.png");
            // The send button is right-aligned inside the phone field's width, inset by 6 pixels,
            // and raised 4 pixels above the code field.
            sendCodeButton.setPosition(phoneField.getX() + phoneField.getWidth() - sendCodeButton.getWidth() - 6, codeField.getY() + 4);
            addActor(sendCodeButton);
            sendCodeButton.addListener(sendCodeListener);

            // The cast holds because the style's font is the titleFont passed in, which is a
            // NativeFont.
            countdownLabel = new NativeLabel("发送验证码", (NativeFont) guestTFStyle.font, guestTFStyle.fontColor);

            countdownLabel.setPosition(sendCodeButton.getX() + (sendCodeButton.getWidth() - countdownLabel.getWidth()) / 2, sendCodeButton.getY() + sendCodeButton.getHeight() - countdownLabel.getHeight() + 6);
            addActor(countdownLabel);
            countdownLabel.setSize(0, 0);
            countdownLabel.setColor(Color.RED);

            messageLabel = new NativeLabel("", (NativeFont) guestTFStyle.font);
            addActor(messageLabel);

            final NativeTextField passwordField = new NativeTextField("", guestTFStyle);
            passwordField.setPosition(phoneField.getX(), codeField.getY() - 8 - passwordField.getHeight());
            passwordField.setTextFieldFilter(ActorHelper.passwordFilter());
            passwordField.setWidth(phoneField.getWidth());
            passwordField.setMessageText("请输入密码");
            passwordField.setPasswordCharacter("*");
            passwordField.setPasswordMode(true);
            addActor(passwordField);

            final NativeTextField confirmField = new NativeTextField("", guestTFStyle);
            confirmField.setPosition(phoneField.getX(), passwordField.getY() - 8 - confirmField.getHeight());
            confirmField.setTextFieldFilter(ActorHelper.passwordFilter());
            confirmField.setWidth(phoneField.getWidth());
            confirmField.setMessageText("请确认密码");
            confirmField.setPasswordCharacter("*");
            confirmField.setPasswordMode(true);
            addActor(confirmField);

            final AtlasButton submit = new AtlasButton("parents/setting/ps_button_sure.png");
            submit.setPosition(618, 189);
            addActor(submit);
            submit.addListener(new ClickListener() {
                // lastClickTime starts when the listener is created, so a click in the first
                // second after the dialog is built is ignored too. After that, each accepted click
                // resets the timer, and any click less than 1e9 ns (1 second) after it is dropped.
                long lastClickTime = System.nanoTime();

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (Math.abs(System.nanoTime() - lastClickTime) < 1000000000) {
                        return;
                    }

                    lastClickTime = System.nanoTime();

                    String phone = phoneField.getText();
                    String code = codeField.getText();
                    String password = passwordField.getText();
                    String confirmStr = confirmField.getText();

                    // The checks run in order and only the first failure is shown: phone of at
                    // least 11 characters, code of at least 4, password of at least 6, then an
                    // exact match with the confirm field. For example, a 10-digit phone stops at
                    // the first message.
                    if (phone == null || phone.length() < 11) {
                        showMessage("请输入正确的手机号码", Color.RED);
                    } else if (code == null || code.length() < 4) {
                        showMessage("请输入正确的验证码", Color.RED);
                    } else if (password == null || password.length() < 6) {
                        showMessage("密码成都太短，请重新输入", Color.RED);
                    } else if (!password.equals(confirmStr)) {
                        showMessage("两次密码输入不一致，请重新输入", Color.RED);
                    } else {
                        // An empty message clears any earlier error before the request is sent.
                        showMessage("", Color.WHITE);
                        UserApi.resetPassword(phone, password, code, new NetClient.ResultCallback<NetResult>(ActorHelper.guard(submit)) {
                            @Override
                            public void success(NetResult result) {
                                showMessage("密码修改成功，请重新登录", Color.RED);
                                // With the input processor set to null, nothing on screen reacts
                                // to input during the one-second pause before leaving.
                                Gdx.input.setInputProcessor(null);
                                PasswordDialog.this.addAction(Actions.delay(1, Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After one second it removes the wait indicator, hides
                                        // the dialog, wipes the user preferences, clears UserInfo
                                        // and switches to a new LoginScreen.
                                        getWait().remove();
                                        PasswordDialog.this.hide();
                                        final Preferences userPrefs = Prefs.getUserPrefs();
                                        userPrefs.clear();
                                        userPrefs.flush();
                                        UserInfo.init(null);
                                        GameApp.getInstance().resourceLoader.show(new LoginScreen());
                                        // The stage is read right after hide(). Dialog.hide by
                                        // default removes the dialog only at the end of its fade
                                        // action, so getStage still returns the settings page
                                        // here.
                                        StageSwitcher.load(((BaseStage) PasswordDialog.this.getStage()), GameApp.getInstance().resourceLoader, new Runnable() {
                                            @Override
                                            public void run() {
                                                if(GameApp.getInstance().tipScreen != null) {
                                                    GameApp.getInstance().tipScreen.dispose();
                                                }
                                                SettingsPage.this.dispose();
                                            }
                                        });
                                    }
                                })));
                            }

                            @Override
                            public void fail(NetResult result) {
                                // On failure the server's description is appended to the message
                                // and the dialog stays open for another try.
                                showMessage("密码修改失败 " + result.getDescription(), Color.RED);
                            }
                        });
                    }
                }
            });
        }

        @Override
        protected void setStage(Stage stage) {
            super.setStage(stage);
        }

        /**
         * Sizing the label to its preferred size lets Align.bottom put its bottom centre at (half
         * dialog width, 120), so a message of any length stays centred.
         */
        void showMessage(String msg, Color color) {
            messageLabel.setText(msg);
            messageLabel.setColor(color);
            messageLabel.setSize(messageLabel.getPrefWidth(), messageLabel.getPrefHeight());
            messageLabel.setPosition(getWidth() * 0.5f, 120, Align.bottom);
        }

        /**
         * The countdown starts before the request is sent, so the button locks even if the request
         * later fails. The phone field's current text is sent as it stands.
         */
        ClickListener sendCodeListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                startCountdown();
                UserApi.sendSmsCode(phoneField.getText(), new NetClient.ResultCallback<NetResult>(ActorHelper.guard(sendCodeButton)) {
                    @Override
                    public void success(NetResult result) {
                        getWait().remove();
                    }
                });
            }
        };

        void startCountdown() {
            // Detaching the listener first means clicks during the countdown cannot start a second
            // one; the final step reattaches it.
            sendCodeButton.removeListener(sendCodeListener);
            countdownLabel.setUserObject(60);
            sendCodeButton.setDrawable(new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_button_vcode_unclick.png"))));
            // Dropping any actions still queued on the label keeps two countdowns from running at
            // once.
            countdownLabel.clearActions();
            // Sixty ticks of one second each decrement the user object and show it, then a final
            // step restores the button. For example, the label reads "59" after the first tick and
            // "0" after the sixtieth, and then shows the button text again.
            countdownLabel.addAction(Actions.sequence(Actions.repeat(60, Actions.sequence(Actions.delay(1f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    sendCodeButton.setTouchable(Touchable.disabled);
                    countdownLabel.setUserObject(((int) countdownLabel.getUserObject()) - 1);
                    countdownLabel.setText(countdownLabel.getUserObject() + "");
                    // Centres the number assuming 11 pixels per character. For "59" the width is
                    // 22, so x = button.x + (button width - 22) / 2; y = button.y + (button height
                    // - 22) / 2 + 17.
                    countdownLabel.setPosition(sendCodeButton.getX() + (sendCodeButton.getWidth() - countdownLabel.getText().length() * 11) / 2, sendCodeButton.getY() + (sendCodeButton.getHeight() - 22) / 2 + 17);
                    countdownLabel.setSize(0,0);
                }
            }))), Actions.run(new Runnable() {
                @Override
                public void run() {
                    sendCodeButton.setTouchable(Touchable.enabled);
                    sendCodeButton.addListener(sendCodeListener);
                    sendCodeButton.setDrawable(new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_button_vcode_click.png"))));
                    countdownLabel.setText("发送验证码");
                    // The restored text is centred assuming 22 pixels per character; its 5
                    // characters give a width of 110.
                    countdownLabel.setPosition(sendCodeButton.getX() + (sendCodeButton.getWidth() - countdownLabel.getText().length() * 22) / 2, sendCodeButton.getY() + (sendCodeButton.getHeight() - 22) / 2 + 17);
                    countdownLabel.setSize(0,0);
                }
            })));
        }
    }
}
