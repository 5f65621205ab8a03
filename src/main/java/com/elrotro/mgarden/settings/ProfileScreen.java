/*
 * Builds a libGDX scene2d profile settings stage: a header with a back button, two side tabs that
 * swap an info page and an account page inside one content holder, and two pop-ups for editing the
 * nickname and resetting the password. Each page is built once on first request and cached in a
 * field, so switching tabs reattaches the same Group with its listeners intact. Profile edits go
 * through UserApi.updateUserInfo, and the on-screen value and the cached UserInfo change only in
 * the success callback; the gender check boxes roll back in fail. Logging out, or a successful
 * password reset, clears the stored user preferences, resets UserInfo to null, hands a new
 * LoginScreen to the resource loader and disposes this stage once StageSwitcher finishes. The
 * NativeFont and the cursor drawable are created here, shared with both pop-ups and released in
 * dispose.
 */
package com.elrotro.mgarden.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.guide.ActorHelper;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;
import net.mwplay.nativefont.NativeTextField;

/**
 * Stage whose actors are created in buildContent, guarded by initialized, and torn down in
 * dispose; both leaving paths, back and logout, dispose it from a StageSwitcher callback.
 */
public class ProfileScreen extends BaseStage {
    /**
     * Set on the first buildContent call so later calls add nothing, which keeps the header, tabs
     * and pages from being stacked twice on the same stage.
     */
    private boolean initialized;
    /**
     * Shared by every label, check box and text field on this screen and in both pop-ups; created
     * in buildContent and disposed and nulled in dispose.
     */
    NativeFont font;

    /**
     * Text cursor drawable, created lazily by the first PasswordChangeDialog and reused by later
     * ones and handed to NicknameDialog; its texture is released in dispose.
     */
    TextureRegionDrawable cursor;

    @Override
    public void buildContent() {
        if (!initialized) {
            initialized = true;
            font = new NativeFont();
            // Several rows centre text with (height - 22) / 2, and the countdown label assumes 22
            // px per character, so those offsets depend on this size.
            font.setSize(22);
            // preload the glyphs shown by the labels and check boxes
            font.appendText("1234567890.王小帅小王子公主");
            // This atlas is captured by the tab and page listeners, which look regions up again
            // each time a tab is selected.
            final TextureAtlas atlas = AssetLoader.getInstance().load("parents/main/parent.atlas");

            // The nine-patch splits are 20 left, 20 right, 1 top and 20 bottom, so the header
            // stretches across the full width between the insets while keeping its corners.
            DisposableImage headerBg = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_title"),
                    20, 20, 1, 20)));
            // The header is 111 px tall and pinned to the top edge; its width leaves one left
            // inset on each side.
            headerBg.setSize(getWidth() - getLeftInset() * 2, 111);
            headerBg.setPosition(getLeftInset(), getHeight() - headerBg.getHeight());
            addActor(headerBg);

            DisposableImage contentBg = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_content"),
                    30, 30, 30, 30)));
            // The content panel fills from y = 0 up to 5 px below the header; for a 720 px stage
            // that is 720 - 111 - 5 = 604 px.
            contentBg.setSize(getWidth() - getLeftInset() * 2, getHeight() - headerBg.getHeight() - 5);
            contentBg.setPosition(getLeftInset(), 0);
            addActor(contentBg);

            final DisposableImage backButton = new DisposableImage(atlas.findRegion("ic_back"));
            // 92 px below the top puts the button inside the 111 px header, 30 px in from the left
            // inset.
            backButton.setPosition(getLeftInset() + 30, getHeight() - 92);
            addActor(backButton);
            backButton.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    backButton.getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    backButton.getColor().r = 1f;
                    handleBackPress();
                }
            });

            DisposableImage titleIcon = new DisposableImage(atlas.findRegion("ic_personal_title"));
            // Centres the title image both ways inside the header background.
            titleIcon.setPosition(headerBg.getX() + (headerBg.getWidth() - titleIcon.getWidth()) / 2,
                    headerBg.getY() + (headerBg.getHeight() - titleIcon.getHeight()) / 2);
            addActor(titleIcon);

            // Runs last so the tab panel and connectors draw above the backgrounds added before
            // it.
            buildTabs(atlas);
        }
    }

    /**
     * Lays out the tab column, the upper content panel, the connector lines and the page holder,
     * wires both tabs, and finishes with the info tab selected. It sets contentWidth before either
     * page builder runs, and both builders read it.
     */
    public void buildTabs(final TextureAtlas atlas) {
        Group tabGroup = new Group();
        TextureAtlas.AtlasRegion aby = atlas.findRegion("tab_aby_information_selected");
        TextureAtlas.AtlasRegion aby_ = atlas.findRegion("tab_aby_information_unselected");
        // The group is as wide as the wider of the two info-tab images, so both tabs can be
        // right-aligned to the same edge next to the content panel.
        tabGroup.setWidth(Math.max(aby.getRegionWidth(), aby_.getRegionWidth()));

        final Image accountTab = new Image(atlas.findRegion("tab_account_management_unselected"));
        accountTab.setPosition(tabGroup.getWidth() - accountTab.getWidth(), 0);
        // The user object holds each tab's unselected region name; the selection handlers use it
        // to switch every other tab back to its plain image.
        accountTab.setUserObject("tab_account_management_unselected");

        final Image abyTab = new Image(aby_);
        abyTab.setUserObject("tab_aby_information_unselected");
        // The info tab sits 0.9 of its own height above the account tab, so the two overlap by a
        // tenth and toFront decides which edge is drawn on top.
        abyTab.setPosition(tabGroup.getWidth() - abyTab.getWidth(), accountTab.getY() + 0.9f * abyTab.getHeight());

        tabGroup.addActor(accountTab);
        tabGroup.addActor(abyTab);
        tabGroup.setHeight(297);
        // The tab column is 297 px tall and its top is 145 px below the stage top, just under the
        // header.
        tabGroup.setPosition(getLeftInset(), getHeight() - 145 - tabGroup.getHeight());
        addActor(tabGroup);

        Image contentBg = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_content_upper"), 30, 30, 30, 30)));
        // Width is the stage minus both insets, the tab column and 30 px of gaps; height is fixed
        // at 603.
        contentBg.setSize(getWidth() - getLeftInset() * 2 - tabGroup.getWidth() - 30, 603);
        // Both page builders size their rows from this value, so it has to be assigned before
        // buildInfoPage is called below.
        contentWidth = contentBg.getWidth();
        // Placed 10 px right of the tab column with its bottom 745 px below the top, so its top
        // edge sits 142 px below the top.
        contentBg.setPosition(tabGroup.getX() + tabGroup.getWidth() + 10, getHeight() - 745);
        addActor(contentBg);

        Image connect1 = new Image(new TextureRegionDrawable(atlas.findRegion("line_connect")));
        // Each connector is centred on the 10 px gap between tabs and panel; the three copies
        // stack 85 px apart downward from 225 px below the top.
        connect1.setPosition(tabGroup.getX() + tabGroup.getWidth() - connect1.getWidth() / 2 + 10, getHeight() - 225);
        addActor(connect1);
        Image connect2 = new Image(new TextureRegionDrawable(atlas.findRegion("line_connect")));
        connect2.setPosition(connect1.getX(), connect1.getY() - 85);
        addActor(connect2);
        Image connect3 = new Image(new TextureRegionDrawable(atlas.findRegion("line_connect")));
        connect3.setPosition(connect1.getX(), connect2.getY() - 85);
        addActor(connect3);

        final Group contentHolder = new Group();
        // The holder sits 20 px inside the panel on every side and holds at most one page at a
        // time.
        contentHolder.setSize(contentBg.getWidth() - 40, contentBg.getHeight() - 40);
        contentHolder.setPosition(contentBg.getX() + 20, contentBg.getY() + 20);
        addActor(contentHolder);

        accountTab.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                accountTab.getColor().r = 0.8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Selecting a tab restores full colour, brings it above the overlapping tab, swaps
                // in its selected image, resets the other tab from its user object and shows its
                // page.
                accountTab.getColor().r = 1f;
                accountTab.toFront();
                accountTab.setDrawable(new TextureRegionDrawable(atlas.findRegion("tab_account_management_selected")));
                // The cast to Image holds because tabGroup only ever contains the two tab Images.
                for (Actor actor : tabGroup.getChildren())
                    if (actor != accountTab)
                        ((Image) actor).setDrawable(new TextureRegionDrawable(atlas.findRegion("" + actor.getUserObject())));
                // Clearing detaches whichever page is shown; the pages are cached, so the same
                // Group comes back on the next selection.
                contentHolder.clear();
                contentHolder.addActor(buildAccountPage(atlas));
            }
        });
        abyTab.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                abyTab.getColor().r = 0.8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                abyTab.getColor().r = 1f;
                abyTab.toFront();
                abyTab.setDrawable(new TextureRegionDrawable(atlas.findRegion("tab_aby_information_selected")));
                for (Actor actor : tabGroup.getChildren())
                    if (actor != abyTab)
                        ((Image) actor).setDrawable(new TextureRegionDrawable(atlas.findRegion("" + actor.getUserObject())));
                contentHolder.clear();
                contentHolder.addActor(buildInfoPage(atlas));
            }
        });
        // Starting state is the info tab on top with its selected image and the info page shown,
        // the same steps its touchUp handler performs.
        abyTab.toFront();
        abyTab.setDrawable(new TextureRegionDrawable(atlas.findRegion("tab_aby_information_selected")));
        for (Actor actor : tabGroup.getChildren()) {
            if (actor != abyTab)
                ((Image) actor).setDrawable(new TextureRegionDrawable(atlas.findRegion("" + actor.getUserObject())));
        }
        contentHolder.clear();
        contentHolder.addActor(buildInfoPage(atlas));
    }

    /**
     * Filled in by buildTabs; both page builders size their 563 px tall page and its rows from it.
     */
    private float contentWidth;
    /**
     * Cached pages, null until first requested; each builder fills its field once and returns the
     * same Group on later calls.
     */
    Group infoGroup, accountGroup;

    /**
     * Stacks four 120 px rows 15 px apart from the top of a 563 px group: their y values are 563 -
     * 15 - 120 = 428, then 293, 158 and 23. The rows are phone, nickname, gender and birthday.
     */
    Group buildInfoPage(final TextureAtlas atlas) {
        if (infoGroup == null) {
            infoGroup = new Group();
            infoGroup.setSize(contentWidth, 563);
            Group group1 = new Group();
            group1.setSize(contentWidth - 100, 120);
            Image tmp1 = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            tmp1.setSize(contentWidth - 100, 120);
            group1.addActor(tmp1);
            group1.setPosition(50, infoGroup.getHeight() - 15 - group1.getHeight());
            Image label = new Image(atlas.findRegion("txt_user"));
            label.setPosition(50, (group1.getHeight() - label.getHeight()) / 2);
            group1.addActor(label);
            // The phone row only displays the number and has no listener.
            NativeLabel tmp1Label = new NativeLabel(UserInfo.get().getPhone(), font, Color.BLACK);
            // Values start at three quarters of the row width; (120 - 22) / 2 = 49 centres one 22
            // px line of text vertically.
            tmp1Label.setPosition(group1.getWidth() * 3 / 4, (group1.getHeight() - 22) / 2);
            group1.addActor(tmp1Label);
            infoGroup.addActor(group1);

            Group group2 = new Group();
            group2.setSize(contentWidth - 100, 120);
            Image tmp3 = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            tmp3.setSize(contentWidth - 100, 120);
            group2.addActor(tmp3);
            group2.setPosition(50, group1.getY() - 15 - group2.getHeight());
            label = new Image(atlas.findRegion("txt_nickname"));
            label.setPosition(50, (group2.getHeight() - label.getHeight()) / 2);
            group2.addActor(label);
            NativeLabel tmp3Label = new NativeLabel(UserInfo.get().getAlias(), font, Color.BLACK);
            // Positioned from group1's size, which equals group2's, so the nickname lines up with
            // the phone number above.
            tmp3Label.setPosition(group1.getWidth() * 3 / 4, (group1.getHeight() - 22) / 2);
            group2.addActor(tmp3Label);
            infoGroup.addActor(group2);
            group2.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    group2.getColor().r = 1f;
                    // The dialog adds itself and its mask to this stage in its constructor and
                    // starts with the label's current text.
                    final NicknameDialog dialog = new NicknameDialog(ProfileScreen.this, tmp3Label.getText().toString(), cursor, font);
                    dialog.setOnConfirm(new Runnable() {
                        @Override
                        public void run() {
                            // Runs only after the dialog closes with a changed, non-blank name,
                            // which it stores as its user object before calling this.
                            UserApi.updateUserInfo(UserInfo.get().getUid(),
                                    UserInfo.get().getToken(),
                                    "user.alias",
                                    "" + dialog.getUserObject(),
                                    new NetClient.ResultCallback<UserResult.UpdateInfoResult>(ActorHelper.guard(group2)) {
                                        @Override
                                        public void success(UserResult.UpdateInfoResult t) {
                                            handleUpdate((UserResult.UpdateInfoResult) t);
                                        }

                                        public void handleUpdate(UserResult.UpdateInfoResult data) {
                                            // Label and cached alias update only once the server
                                            // confirms; on failure the old nickname stays on
                                            // screen.
                                            tmp3Label.setText("" + dialog.getUserObject());
                                            UserInfo.get().setAlias("" + dialog.getUserObject());
                                            UserInfo.init(UserInfo.get());
                                        }
                                    });
                        }
                    });
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    group2.getColor().r = 0.8f;
                    return true;
                }
            });

            Group group3 = new Group();
            group3.setSize(contentWidth - 100, 120);
            Image tmp4 = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            tmp4.setSize(contentWidth - 100, 120);
            group3.addActor(tmp4);
            group3.setPosition(50, group2.getY() - 15 - group3.getHeight());
            label = new Image(atlas.findRegion("txt_gender"));
            label.setPosition(50, (group3.getHeight() - label.getHeight()) / 2);
            CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();
            checkBoxStyle.checkboxOff = new TextureRegionDrawable(atlas.findRegion("ic_unselected"));
            checkBoxStyle.checkboxOn = new TextureRegionDrawable(atlas.findRegion("ic_selected"));
            checkBoxStyle.font = font;
            checkBoxStyle.fontColor = Color.BLACK;
            final CheckBox checkBox = new CheckBox("小王子", checkBoxStyle);
            checkBox.setOrigin(Align.center);
            // Shares its x with the nickname label, so the gender choices start in the same value
            // column.
            checkBox.setPosition(tmp3Label.getX(), (group3.getHeight() - checkBox.getHeight()) / 2);
            group3.addActor(checkBox);
            final CheckBox checkBox2 = new CheckBox("小公主", checkBoxStyle);
            checkBox2.setOrigin(Align.center);
            // The second box sits 57 px right of the first and uses the first box's height for
            // vertical centring.
            checkBox2.setPosition(checkBox.getX() + checkBox.getWidth() + 57, (group3.getHeight() - checkBox.getHeight()) / 2);
            group3.addActor(checkBox2);
            // A stored sex of 1 checks the first box; any other value checks the second, so
            // exactly one starts checked.
            boolean male = UserInfo.get().getSex() == 1;
            checkBox.setChecked(male);
            checkBox2.setChecked(!male);
            // The CheckBox toggles itself before this later-added listener runs, so isChecked
            // already shows the new state here.
            checkBox.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Tapping the box that was already checked would uncheck it; re-checking makes
                    // the pair behave like radio buttons with no request sent.
                    if (!checkBox.isChecked()) {
                        checkBox.setChecked(true);
                    } else {
                        // The other box is unchecked immediately, before the server answers, and
                        // fail below swaps them back.
                        checkBox2.setChecked(false);
                        UserApi.updateUserInfo(UserInfo.get().getUid(),
                                UserInfo.get().getToken(),
                                "user.sex",
                                "1",
                                new NetClient.ResultCallback<UserResult.UpdateInfoResult>(ActorHelper.guard(group3)) {
                                    @Override
                                    public void success(UserResult.UpdateInfoResult t) {
                                        handleUpdate((UserResult.UpdateInfoResult) t);
                                    }

                                    public void handleUpdate(UserResult.UpdateInfoResult data) {
                                        UserInfo.get().setSex(1);
                                        UserInfo.init(UserInfo.get());
                                    }

                                    // Restores the previous choice so the boxes again match the
                                    // cached sex value.
                                    @Override
                                    public void fail(NetResult result) {
                                        checkBox.setChecked(false);
                                        checkBox2.setChecked(true);
                                    }
                                });

                    }
                }
            });
            checkBox2.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!checkBox2.isChecked()) {
                        checkBox2.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                        UserApi.updateUserInfo(UserInfo.get().getUid(),
                                UserInfo.get().getToken(),
                                "user.sex",
                                "0",
                                new NetClient.ResultCallback<UserResult.UpdateInfoResult>(ActorHelper.guard(group3)) {
                                    @Override
                                    public void success(UserResult.UpdateInfoResult t) {
                                        handleUpdate((UserResult.UpdateInfoResult) t);
                                    }

                                    public void handleUpdate(UserResult.UpdateInfoResult data) {
                                        UserInfo.get().setSex(0);
                                        UserInfo.init(UserInfo.get());
                                    }

                                    @Override
                                    public void fail(NetResult result) {
                                        checkBox.setChecked(true);
                                        checkBox2.setChecked(false);
                                    }
                                });
                    }
                }
            });

            group3.addActor(label);
            infoGroup.addActor(group3);

            Group group4 = new Group();
            group4.setSize(contentWidth - 100, 120);
            Image tmp = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            tmp.setSize(contentWidth - 100, 120);
            group4.addActor(tmp);
            group4.setPosition(50, group3.getY() - 15 - group4.getHeight());
            label = new Image(atlas.findRegion("txt_birthday"));
            label.setPosition(50, (group4.getHeight() - label.getHeight()) / 2);
            group4.addActor(label);
            // Shown when the stored birthday is 0 or negative, meaning none is set.
            String dateText = "2016年1月1日";
            long date = UserInfo.get().getBirthday();
            if (date > 0) {
                Calendar c = Calendar.getInstance();
                // The millisecond value is wrapped in java.sql.Time only to feed Calendar, which
                // reads the fields in the default time zone; MONTH is zero-based, hence the + 1.
                c.setTime(new Time(date));
                dateText = c.get(Calendar.YEAR) + "年" +
                        (c.get(Calendar.MONTH) + 1) + "月" +
                        c.get(Calendar.DAY_OF_MONTH) + "日";
            }
            final NativeLabel birthdayLabel = new NativeLabel(dateText, font, Color.BLACK);
            // Vertical centring reuses group1's height, equal to this row's 120 px.
            birthdayLabel.setPosition(group4.getWidth() * 3 / 4, (group1.getHeight() - 22) / 2);
            group4.addActor(birthdayLabel);
            infoGroup.addActor(group4);

            group4.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    group4.getColor().r = 1f;
                    // Calling super keeps ClickListener's press tracking, so clicked below fires
                    // only when the touch ends over the row.
                    super.touchUp(event, x, y, pointer, button);
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    group4.getColor().r = 0.8f;
                    return super.touchDown(event, x, y, pointer, button);
                }

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The platform input dialog is prefilled with the current label text, which is
                    // already in the pattern parsed below.
                    AppInfo.getPlatform().showInputDialog(
                            "选择宝宝生日", birthdayLabel.getText().toString(),
                            new Input.TextInputListener() {
                                @Override
                                public void input(String text) {
                                    // The pattern matches the label format; SimpleDateFormat also
                                    // accepts one-digit months and days, so text produced by the
                                    // label parses back.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                                    try {
                                        // A ParseException or any other exception is printed and
                                        // no request is sent, leaving the label and cached
                                        // birthday unchanged.
                                        final Date d = sdf.parse(text);
                                        // The birthday travels as epoch milliseconds written as a
                                        // decimal string.
                                        UserApi.updateUserInfo(UserInfo.get().getUid(),
                                                UserInfo.get().getToken(),
                                                "user.birthday",
                                                "" + d.getTime(),
                                                new NetClient.ResultCallback<UserResult.UpdateInfoResult>() {
                                                    @Override
                                                    public void success(UserResult.UpdateInfoResult t) {
                                                        handleUpdate((UserResult.UpdateInfoResult) t);
                                                    }

                                                    public void handleUpdate(UserResult.UpdateInfoResult data) {
                                                        // The label shows the text as typed rather than
                                                        // reformatted from the parsed date.
                                                        birthdayLabel.setText(text);
                                                        UserInfo.get().setBirthday(d.getTime());
                                                        UserInfo.init(UserInfo.get());
                                                    }
                                                }
                                        );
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

        }
        return infoGroup;
    }

    /**
     * Builds the account page: a password row with an arrow, a second hidden row and a centred
     * logout button 100 px above the page bottom.
     */
    Group buildAccountPage(final TextureAtlas atlas) {
        if (accountGroup == null) {
            accountGroup = new Group();
            accountGroup.setSize(contentWidth, 563);

            Group group1 = new Group();
            group1.setSize(contentWidth - 100, 120);
            Image tmp1 = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            tmp1.setSize(contentWidth - 100, 120);
            group1.addActor(tmp1);
            group1.setPosition(50, accountGroup.getHeight() - 15 - group1.getHeight());
            Image label = new Image(atlas.findRegion("txt_password_modify"));
            label.setPosition(50, (group1.getHeight() - label.getHeight()) / 2);
            group1.addActor(label);
            Image tag = new Image(atlas.findRegion("ic_enter"));
            tag.setPosition(group1.getWidth() - tag.getWidth() - 50, (group1.getHeight() - tag.getHeight()) / 2);
            group1.addActor(tag);

            Group group2 = new Group();
            // This row is added to the page but kept invisible, so it takes no space visually and
            // receives no touches.
            group2.setVisible(false);
            group2.setSize(contentWidth - 100, 120);
            Image tmp2 = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            tmp2.setSize(contentWidth - 100, 120);
            group2.addActor(tmp2);
            group2.setPosition(50, group1.getY() - 15 - group2.getHeight());
            Image tag2 = new Image(atlas.findRegion("ic_enter"));
            tag2.setPosition(group2.getWidth() - tag2.getWidth() - 50, (group2.getHeight() - tag2.getHeight()) / 2);
            group2.addActor(tag2);
            label = new Image(atlas.findRegion("txt_user_modify"));
            label.setPosition(50, (group2.getHeight() - label.getHeight()) / 2);
            group2.addActor(label);

            // The password row is added only when the stored "phone" preference does not start
            // with "4"; the click handler repeats the same check against UserInfo.
            if (!Gdx.app.getPreferences("user").getString("phone", "").startsWith("4")) {
                accountGroup.addActor(group1);
            }
            accountGroup.addActor(group2);

            group1.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    if (!UserInfo.get().getPhone().startsWith("4")) {
                        // The style carries only the shared font; the dialog reuses titleFont as
                        // the font of its text fields.
                        Window.WindowStyle windowStyle = new Window.WindowStyle();
                        windowStyle.titleFont = font;
                        // show adds the dialog to this stage; the parent atlas is used only for
                        // its background, close button and title.
                        new PasswordChangeDialog(atlas, windowStyle).show(ProfileScreen.this);
                    }
                }
            });
            group2.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                }
            });

            Image logoutButton = new Image(atlas.findRegion("button_user_back"));
            logoutButton.setPosition((accountGroup.getWidth() - logoutButton.getWidth()) / 2, 100);
            accountGroup.addActor(logoutButton);

            logoutButton.addListener(new ClickListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    logoutButton.getColor().r = 1f;
                    // Clearing and flushing wipes every stored value under "user" before the login
                    // screen loads.
                    Preferences user = Gdx.app.getPreferences("user");
                    user.clear();
                    user.flush();
                    UserInfo.get();
                    // Resets the cached user to null after the stored preferences are gone.
                    UserInfo.init(null);
                    // The login screen is handed to the resource loader first, then StageSwitcher
                    // moves from this stage to the loader and disposes this stage when its
                    // callback runs.
                    GameApp.getInstance().resourceLoader.show(new LoginScreen());
                    StageSwitcher.load(ProfileScreen.this, GameApp.getInstance().resourceLoader, new Runnable() {
                        @Override
                        public void run() {
                            dispose();
                        }
                    });
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    logoutButton.getColor().r = 0.8f;
                    return true;
                }
            });
        }
        return accountGroup;
    }

    @Override
    public void dispose() {
        // Nulling the font makes a second dispose call skip it instead of releasing it twice.
        if (font != null) {
            font.dispose();
            font = null;
        }
        if (cursor != null) {
            // Releases the texture behind the 2x20 cursor built by PasswordChangeDialog.
            cursor.getRegion().getTexture().dispose();
        }
        // Drops GameApp's dialogScreen reference, then calls the inherited unloadUnusedTextures.
        GameApp.getInstance().dialogScreen = null;
        unloadUnusedTextures();
    }

    @Override
    public void handleBackPress() {
        StageSwitcher.load(this, GameApp.getInstance().tipScreen, new Runnable() {
            @Override
            public void run() {
                dispose();
            }
        });
    }

    /**
     * Password reset pop-up: the phone is fixed to the account's number, the send button requests
     * an SMS code and starts a 60 s lockout, and confirm validates all four fields locally before
     * calling UserApi.resetPassword. Success logs the user out after a one-second pause.
     */
    class PasswordChangeDialog extends Dialog {
        /**
         * Kept as a field so startCountdown can remove and later re-add this exact listener; the
         * countdown starts before the request so a second tap is ignored at once.
         */
        ClickListener sendCodeListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                startCountdown();
                UserApi.sendSmsCode(phoneField.getText(),
                        new NetClient.ResultCallback<NetResult>(ActorHelper.guard(sendCodeButton)) {
                            @Override
                            public void success(NetResult t) {
                                getWait().remove();
                            }
                        });
            }
        };

        /**
         * Holds the user atlas loaded in the constructor, not the parent atlas passed in;
         * startCountdown reads the button images from it.
         */
        TextureAtlas atlas;
        NativeTextField phoneField;
        AtlasButton sendCodeButton;
        NativeLabel countdownLabel;
        NativeLabel messageLabel;

        @Override
        protected void setStage(Stage stage) {
            super.setStage(stage);
        }

        public PasswordChangeDialog(TextureAtlas atlas, WindowStyle windowStyle) {
            // Empty title; the dialog shows a title image added below instead.
            super("", windowStyle);
            setStyle(windowStyle);
            // Fixed 487 px square; the field widths and the 97.4 px margins are laid out against
            // this size.
            setSize(487, 487);
            setBackground(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_popup"), 5, 5, 5, 5)));
            AtlasButton closeButton = new AtlasButton(atlas.findRegion("ic_remove"));

            closeButton.setPosition(getWidth() - closeButton.getWidth() - 10, getHeight() - closeButton.getHeight() - 10);
            addActor(closeButton);
            closeButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Hides the on-screen keyboard before the dialog fades out so it does not
                    // linger over the previous screen.
                    Gdx.app.getInput().setOnscreenKeyboardVisible(false);
                    hide();
                }
            });
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
                    }
                }
            });
            Image titleImage = new Image(atlas.findRegion("txt_password_modify"));
            titleImage.setPosition((getWidth() - titleImage.getWidth()) / 2, getHeight() - 62 - titleImage.getHeight());
            addActor(titleImage);
            // From here on, the field and button regions come from this user atlas.
            this.atlas = (TextureAtlas) AssetLoader.getInstance().load("parents/user.atlas");
            TextField.TextFieldStyle fieldStyle = new TextField.TextFieldStyle();
            NinePatchDrawable patchDrawable = new NinePatchDrawable(new NinePatch(this.atlas.findRegion("user_input_box"), 10, 10, 10, 10));
            patchDrawable.setLeftWidth(10);
            patchDrawable.setRightWidth(10);
            fieldStyle.background = patchDrawable;
            fieldStyle.fontColor = new Color(Color.rgba8888(0.498039f, 0.360784f, 0.121569f, 1.000000f));
            // Reuses the ProfileScreen cursor when one exists; otherwise fills a 2x20 pixmap with
            // one colour, builds a texture from it and frees the pixmap, since the texture keeps
            // its own copy.
            if (cursor == null) {
                Pixmap pixmap = new Pixmap(2, 20, Pixmap.Format.RGBA8888);
                pixmap.setColor(Color.argb8888(0.0f, 0.7176471f, 0.93333334f, 1.0f));
                pixmap.fill();
                cursor = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
                pixmap.dispose();
            }
            fieldStyle.cursor = cursor;
            // The shared NativeFont from the window style serves as both the typing font and the
            // placeholder font.
            fieldStyle.messageFont = windowStyle.titleFont;
            fieldStyle.font = windowStyle.titleFont;
            fieldStyle.messageFontColor = new Color(Color.rgba8888(0.498039f, 0.360784f, 0.121569f, 1.000000f));

            phoneField = new NativeTextField("", fieldStyle);
            // Digits only, and with touch disabled the user cannot focus or edit it, so the field
            // always shows UserInfo's phone.
            phoneField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
            phoneField.setTouchable(Touchable.disabled);
            phoneField.setText(UserInfo.get().getPhone());
            phoneField.setWidth(292.2f);
            // Centred horizontally: (487 - 292.2) / 2 = 97.4 px from each side, the same margin
            // the code field and send button use.
            phoneField.setPosition((getWidth() - phoneField.getWidth()) / 2, titleImage.getY() - 40 - phoneField.getHeight());
            phoneField.setMessageText("请输入手机号");
            addActor(phoneField);
            sendCodeButton = new AtlasButton(this.atlas.findRegion("button_user_code"));
            sendCodeButton.setUserObject(phoneField.getText());
            // Right-aligned 97.4 px from the right edge and placed on the code field's row, offset
            // by half the height difference between field and button.
            sendCodeButton.setPosition(getWidth() - 97.4f - sendCodeButton.getWidth(), phoneField.getY() - 12 - sendCodeButton.getHeight() - (phoneField.getHeight() - sendCodeButton.getHeight()) / 2);
            addActor(sendCodeButton);

            countdownLabel = new NativeLabel("发送验证码", (NativeFont) fieldStyle.font, Color.WHITE);
            countdownLabel.setScale(0.8f);
            // Centres the text on the button assuming 22 px per character; the zero size keeps the
            // label from catching taps, so they reach the button below it.
            countdownLabel.setPosition(sendCodeButton.getX() + (sendCodeButton.getWidth() - countdownLabel.getText().length() * 22) / 2, sendCodeButton.getY() + (sendCodeButton.getHeight() - 22) / 2 + 17);
            countdownLabel.setSize(0,0);
            addActor(countdownLabel);
            // Empty until showMessage sets its text, colour, size and position.
            messageLabel = new NativeLabel("",(NativeFont)fieldStyle.font);
            addActor(messageLabel);

            sendCodeButton.addListener(sendCodeListener);

            final NativeTextField codeField = new NativeTextField("", fieldStyle);
            codeField.setTextFieldFilter(ActorHelper.createFilter());
            // The code field and the send button with a 10 px gap together span the same 292.2 px
            // as the full-width fields.
            codeField.setWidth(292.2f - sendCodeButton.getWidth() - 10);
            codeField.setPosition(97.4f, phoneField.getY() - 12 - codeField.getHeight());
            codeField.setMessageText("请输入验证码");
            addActor(codeField);
            final NativeTextField passwordField = new NativeTextField("", fieldStyle);
            passwordField.setWidth(292.2f);
            passwordField.setTextFieldFilter(ActorHelper.createFilter());

            passwordField.setPosition((getWidth() - passwordField.getWidth()) / 2, codeField.getY() - 12 - passwordField.getHeight());
            passwordField.setMessageText("请输入密码");
            passwordField.setPasswordCharacter("*");
            passwordField.setPasswordMode(true);
            addActor(passwordField);
            final NativeTextField confirmField = new NativeTextField("", fieldStyle);
            confirmField.setTextFieldFilter(ActorHelper.createFilter());
            confirmField.setWidth(292.2f);
            confirmField.setPosition((getWidth() - confirmField.getWidth()) / 2, passwordField.getY() - 12 - confirmField.getHeight());
            confirmField.setMessageText("请确认密码");
            confirmField.setPasswordCharacter("*");
            confirmField.setPasswordMode(true);
            addActor(confirmField);
            final AtlasButton confirmButton = new AtlasButton(this.atlas.findRegion("button_user_determine_identifying_code"));
            confirmButton.setPosition((getWidth() - confirmButton.getWidth()) / 2, 60);
            addActor(confirmButton);
            confirmButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    final String phone = phoneField.getText(),
                            code = codeField.getText(),
                            password = passwordField.getText(),
                            confirm = confirmField.getText();
                    // Checks run in order and stop at the first failure: phone at least 11
                    // characters, code at least 4, password at least 6, then password equal to its
                    // confirmation. Only when all pass is a request sent.
                    if (phone == null || phone.length() < 11) {
                        showMessage("请输入正确的手机号码",Color.RED);
                    } else if (code == null || code.length() < 4) {
                        showMessage("请输入正确的验证码",Color.RED);
                    } else if (password == null || password.length() < 6) {
                        showMessage("密码成都太短，请重新输入",Color.RED);
                    } else if (!password.equals(confirm)) {
                        showMessage("两次密码输入不一致，请重新输入",Color.RED);
                    } else {
                        // Clears any earlier error before the request goes out.
                        showMessage("",Color.WHITE);
                        UserApi.resetPassword(phone,
                                password,
                                code,
                                new NetClient.ResultCallback<NetResult>(ActorHelper.guard(confirmButton)) {
                                    @Override
                                    public void success(NetResult t) {
                                        showMessage("密码修改成功，请重新登录",Color.RED);
                                        // Removing the input processor blocks every further touch
                                        // during the one-second pause before the logout switch.
                                        Gdx.input.setInputProcessor(null);
                                        PasswordChangeDialog.this.addAction(Actions.delay(1f, Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Dialog.hide only removes the dialog after its
                                                // fade-out action, so getStage() below still returns
                                                // the stage it was shown on.
                                                PasswordChangeDialog.this.hide();
                                                // The same steps as the logout button: clear and
                                                // flush stored preferences, reset UserInfo and load
                                                // the login screen.
                                                Preferences user = Prefs.getPreferences();
                                                user.clear();
                                                user.flush();
                                                UserInfo.init(null);
                                                GameApp.getInstance().resourceLoader.show(new LoginScreen());
                                                StageSwitcher.load((BaseStage) PasswordChangeDialog.this.getStage(), GameApp.getInstance().resourceLoader, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProfileScreen.this.dispose();
                                                    }
                                                });
                                            }
                                        })));
                                    }

                                    @Override
                                    public void fail(NetResult result) {
                                        // Shows the server's description after the failure text;
                                        // the fields keep their contents for another try.
                                        showMessage("密码修改失败 " + result.getDescription(),Color.RED);
                                    }
                                }
                        );
                    }
                }
            });
        }

        /**
         * Sizes the label to its preferred size and puts its bottom centre at half the dialog
         * width, 25 px above the dialog's bottom.
         */
        void showMessage(String message, Color color) {
            messageLabel.setText(message);
            messageLabel.setColor(color);
            messageLabel.setSize(messageLabel.getPrefWidth(),messageLabel.getPrefHeight());
            messageLabel.setPosition(getWidth()*0.5f, 25, Align.bottom);
        }

        // disables the send-code button and shows a 60 second countdown on it
        void startCountdown() {
            // With its listener removed, the button ignores taps until the countdown ends.
            sendCodeButton.removeListener(sendCodeListener);
            // The remaining seconds live in the label's user object as an Integer, starting from
            // 60.
            countdownLabel.setUserObject(60);
            sendCodeButton.setDrawable(new TextureRegionDrawable(atlas.findRegion("button_user_code_disabled")));
            // Drops any countdown still running so two sequences never tick the same label.
            countdownLabel.clearActions();
            // Sixty rounds of one-second delay and decrement show 59 down to 0, then a final step
            // restores the button, so the lockout lasts about 60 seconds.
            countdownLabel.addAction(Actions.sequence(
                    Actions.repeat(60,
                            Actions.sequence(Actions.delay(1f),
                                    Actions.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            countdownLabel.setUserObject((Integer) countdownLabel.getUserObject() - 1);
                                            countdownLabel.setText(countdownLabel.getUserObject() + "");
                                            // Number text is centred at 11 px per character, so a
                                            // two-digit count is treated as 22 px wide.
                                            countdownLabel.setPosition(sendCodeButton.getX() + (sendCodeButton.getWidth() - countdownLabel.getText().length() * 11) / 2, sendCodeButton.getY() + (sendCodeButton.getHeight() - 22) / 2 + 17);
                                            countdownLabel.setSize(0, 0);
                                        }
                                    }))),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // Re-adds the same listener instance that was removed, so the button
                            // accepts taps again.
                            sendCodeButton.addListener(sendCodeListener);
                            sendCodeButton.setDrawable(new TextureRegionDrawable(atlas.findRegion("button_user_code")));
                            countdownLabel.setText("发送验证码");
                            // Back to the button caption, centred again at 22 px per character
                            // like the first placement.
                            countdownLabel.setPosition(sendCodeButton.getX() + (sendCodeButton.getWidth() - countdownLabel.getText().length() * 22) / 2, sendCodeButton.getY() + (sendCodeButton.getHeight() - 22) / 2 + 17);
                            countdownLabel.setSize(0, 0);
                        }
                    })
            ));
        }
    }

    /**
     * Nickname pop-up built as a plain Group: its constructor adds a translucent mask and itself
     * to the given stage and slides in from the top. close slides it out, and only a changed,
     * non-blank name is stored as its user object before onConfirm runs. Leaving the stage
     * disposes the mask.
     */
    static class NicknameDialog extends Group implements Disposable {
        /**
         * The name shown when opened; close compares against it to skip confirming an unchanged
         * name.
         */
        String initialName;
        final private NativeTextField nameField;
        TextureAtlas atlas;
        /**
         * Optional; close checks it for null before running it.
         */
        Runnable onConfirm;
        /**
         * Full-stage backdrop added under the dialog; removed in close and disposed when the
         * dialog leaves its stage.
         */
        DisposableImage mask;

        public void setOnConfirm(Runnable onConfirm) {
            this.onConfirm = onConfirm;
        }

        public NicknameDialog(final BaseStage stage, String name, final TextureRegionDrawable cursor, final BitmapFont font) {
            initialName = name;
            atlas = (TextureAtlas)AssetLoader.getInstance().load("parents/user.atlas");
            setSize(stage.getWidth(), stage.getHeight());
            DisposableImage contentBg = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_user"),
                    30, 30, 30, 30)));
            contentBg.setSize(430, 200);
            // The final size is the 430x200 background, replacing the stage size set above; the
            // close and OK buttons are positioned against it.
            setSize(contentBg.getWidth(), contentBg.getHeight());
            DisposableImage closeButton = new DisposableImage("parents/setting/ps_button_close.png");
            closeButton.setPosition(getWidth() - closeButton.getWidth(),
                    getHeight() - closeButton.getHeight());
            closeButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Gdx.app.getInput().setOnscreenKeyboardVisible(false);
                    close(false);
                }
            });
            // Starts horizontally centred with its top edge on the stage top, then moves to the
            // stage centre over 0.5 s.
            setPosition((stage.getWidth() - getWidth()) / 2, stage.getHeight() - getHeight());
            addActor(contentBg);
            addActor(closeButton);
            if (mask == null) {
                // A 1x1 image stretched over the whole stage; starting from Color.CLEAR it fades
                // to half alpha, dimming everything behind the dialog.
                mask = new DisposableImage(1, 1);
                mask.setColor(Color.CLEAR);
                mask.setSize(stage.getWidth(), stage.getHeight());
            }
            mask.addAction(Actions.alpha(0.5f, 0.5f));
            addAction(Actions.sequence(
                    Actions.moveTo((stage.getWidth() - getWidth()) / 2, (stage.getHeight() - getHeight()) / 2, 0.5f)));
            addAction(Actions.fadeIn(0.5f));
            // swallows clicks on the dimmed background
            mask.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                }
            });
            // The mask goes in before the dialog, so it draws underneath and takes taps aimed
            // anywhere outside the dialog.
            stage.addActor(mask);
            stage.addActor(this);
            TextureRegionDrawable cursorDrawable = cursor;
            // Without a shared cursor, builds its own 2x20 single-colour cursor texture the same
            // way PasswordChangeDialog does.
            if (cursor == null) {
                Pixmap pixmap = new Pixmap(2, 20, Pixmap.Format.RGBA8888);
                pixmap.setColor(Color.argb8888(0.0f, 0.7176471f, 0.93333334f, 1.0f));
                pixmap.fill();
                cursorDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
                pixmap.dispose();
            }
            TextField.TextFieldStyle fieldStyle = new TextField.TextFieldStyle();
            fieldStyle.cursor = cursorDrawable;
            fieldStyle.font = font;
            NinePatchDrawable patchDrawable = new NinePatchDrawable(new NinePatch(atlas.findRegion("user_input_box"), 10, 10, 10, 10));
            patchDrawable.setLeftWidth(10);
            patchDrawable.setRightWidth(10);
            fieldStyle.background = patchDrawable;
            fieldStyle.fontColor = new Color(Color.rgba8888(0.498039f, 0.360784f, 0.121569f, 1.000000f));
            fieldStyle.messageFontColor = new Color(Color.rgba8888(0.498039f, 0.360784f, 0.121569f, 1.000000f));

            nameField = new NativeTextField(name, fieldStyle);
            nameField.setTextFieldFilter(ActorHelper.createFilter());
            nameField.setMessageText("输入昵称");
            // The field leaves 75 px on each side of the dialog and its top sits 50 px below the
            // dialog's top.
            nameField.setWidth(getWidth() - 75 * 2);
            nameField.setPosition((getWidth() - nameField.getWidth()) / 2, getHeight() - nameField.getHeight() - 50);
            nameField.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Tapping the field empties it, so a name that is not retyped stays blank and
                    // close will not confirm it.
                    nameField.setText("");
                }
            });
            addActor(nameField);
            AtlasButton okButton = new AtlasButton("parents/setting/ps_button_sure.png");
            okButton.setPosition((getWidth() - okButton.getWidth()) / 2, nameField.getY() - 10 - okButton.getHeight());
            okButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    close(true);
                }
            });
            addActor(okButton);
        }

        /**
         * Fades the mask and dialog, disables touch so the buttons cannot fire a second close, and
         * slides back to the top. After 0.5 s it removes the mask, confirms if needed and removes
         * itself, which triggers setStage(null) and dispose.
         */
        void close(final boolean confirm) {
            mask.addAction(Actions.alpha(0f, 0.5f));
            addAction(Actions.fadeOut(0.5f));
            setTouchable(Touchable.disabled);
            addAction(Actions.sequence(Actions.moveTo((getStage().getWidth() - getWidth()) / 2,
                    getStage().getHeight() - getHeight(), 0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    mask.remove();
                    // Confirms only for OK with text that differs from the initial name and is not
                    // blank after trimming; for example an unchanged name or a field of spaces
                    // closes without calling onConfirm.
                    if (confirm && !initialName.equals(nameField.getText()) && nameField.getText().trim().length() != 0) {
                        setUserObject(nameField.getText());
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                    remove();
                }
            })));
        }

        @Override
        protected void setStage(Stage stage) {
            super.setStage(stage);
            if (stage == null) {
                dispose();
            } else {
                setTouchable(Touchable.enabled);
            }
        }

        @Override
        public void dispose() {
            // Nulls the mask after disposing it so a repeated dispose does nothing.
            if (mask != null) {
                mask.dispose();
                mask = null;
            }
        }
    }
}
