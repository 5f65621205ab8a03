/*
 * Runs the app's home stage: a horizontally paged ScrollPane of HouseScene pages, one per subject,
 * over a sky background with a drifting plane, corner buttons, server-driven menu icons, first-run
 * guides, and popup ads, coupons and prizes. buildContent settles the subject list from saved
 * per-user codes or the app flavor, builds the pages in that order, and subscribes this stage as
 * an Observer of the login, menu and prize managers. enableAllTouch builds the content if it is
 * still missing, then restarts music, guides and popup requests. act snaps the pager to whole
 * pages, wraps hard flings around the ends, and keeps currentPage and the background sound in
 * step, while HouseScene callbacks route page exits and subject picks. The popups that update
 * creates are built inside postRunnable, and dispose releases the generated textures, observers
 * and menu icons.
 */
package com.elrotro.mgarden.ad.popup;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.course.VideoClassStage;
import com.elrotro.mgarden.chinese.level.ChineseLevelScreen;
import com.elrotro.mgarden.level.english.EnglishLevelScene;
import com.elrotro.mgarden.level.logic.LogicLevelScene;
import com.elrotro.mgarden.math.levels.MathScreen;
import com.elrotro.mgarden.pinyin.lesson.PinyinChartScreen;
import com.elrotro.mgarden.ad.settings.ParentPasswordDialog;
import com.elrotro.mgarden.settings.ParentScene;
import com.elrotro.mgarden.data.ActivityResponse;
import com.elrotro.mgarden.data.MenuResponse;
import com.elrotro.mgarden.data.PopupADResponse;
import com.elrotro.mgarden.data.PrizeBean;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.utils.UserHelper;
import com.elrotro.mgarden.utils.SceneType;
import com.elrotro.mgarden.utils.classdata.AppState;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.classdata.ExamineState;
import com.elrotro.mgarden.utils.classdata.MenuManager;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.classdata.PrizeManager;
import com.elrotro.mgarden.utils.classdata.SoundManager;
import com.elrotro.mgarden.utils.particle.Particle;
import com.elrotro.mgarden.utils.particle.ParticlePool;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.GuideGroup;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.mwplay.nativefont.NativeFont;

/**
 * Implements HouseScene's exit and select callbacks for the pages it builds, Observer for the
 * manager singletons it subscribes to, and Runnable, whose run repeats the popup flow once the
 * home guides are done; the state the methods share sits in the fields declared after them.
 */
public class HomeScreen extends BaseStage
        implements HouseScene.ExitListener, HouseScene.SelectListener, Runnable, Observer {

    /**
     * Installs a HomeRootGroup as root, pointing back at this stage, then queues the home asset
     * class and the interaction sounds; each guide-voice group is preloaded only while its guide
     * preference is still unset.
     */
    public HomeScreen() {
        HomeRootGroup rootGroup = new HomeRootGroup();
        rootGroup.setStage(this);
        setRoot(rootGroup);
        AssetLoader.getInstance().load(R.main.class);
        AssetLoader.getInstance().preload("music/voice/sfx_button_in.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_dianji_zhishipai.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_gou_chuxian.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_gou_huanchangjing_pao.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_gou_wulipaochulai.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_goudaha_xin.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_goujiao_xin.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_goutushe.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_guanmen.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_kaimen.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_kaimenhou_paojinqu.mp3");
        AssetLoader.getInstance().preload("music/voice/sfx_kaiguan_parentsLock.mp3");
        if (!Prefs.getPreferences().getBoolean(Prefs.KEY_GUIDEPOST)) {
            AssetLoader.getInstance().preload("music/voice/lvo_guide_guidepost.mp3");
        }
        if (!Prefs.getPreferences().getBoolean(Prefs.KEY_MAIN_SLIDE)) {
            AssetLoader.getInstance().preload("music/voice/lvo_guide_main_slide.mp3");
        }
        if (!Prefs.getPreferences().getBoolean(Prefs.KEY_HOUSE)) {
            AssetLoader.getInstance().preload("music/voice/lvo_guide_house_1.mp3");
            AssetLoader.getInstance().preload("music/voice/lvo_guide_house_2.mp3");
            AssetLoader.getInstance().preload("music/voice/lvo_guide_house_3.mp3");
        }
    }

    /**
     * Builds the scene in a fixed order: subjects must be resolved before buildPages lays out one
     * page per subject, and the pages must exist before the guide methods read currentPage.
     * Background actors are added before the pages, so the pages, buttons and icons draw above
     * them.
     */
    @Override
    public void buildContent() {
        // A match on this one uid switches the shared ExamineState on. That hides the activity
        // icon, stops its pulse on iOS, and makes isRestrictedPlatform true on iOS and Applet,
        // which loadSubjects, called next, already sees.
        if (UserInfo.get().getUid().equals("100000018")) {
            ExamineState.getInstance().setExamine(true);
        }
        playButtonSound();
        loadSubjects();
        addBackgroundActors();
        buildPages();
        addMoreButton();
        addIconButtons();

        // On Android under the baidu channel, the platform update check runs instead of UpdateDialog.
        if (Gdx.app.getType() == Application.ApplicationType.Android && AppInfo.getPlatform().getChannel().equalsIgnoreCase("baidu")) {
            AppInfo.getPlatform().checkUpdate(Gdx.app, false);
        } else {
            UpdateDialog.checkVersion(this, false, null);
        }
        // The menu request is keyed by the uid stored in the "user" preferences, not by UserInfo;
        // refreshMenus posts its work to the render thread, whenever the callback fires.
        Preferences prefs = Gdx.app.getPreferences("user");


        MenuManager.getInstance().loadMenus(new MenuManager.MenuCallback() {
            @Override
            public void onMenus(Array<MenuResponse.Menu> menus) {
                refreshMenus(menus);
            }
        }, prefs.getString("uid"));
        // PayCodes holds one current code; the home code set here is replaced when the task page
        // or the story entry sets its own.
        PayCodes.setCode(PayCodes.HOME_CODE + "");
        // Each guide method returns early while another guide is on stage, so of these three calls
        // only the first whose preference is unset shows anything; the others come later through
        // HomeRootGroup's finish callback or through enableAllTouch.
        showHouseGuide();
        showGuidepost();
        showSlideGuide();
        // Subscribes to login, menu and prize notifications; dispose removes the same observers,
        // and AppState is subscribed separately in loadPopupAds.
        LoginManager.getInstance().addObserver(this);
        MenuManager.getInstance().addObserver(this);
        PrizeManager.getInstance().addObserver(this);
        // Foreground image added last so it draws over the pages; its hit always returns null, so
        // touches pass through to the pages beneath.
        addActor(new DisposableImage("main/imgs/bg_prospect.png") {
            @Override
            public Actor hit(float x, float y, boolean touchable) {
                return null;
            }
        });
    }

    private void playButtonSound() {
        soundBank.playSound("music/voice/sfx_button_in.mp3");
    }

    // Subject codes come from the saved per-user list, otherwise from the app's resource name.
    private void loadSubjects() {
        // codes stays null when the preference is missing or reading it throws, which sends
        // control to the flavor-based branch.
        String[] codes = null;
        try {
            // The "subject" preferences hold one comma-separated code list per uid; "MA,EN,CH"
            // splits into three codes here.
            String subjectString = Gdx.app.getPreferences("subject").getString(UserInfo.get().getUid(), null);
            codes = subjectString != null ? subjectString.split(",") : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The saved list is ignored on the restricted iOS/Applet examine setup. Otherwise it
        // replaces the default subjects: each code maps to one SceneType, several codes share a
        // type, and the contains checks keep a type from appearing twice, so "CH,LI,MA" gives
        // [VIDEO, MA]. Unknown codes are dropped, and if all of them are unknown the list ends
        // empty and only the flavor-derived subject below is added.
        if (null != codes && codes.length > 0 && !isRestrictedPlatform()) {
            subjects.clear();
            for (String item : codes) {
                if (item.equalsIgnoreCase("RZ")) {
                    if (!subjects.contains(SceneType.RZ, true)) {
                        subjects.add(SceneType.RZ);
                    }
                } else if (item.equalsIgnoreCase("MA")) {
                    if (!subjects.contains(SceneType.MA, true)) {
                        subjects.add(SceneType.MA);
                    }
                } else if (item.equalsIgnoreCase("EN")) {
                    if (!subjects.contains(SceneType.EN, true)) {
                        subjects.add(SceneType.EN);
                    }
                } else if (item.equalsIgnoreCase("LO")) {
                    if (!subjects.contains(SceneType.LO, true)) {
                        subjects.add(SceneType.LO);
                    }
                } else if (item.equalsIgnoreCase("CH") || item.equalsIgnoreCase("LI") || item.equalsIgnoreCase("SE") || item.equalsIgnoreCase("GE") || item.equalsIgnoreCase("HI")) {
                    if (!subjects.contains(SceneType.VIDEO, true)) {
                        subjects.add(SceneType.VIDEO);
                    }
                } else if (item.equalsIgnoreCase("SOZH") || item.equalsIgnoreCase("SOEN")) {
                    if (!subjects.contains(SceneType.SONG, true)) {
                        subjects.add(SceneType.SONG);
                    }
                } else if (item.equalsIgnoreCase("ST")) {
                    if (!subjects.contains(SceneType.STORY, true)) {
                        subjects.add(SceneType.STORY);
                    }
                } else if (item.equalsIgnoreCase("PY")) {
                    if (!subjects.contains(SceneType.PY, true)) {
                        subjects.add(SceneType.PY);
                    }
                }
            }
        } else {
            // Without a usable saved list, the flavor name picks a single subject by substring:
            // "." plus the lower-case enum name for MA, EN and LO, fixed suffixes for the others,
            // and RZ when nothing matches. The checks run in order, so the first match wins.
            String name = AppInfo.getPlatform().getFlavor();
            if (name.toLowerCase().contains("." + SceneType.MA.name().toLowerCase())) {
                subjects.clear();
                subjects.add(SceneType.MA);
            } else if (name.toLowerCase().contains("." + SceneType.EN.name().toLowerCase())) {
                subjects.clear();
                subjects.add(SceneType.EN);
            } else if (name.toLowerCase().contains("." + SceneType.LO.name().toLowerCase())) {
                subjects.clear();
                subjects.add(SceneType.LO);
            } else if (name.toLowerCase().contains(".story")) {
                subjects.clear();
                subjects.add(SceneType.STORY);
            } else if (name.toLowerCase().contains(".song")) {
                subjects.clear();
                subjects.add(SceneType.SONG);
            } else if (name.toLowerCase().contains(".bk")) {
                subjects.clear();
                subjects.add(SceneType.VIDEO);
            } else if (name.toLowerCase().contains(".pinyin") || name.toLowerCase().contains(".py")) {
                subjects.clear();
                subjects.add(SceneType.PY);
            } else {
                subjects.clear();
                subjects.add(SceneType.RZ);
            }
        }

        // The flavor also names the leading subject. This check also maps ".ls" and "gx" to VIDEO,
        // which the fallback above does not, so a flavor containing only "gx" gets [RZ] from the
        // fallback and then VIDEO put in front of it.
        String name = AppInfo.getPlatform().getFlavor();
        SceneType first;
        if (name.toLowerCase().contains("." + SceneType.MA.name().toLowerCase())) {
            first = SceneType.MA;
        } else if (name.toLowerCase().contains("." + SceneType.EN.name().toLowerCase())) {
            first = SceneType.EN;
        } else if (name.toLowerCase().contains("." + SceneType.LO.name().toLowerCase())) {
            first = SceneType.LO;
        } else if (name.toLowerCase().contains(".story")) {
            first = SceneType.STORY;
        } else if (name.toLowerCase().contains(".song")) {
            first = SceneType.SONG;
        } else if (name.toLowerCase().contains(".bk") || name.toLowerCase().contains(".ls") || name.toLowerCase().contains("gx")) {
            first = SceneType.VIDEO;
        } else if (name.toLowerCase().contains(".pinyin") || name.toLowerCase().contains(".py")) {
            first = SceneType.PY;
        } else {
            first = SceneType.RZ;
        }

        // If the leading subject is already in the list, it keeps its saved position rather than
        // moving to the front; otherwise it is inserted at index 0 and becomes the first page.
        // Saved "MA,LO" with an English flavor gives [EN, MA, LO].
        if (subjects.size > 0) {
            if (-1 == subjects.indexOf(first, true)) {
                subjects.insert(0, first);
            }
        } else {
            subjects.add(first);
        }

        // Writes the final subject list back as codes under "pageInfo", keyed by uid: VIDEO
        // expands to its five codes, SONG to two, STORY to "ST", and each other type to its enum
        // name. [RZ, VIDEO] is stored as the URL-encoded JSON of ["RZ","CH","LI","SE","GE","HI"].
        try {
            Preferences prefs = Gdx.app.getPreferences("pageInfo");
            ArrayList<String> list = new ArrayList<>(subjects.size);
            for (SceneType item : subjects) {
                if (SceneType.VIDEO == item) {
                    list.add("CH");
                    list.add("LI");
                    list.add("SE");
                    list.add("GE");
                    list.add("HI");
                } else if (SceneType.SONG == item) {
                    list.add("SOZH");
                    list.add("SOEN");
                } else if (SceneType.STORY == item) {
                    list.add("ST");
                } else {
                    list.add(item.name());
                }
            }
            // UTF-8 is a charset every JVM must support, so the UnsupportedEncodingException catch
            // is not expected to run.
            prefs.putString(UserInfo.get().getUid(), URLEncoder.encode(JSONObject.toJSONString(list), "UTF-8"));
            prefs.flush();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays the pages side by side in a Table inside a screen-sized ScrollPane. The Table children
     * keep the order of subjects, so a page's child index equals its subject index, which act and
     * onExit rely on.
     */
    private void buildPages() {
        pageTable = new Table();
        // Returning 0 as the horizontal wheel amount keeps the mouse wheel from scrolling the
        // pager sideways.
        pageScroll = new ScrollPane(pageTable) {
            @Override
            protected float getMouseWheelX() {
                return 0f;
            }
        };
        pageScroll.setSize(getWidth(), getHeight());
        // An empty list falls back to every SceneType, in enum order.
        if (subjects.size == 0) {
            subjects.addAll(SceneType.values());
        }
        // Each page gets its own type and the type of the page after it, with the last pointing
        // back to the first: [RZ, MA, EN] builds RZ→MA, MA→EN, EN→RZ. A single page gets null as
        // its neighbour.
        if (1 == subjects.size) {
            pageTable.add(new HouseScene(subjects.get(0), null).setSelectListener(this).setExitListener(this));
        } else {
            for (int idx = 0; idx < subjects.size; ++idx) {
                if (idx < subjects.size - 1) {
                    pageTable.add(new HouseScene(subjects.get(idx), subjects.get(idx + 1))
                            .setSelectListener(this).setExitListener(this));
                } else {
                    pageTable.add(new HouseScene(subjects.get(idx), subjects.get(0))
                            .setSelectListener(this).setExitListener(this));
                }
            }
        }

        // With overscroll off and clamping on, the pane stops at its edges; with fling time 0 it
        // has no glide of its own, which leaves act to settle the position.
        pageScroll.setOverscroll(false, false);
        pageScroll.setSmoothScrolling(true);
        pageScroll.setFlingTime(0f);
        pageScroll.setClamp(true);
        addActor(pageScroll);
        // The first Table child is the first subject's page; it becomes the current page and sets
        // the background sound before any scrolling.
        currentPage = (HouseScene) pageTable.getChildren().get(0);


        if (currentPage != null) {
            updateBackgroundSound(currentPage.sceneType);
        }

        // Tracks whether a finger or the wheel is active on the pager: touchDown and wheel scrolls
        // set userTouching, touchUp clears it, and act does one snap each time it sees the flag
        // cleared.
        pageScroll.addListener(new ClickListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                userTouching = true;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                userTouching = false;
            }

            @Override
            public boolean scrolled(InputEvent event, float x, float y, float amountX, float amount) {
                userTouching = true;
                return true;
            }
        });

        loadPageAssets();
    }

    /**
     * Queues assets in the shared AssetLoader: animations, backgrounds and welcome voices for each
     * SceneType not in subjects, guide voices and images for the guides whose preference flags are
     * set, and level-dialog art when neither MA nor LO is among the subjects.
     */
    private void loadPageAssets() {
        for (SceneType item : SceneType.values()) {
            if (subjects.contains(item, true)) {
                continue;
            }
            if (SceneType.EN == item) {
                AssetLoader.getInstance().load("main/anims/others/yingyu_jianzhu.json");
                AssetLoader.getInstance().load("main/imgs/bg_en.png");
                AssetLoader.getInstance().load("main/imgs/bg_en_prospect.png");
                AssetLoader.getInstance().load("music/voice/svo_welcome_en.mp3");
            } else if (SceneType.LO == item) {
                AssetLoader.getInstance().load("main/anims/others/luoji.json");
                AssetLoader.getInstance().load("main/imgs/bg_lo.png");
                AssetLoader.getInstance().load("music/voice/svo_welcome_lo.mp3");
            } else if (SceneType.MA == item) {
                AssetLoader.getInstance().load("main/anims/others/shuxue.json");
                AssetLoader.getInstance().load("main/anims/others/shuxue.atlas");
                AssetLoader.getInstance().load("main/anims/others/shuxue.png");
                AssetLoader.getInstance().load("music/voice/svo_welcome_ma.mp3");
            } else if (SceneType.RZ == item) {
                AssetLoader.getInstance().load("main/anims/others/jianz.json");
                AssetLoader.getInstance().load("main/anims/others/qigan.json");
                AssetLoader.getInstance().load("main/anims/others/qiniao.json");
                AssetLoader.getInstance().load("main/imgs/bg_rz.png");
                AssetLoader.getInstance().load("main/imgs/bg_rz_prospect.png");
                AssetLoader.getInstance().load("music/voice/svo_welcome_rz.mp3");
            } else if (SceneType.VIDEO == item) {
                AssetLoader.getInstance().load("main/anims/others/tv.json");
                AssetLoader.getInstance().load("main/anims/others/tv.atlas");
                AssetLoader.getInstance().load("main/anims/others/tv.png");
                AssetLoader.getInstance().load("main/imgs/bg_bk.png");
                AssetLoader.getInstance().load("main/imgs/bg_bk_prospect.png");
                AssetLoader.getInstance().load("music/voice/svo_welcome_bk_left.mp3");
                AssetLoader.getInstance().load("music/voice/svo_welcome_bk_right.mp3");
                AssetLoader.getInstance().load("music/voice/svo_ch.mp3");
                AssetLoader.getInstance().load("music/voice/svo_kxts.mp3");
                AssetLoader.getInstance().load("music/voice/svo_lj.mp3");
                AssetLoader.getInstance().load("music/voice/svo_ls.mp3");
                AssetLoader.getInstance().load("music/voice/svo_sh.mp3");
            } else if (SceneType.PY == item) {
                AssetLoader.getInstance().load("main/anims/others/pinyin_jianzhu.json");
                AssetLoader.getInstance().load("main/anims/others/qiaoqiaob.json");
                AssetLoader.getInstance().load("main/anims/others/pinyingO.json");
                AssetLoader.getInstance().load("main/imgs/bg_py.png");
                AssetLoader.getInstance().load("music/voice/svo_welcome_py.mp3");
            } else if (SceneType.STORY == item) {
                AssetLoader.getInstance().load("main/anims/others/gushi.json");
                AssetLoader.getInstance().load("main/anims/others/gushi.atlas");
                AssetLoader.getInstance().load("main/anims/others/gushi.png");
                AssetLoader.getInstance().load("music/voice/svo_welcome_st.mp3");
            } else if (SceneType.SONG == item) {
                AssetLoader.getInstance().load("main/anims/others/erge.json");
                AssetLoader.getInstance().load("main/anims/others/erge.atlas");
                AssetLoader.getInstance().load("main/anims/others/erge.png");
                AssetLoader.getInstance().load("music/voice/svo_welcome_so.mp3");
            }
        }
        Preferences prefs = Prefs.getPreferences();
        if (prefs.getBoolean(Prefs.KEY_HOUSE, false)) {
            AssetLoader.getInstance().load("music/voice/lvo_guide_house_1.mp3");
            AssetLoader.getInstance().load("music/voice/lvo_guide_house_2.mp3");
            AssetLoader.getInstance().load("music/voice/lvo_guide_house_3.mp3");
            AssetLoader.getInstance().load("main/imgs/halo_big.png");
        }
        if (prefs.getBoolean(Prefs.KEY_GUIDEPOST, false)) {
            AssetLoader.getInstance().load("music/voice/lvo_guide_guidepost.mp3");
        }
        if (prefs.getBoolean(Prefs.KEY_MAIN_SLIDE, false)) {
            AssetLoader.getInstance().load("music/voice/lvo_guide_main_slide.mp3");
            AssetLoader.getInstance().load("main/imgs/slide_guide.png");
        }
        if (prefs.getBoolean(Prefs.KEY_BACK, false)) {
            AssetLoader.getInstance().load("music/voice/lvo_guide_back.mp3");
        }
        if (prefs.getBoolean(Prefs.KEY_CLASS, false)) {
            AssetLoader.getInstance().load("music/voice/lvo_guide_class.mp3");
        }
        // The hand animation is queued only when the class, guidepost, back and house flags are
        // all set; halo_small needs only the first three.
        if (prefs.getBoolean(Prefs.KEY_CLASS, false) && prefs.getBoolean(Prefs.KEY_GUIDEPOST, false) && prefs.getBoolean(Prefs.KEY_BACK, false) && prefs.getBoolean(Prefs.KEY_HOUSE, false)) {
            AssetLoader.getInstance().load("main/anims/others/hand.json");
            AssetLoader.getInstance().load("main/anims/others/hand.atlas");
            AssetLoader.getInstance().load("main/anims/others/hand.png");
        }
        if (prefs.getBoolean(Prefs.KEY_CLASS, false) && prefs.getBoolean(Prefs.KEY_GUIDEPOST, false) && prefs.getBoolean(Prefs.KEY_BACK, false)) {
            AssetLoader.getInstance().load("main/imgs/halo_small.png");
        }
        if (!subjects.contains(SceneType.MA, true) && !subjects.contains(SceneType.LO, true)) {
            AssetLoader.getInstance().load("main/imgs/background.png");
            AssetLoader.getInstance().load("main/imgs/button_yes.png");
            AssetLoader.getInstance().load("main/imgs/button_cancel.png");
            AssetLoader.getInstance().load("main/imgs/level_title.fnt");
            AssetLoader.getInstance().load("main/imgs/level_title.png");
            AssetLoader.getInstance().load("main/imgs/level_content.fnt");
            AssetLoader.getInstance().load("main/imgs/level_content.png");
            AssetLoader.getInstance().load("main/imgs/ic_selected.png");
            AssetLoader.getInstance().load("main/imgs/ic_jichu.png");
            AssetLoader.getInstance().load("main/imgs/ic_jinjie.png");
            AssetLoader.getInstance().load("main/imgs/ic_tigao.png");
            AssetLoader.getInstance().load("main/imgs/ic_determine.png");
        }
    }

    /**
     * Fills the screen with a flat sky colour made from a 3x3 pixmap: the NinePatch keeps 1-pixel
     * borders and stretches the centre, so one tiny texture covers any stage size. The pixels are
     * uploaded when the Texture is created, so the pixmap can be disposed at once, while the
     * texture stays in a field until dispose.
     */
    private void addBackgroundActors() {
        if (Gdx.app.getType() == Application.ApplicationType.iOS) {
            Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGB888);
            pixmap.setColor(new Color(0x81e2ffff));
            pixmap.fill();
            backgroundTexture = new Texture(pixmap);
            NinePatch patch = new NinePatch(backgroundTexture, 1, 1, 1, 1);
            pixmap.dispose();
            DisposableImage bgImage = new DisposableImage(new NinePatchDrawable(patch));
            bgImage.setSize(getWidth(), getHeight());
            addActor(bgImage);
        }


        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGB888);
        pixmap.setColor(new Color(0x81e2ffff));
        pixmap.fill();
        backgroundTexture = new Texture(pixmap);
        NinePatch patch = new NinePatch(backgroundTexture, 1, 1, 1, 1);
        pixmap.dispose();
        DisposableImage bgImage = new DisposableImage(new NinePatchDrawable(patch));
        bgImage.setSize(getWidth(), getHeight());
        addActor(bgImage);

        TextureActor cloud = new TextureActor(new Texture("main/imgs/bg_cloud.png"));
        addActor(cloud);

        // The plane starts at (400, 600) at 1.5x scale, looping its idle animation; act moves it
        // sideways one unit per frame and turns it around beyond either screen edge.
        planActor = new AnimGroup("main/anims/others/plan.json");
        planActor.setPosition(400, 600);
        addActor(planActor);
        planActor.setScale(1.5f);
        planActor.playAnimation("idle", true);
        // On small UI scales a green strip 146 scaled units tall is laid along the bottom edge,
        // built the same 3x3 nine-patch way; at scale 0.75 it is 109.5 units tall, and
        // greenTexture is released in dispose.
        if (getUiScale() < 0.80f) {
            Pixmap tmp = new Pixmap(3, 3, Pixmap.Format.RGB888);
            tmp.setColor(new Color(0x8EC441FF));
            tmp.fill();
            greenTexture = new Texture(tmp);
            NinePatch ninePatch = new NinePatch(greenTexture, 1, 1, 1, 1);
            tmp.dispose();
            DisposableImage img = new DisposableImage(new NinePatchDrawable(ninePatch));
            img.setSize(getWidth(), 146 * getUiScale());
            addActor(img);
        }
    }

    /**
     * Top-left avatar button. A click plays the button sound and opens AvatarSelectDialog, whose
     * Window style needs a title font, here a NativeFont.
     */
    private void addMoreButton() {
        moreButton = new AvatarButton();
        moreButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                soundBank.playSound("music/voice/sfx_button_in.mp3");
                Window.WindowStyle windowStyle = new Window.WindowStyle();
                windowStyle.titleFont = new NativeFont();
                AvatarSelectDialog dialog = new AvatarSelectDialog("", windowStyle);
                dialog.show(HomeScreen.this);
            }
        });
        // It sits 10 units right of the left inset; with the origin at the top-left corner, the
        // shrink on small UI scales keeps it pinned to the screen corner.
        moreButton.setOrigin(Align.topLeft);
        moreButton.setPosition(getLeftInset() + 10, getHeight() - moreButton.getHeight());
        addActor(moreButton);
        if (getUiScale() < 0.8f) {
            moreButton.setScale(getUiScale());
        }
    }

    /**
     * Builds the top-right row of four icons and, when isPhoneRegistered holds, the sync icon
     * under the avatar button. Each icon gives press feedback by dimming its red channel to 0.8 on
     * touchDown and restoring it on touchUp; touchDown returns true so that the listener receives
     * the touchUp.
     */
    private void addIconButtons() {
        iconGroup = new HorizontalGroup();

        final DisposableImage allClassesIcon = new DisposableImage("main/imgs/ic_activity.png");
        iconGroup.addActor(allClassesIcon);
        final DisposableImage orderSummaryIcon = new DisposableImage("main/imgs/ic_curriculum.png");
        iconGroup.addActor(orderSummaryIcon);
        final DisposableImage parentsSettingsIcon = new DisposableImage("main/imgs/ic_parent.png");
        iconGroup.addActor(parentsSettingsIcon);
        final DisposableImage userProgressIcon = new DisposableImage("main/imgs/ic_study.png");
        iconGroup.addActor(userProgressIcon);

        // The group is sized by hand before any layout, so it can be right-aligned at once: the
        // icon widths plus 3 gaps of 20, matching space(20), by the tallest icon's height. Four
        // 100-wide icons give a width of 460.
        iconGroup.setSize(allClassesIcon.getWidth() + orderSummaryIcon.getWidth() + parentsSettingsIcon.getWidth()
                + userProgressIcon.getWidth() + 20 * 3, Math.max(Math.max(Math.max(allClassesIcon.getHeight(),
                orderSummaryIcon.getHeight()), parentsSettingsIcon.getHeight()), userProgressIcon.getHeight()));
        // The right edge sits 10 units inside the right inset and the top edge on the top of the
        // stage.
        iconGroup.setPosition(getRightInset() - iconGroup.getWidth() - 10, getHeight() - iconGroup.getHeight());
        iconGroup.space(20);

        // Under examine the activity icon is hidden, but its listeners stay attached.
        if (ExamineState.getInstance().isExamine()) {
            allClassesIcon.setVisible(false);
        }
        allClassesIcon.addListener(new ClickListener() {

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1f;
                soundBank.playSound("music/voice/sfx_button_in.mp3");
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 0.8f;
                return true;
            }
        });
        // Navigation runs on the tap of a gesture listener, separate from the ClickListener above,
        // which only gives feedback and sound.
        allClassesIcon.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                openUserCenter();
            }
        });
        allClassesIcon.setOrigin(Align.center);
        // The endless pulse, 2 seconds per cycle, scales between 1.05 and 0.95 while tinting to
        // coral and back to white; it is skipped only on iOS under examine.
        if (Gdx.app.getType() != Application.ApplicationType.iOS || !ExamineState.getInstance().isExamine()) {
            allClassesIcon.addAction(Actions.repeat(-1, Actions.parallel(Actions.sequence(Actions.scaleTo(1.05f, 1.05f, 1.0f), Actions.scaleTo(0.95f, 0.95f, 1.0f)), Actions.sequence(Actions.color(Color.CORAL, 1.0f), Actions.color(Color.WHITE, 1.0f)))));
        }

        orderSummaryIcon.addListener(new ClickListener() {

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1f;
                soundBank.playSound("music/voice/sfx_button_in.mp3");
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 0.8f;
                return true;
            }
        });
        orderSummaryIcon.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                openTaskPage();
            }
        });

        // Unlike the other icons, the parent icon acts in touchUp itself, so any release after a
        // touchDown on the icon opens it, without a tap check; openParentScene still goes through
        // the parent password check.
        parentsSettingsIcon.addListener(new ClickListener() {

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1f;
                openParentScene();
                soundBank.playSound("music/voice/sfx_button_in.mp3");
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 0.8f;
                return true;
            }
        });

        userProgressIcon.addListener(new ClickListener() {

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1f;
                soundBank.playSound("music/voice/sfx_button_in.mp3");
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 0.8f;
                return true;
            }
        });
        userProgressIcon.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                openWeixinPage();
            }
        });

        // A top-right origin keeps the row anchored to the corner when the small-UI scale is
        // applied.
        iconGroup.setOrigin(Align.topRight);
        addActor(iconGroup);
        if (getUiScale() < 0.8f) {
            iconGroup.setScale(getUiScale());
        }
        // The sync icon hangs under the avatar button, centred on it and overlapping by 20 units.
        // Its origin at top centre makes the endless ±10° swing, 4 seconds per cycle, pivot where
        // it meets the button, and moreButton is brought to the front so it covers the overlap.
        if (isPhoneRegistered()) {
            syncIcon = new DisposableImage("main/imgs/ic_sync.png");
            addActor(syncIcon);
            syncIcon.setPosition(moreButton.getX() + moreButton.getWidth() / 2 - syncIcon.getWidth() / 2, moreButton.getY() - syncIcon.getHeight() + 20);
            syncIcon.setOrigin(syncIcon.getWidth() / 2, syncIcon.getHeight());
            moreButton.toFront();
            syncIcon.addAction(Actions.repeat(-1, Actions.sequence(Actions.rotateTo(10, 1.0f), Actions.rotateTo(0, 1.0f), Actions.rotateTo(-10, 1.0f), Actions.rotateTo(0, 1.0f))));
            syncIcon.addListener(new ClickListener() {

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 1f;
                    soundBank.playSound("music/voice/sfx_button_in.mp3");
                    bindPhone();
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 0.8f;
                    return true;
                }
            });
        }
    }

    /**
     * After the parent check, opens the phone-binding page under NetClient.baseUrl in the platform
     * web view and pauses this stage; any failure is only printed.
     */
    void bindPhone() {
        runAfterParentCheck(new Runnable() {
            @Override
            public void run() {
                try {
                    AppInfo.getPlatform().openWebUrl(Gdx.app, NetClient.baseUrl + "myt_market/h5LoginView/html/bind_phone.html");
                    HomeScreen.this.setPaused(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the "phone" entry of the "user" preferences; a missing entry defaults to "" and so
     * gives false.
     */
    boolean isPhoneRegistered() {
        return Gdx.app.getPreferences("user").getString("phone", "").startsWith("4");
    }

    /**
     * Opens the page with no parent check, unlike bindPhone, and pauses the stage after handing
     * the URL to the platform.
     */
    private void openWeixinPage() {
        AppInfo.getPlatform().openWebUrl(Gdx.app, NetClient.baseUrl + "myhtml/app/CourseCenter/html/weixin.html");
        setPaused(true);
    }

    /**
     * Per-frame pager and plane logic, wrapped in a catch that swallows any exception so that
     * super.act still runs every frame.
     */
    @Override
    public void act(float delta) {
        try {
            // snap the pager to a whole page once the user lets go
            if (!pageScroll.isPanning() && !pageScroll.isFlinging() && !userTouching) {
                // Setting the flag back to true makes this block run once per release; the pager's
                // touchUp clears it again, and the wrap code and the guidepost callback clear it
                // to force another pass.
                userTouching = true;
                float x = pageScroll.getScrollX();
                // offset is how far past the last page boundary the pane sits. On a 1280-wide
                // stage at scrollX 1500, offset 220 is within 20% (256), so the pane snaps back to
                // 1280; at scrollX 1700, offset 420 snaps back to 1280 when velocity is positive
                // and forward to 2560 otherwise.
                float offset = x % getWidth();
                if (offset <= getWidth() * 0.2f) {
                    pageScroll.setScrollX(x - offset);
                } else if (pageScroll.getVelocityX() > 0) {
                    pageScroll.setScrollX(x - offset);
                } else {
                    pageScroll.setScrollX(x + (getWidth() - offset));
                }

                // The page index is the snapped scrollX divided by the stage width: 2560 / 1280
                // selects the third page.
                HouseScene item = (HouseScene) pageTable.getChildren().get((int) (pageScroll.getScrollX() / getWidth()));
                // Work happens only on a page change. The background sound follows the new page,
                // every page hides its dogs and pauses, and the new page plays its dog entrance
                // from the side matching the velocity sign; the velocity is then zeroed.
                if (currentPage != item) {
                    currentPage = item;

                    if (currentPage != null) {
                        updateBackgroundSound(currentPage.sceneType);
                    }

                    for (Actor subItem : pageTable.getChildren()) {
                        if (((HouseScene) subItem).dog != null) {
                            ((HouseScene) subItem).dog.setVisible(false);
                        }
                        if (((HouseScene) subItem).runningDog != null) {
                            ((HouseScene) subItem).runningDog.setVisible(false);
                        }
                        ((HouseScene) subItem).pauseScene();
                    }
                    if (pageScroll.getVelocityX() > 0) {
                        item.runDogEnterFromRight();
                    } else {
                        item.runDogEnterFromLeft();
                    }
                    pageScroll.setVelocityX(0);
                }

                // a hard fling past either end wraps around
                if (Math.abs(pageScroll.getVelocityX()) > 2000) {
                    // A velocity below -2000 on the last page calls onExit on it, which scrolls to
                    // 0. Above 2000 on the first page, onExit on the page at subjects.size - 2
                    // scrolls to the index after it, the last page. With [RZ, MA, EN], a hard
                    // fling lands on RZ from EN and on EN from RZ; userTouching is cleared so that
                    // the next frame snaps and updates currentPage.
                    if (pageScroll.getVelocityX() < 0) {
                        if (subjects.size == (1 + subjects.indexOf(item.sceneType, true))) {
                            userTouching = false;
                            onExit(item);
                        }
                    } else if (pageScroll.getVelocityX() > 0) {
                        if (0 == subjects.indexOf(item.sceneType, true)) {
                            userTouching = false;
                            onExit(((HouseScene) pageTable.getChildren().get(subjects.size - 2)));
                        }
                    }
                }
            }

            // The plane drifts left by cloudDirection each frame. Two plane widths past the left
            // edge it flips and reverses, and likewise past the right edge, so it keeps crossing
            // back and forth.
            if (planActor != null && planActor.getX() <= -planActor.getWidth() * 2) {
                planActor.getMainActor().getSkeleton().setFlipX(true);
                cloudDirection = -1;
            } else if (planActor != null && planActor.getX() >= getWidth() + planActor.getWidth() * 2) {
                planActor.getMainActor().getSkeleton().setFlipX(false);
                cloudDirection = 1;
            }
            planActor.setX(planActor.getX() - cloudDirection);
        } catch (Exception e) {
        }
        super.act(delta);
    }

    /**
     * Makes the home stage interactive again and restarts what belongs to it; buildContent runs
     * here if it has not run yet, since only buildPages sets pageTable.
     */
    @Override
    public void enableAllTouch() {
        super.enableAllTouch();
        if (null == pageTable) {
            buildContent();
        }
        getRoot().setTouchable(Touchable.enabled);
        for (Actor item : pageTable.getChildren()) {
            if (item instanceof HouseScene) {
                // Only the visible page resumes, and only when ExamineState allows background
                // play.
                if (currentPage == item && ExamineState.getInstance().isPlayBg()) {
                    ((HouseScene) item).resumeScene();
                }
            }
        }
        showGuidepost();
        showSlideGuide();
        // The entrance animation plays once per HomeScreen and is told whether a guide is up and
        // whether that guide is any other than the house guide; the goat appears with the house
        // guide only when the UI scale is above 0.8.
        if (!pageEntered) {
            pageEntered = true;
            currentPage.playEntrance(isGuideShowing(), isGuideShowing() && !guideOverlay.isHouse());
            if (isGuideShowing() && guideOverlay.isHouse()) {
                if (getUiScale() > 0.8) {
                    guideOverlay.showGoat();
                }
            }
        }
        // Background music needs both the "sp_bg_music_enable" preference, default true, and
        // ExamineState's background flag.
        if (Prefs.getPreferences().getBoolean("sp_bg_music_enable", true) && ExamineState.getInstance().isPlayBg()) {
            playMusic("music/bgm/bgm.mp3", true, 0.5f, 1.0f);
        }
        loadPopupAds();
        // A game screen still held in GameApp is disposed and cleared once the home stage is back.
        if (null != GameApp.getInstance().gameScreen) {
            GameApp.getInstance().gameScreen.dispose();
            GameApp.getInstance().gameScreen = null;
        }
        // 0.3 seconds later, if update has recorded a login (loginPending) and a token is stored,
        // the stage from UserHelper.prepareUser is shown through the resource loader. When the
        // switch finishes, that stage becomes GameApp's overlay stage and this HomeScreen is
        // disposed. The flag is cleared first, so each login causes one switch.
        addAction(Actions.delay(0.3f, Actions.run(new Runnable() {
            @Override
            public void run() {
                if (Gdx.app.getPreferences("user").getString("token", null) != null && loginPending) {
                    loginPending = false;
                    final BaseStage prepared = UserHelper.prepareUser(AppInfo.getPlatform().getFlavor());
                    GameApp.getInstance().resourceLoader.show(prepared);
                    StageSwitcher.load(HomeScreen.this, GameApp.getInstance().resourceLoader, new Runnable() {
                        @Override
                        public void run() {
                            GameApp.getInstance().overlayStage = prepared;
                            HomeScreen.this.dispose();
                        }
                    });
                }
            }
        })));
        showLoginIfNeeded();
        disposeChain(this);

        // The background sound is set again for the current page on each return.
        if (currentPage != null) {
            updateBackgroundSound(currentPage.sceneType);
        }
    }

    /**
     * Shows the signpost guide when there is more than one page, no guide is on stage and the
     * guide is not yet completed. It points at the current page's subject label, or at (1030, 400)
     * when there is no page.
     */
    void showGuidepost() {
        final Preferences prefs = Prefs.getPreferences();
        if (subjects.size > 1 && !isGuideShowing() && !prefs.getBoolean(Prefs.KEY_GUIDEPOST, false)) {
            guideOverlay = new GuideGroup(null != currentPage ? currentPage.computeLabelPosition(getUiScale()) : new Vector2(1030, 400),
                    (Texture) assets.load("main/imgs/halo_small.png"), GuideGroup.GuideType.GUIDEPOST, this);
            addActor(guideOverlay);
            // Completing the guide stores its flag, re-enables snapping, and forwards the click to
            // the current page's label, so the guide click also counts as the real click.
            guideOverlay.setCallback(new GuideGroup.ClickHandler() {
                @Override
                public void onGuideClick(InputEvent event, float x, float y) {
                    prefs.putBoolean(Prefs.KEY_GUIDEPOST, true);
                    prefs.flush();
                    userTouching = false;
                    if (null != currentPage) {
                        currentPage.clickSubjectLabel(event, x, y);
                    }
                }
            });
            // Through HomeRootGroup's finish callback, the slide guide is tried 0.3 seconds later,
            // chaining the two guides.
            if (getRoot() instanceof HomeRootGroup) {
                ((HomeRootGroup) getRoot()).setOnFinish(new Runnable() {
                    @Override
                    public void run() {
                        addAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                showSlideGuide();
                            }
                        })));
                    }
                });
            }
        }
    }

    /**
     * Shows the house guide only while it is not completed, no other guide is up and a current
     * page exists. On a VIDEO page it is placed against the CH label, and it returns without a
     * guide if the page has no such actor; on other pages the position is fixed.
     */
    void showHouseGuide() {
        final Preferences prefs = Prefs.getPreferences();
        if (!isGuideShowing() && !prefs.getBoolean(Prefs.KEY_HOUSE, false) && null != currentPage) {
            if (currentPage.sceneType == SceneType.VIDEO) {
                Actor labelActor = currentPage.findActor(ClassManager.Subject.CH.name());
                if (null == labelActor) {
                    return;
                }
                // The label's bottom-left stage corner is centred against 494 units and its y
                // mirrored against the stage height. A 300×100 label at (100, 200) on a 720-tall
                // stage gives x = 100 + (300 − 494)/2 = 3 and y = 720 − 200 − (100 − 494)/2 − 494
                // = 223.
                Vector2 coordinate = labelActor.localToStageCoordinates(new Vector2(0, 0));
                guideOverlay = new GuideGroup(new Vector2((int) (coordinate.x + (labelActor.getWidth() - 494) / 2),
                        (int) (getHeight() - coordinate.y - (labelActor.getHeight() - 494) / 2 - 494)),
                        (Texture) assets.load("main/imgs/halo_big.png"),
                        GuideGroup.GuideType.HOUSE, this);
            } else {
                // Fixed spot: x is 478 on iOS and 480 elsewhere; y is 160, raised to 160 × (2 −
                // scale) on small UI scales, so 200 at scale 0.75.
                guideOverlay = new GuideGroup(new Vector2(Gdx.app.getType() == Application.ApplicationType.iOS ? 478 : 480, getUiScale() < 0.8f ? (int) (160 * (2f - getUiScale())) : 160),
                        (Texture) assets.load("main/imgs/halo_big.png"),
                        GuideGroup.GuideType.HOUSE, this);
            }
            addActor(guideOverlay);
            // Completing the house guide stores its flag and forwards the click to the current
            // page.
            guideOverlay.setCallback(new GuideGroup.ClickHandler() {
                @Override
                public void onGuideClick(InputEvent event, float x, float y) {
                    prefs.putBoolean(Prefs.KEY_HOUSE, true);
                    prefs.flush();
                    if (null != currentPage) {
                        currentPage.forwardClick(event, x, y);
                    }
                }
            });
        }
    }

    /**
     * Shows the swipe hint in the middle of the screen when there are at least two pages and its
     * flag is unset; the stage's touchUp completes it on the next release. It also clears the
     * root's finish callback, so the guidepost chain does not try again.
     */
    void showSlideGuide() {
        final Preferences prefs = Prefs.getPreferences();
        if (!isGuideShowing() && subjects.size > 1 && !prefs.getBoolean(Prefs.KEY_MAIN_SLIDE, false)) {
            Texture faceTexture = assets.load("main/imgs/slide_guide.png");
            Vector2 pos = new Vector2();
            // >> 1 halves the integer gap: a 400×300 texture on a 1280×720 stage sits at (440,
            // 210).
            pos.y = ((int) (getHeight() - faceTexture.getHeight())) >> 1;
            pos.x = ((int) (getWidth() - faceTexture.getWidth())) >> 1;
            guideOverlay = new GuideGroup(pos, faceTexture, GuideGroup.GuideType.MAIN_SLIDE, this);
            guideOverlay.setCallback(new GuideGroup.ClickHandler() {
                @Override
                public void onGuideClick(InputEvent event, float x, float y) {
                    prefs.putBoolean(Prefs.KEY_MAIN_SLIDE, true);
                    prefs.flush();
                }
            });
            addActor(guideOverlay);
            if (getRoot() instanceof HomeRootGroup) {
                ((HomeRootGroup) getRoot()).setOnFinish(null);
            }
        }
    }

    /**
     * Asks AppState for a popup ad and a coupon for the current user and refreshes prizes; nothing
     * is requested while a guide is on stage or on the restricted platform. The callbacks build
     * their actors inside postRunnable, so the stage is changed on the render thread, and each one
     * skips creation when its popup is already showing.
     */
    private void loadPopupAds() {
        if (isGuideShowing() || isRestrictedPlatform()) {
            return;
        }
        if (null != UserInfo.get()) {
            // Subscribing lets later ad and coupon pushes reach update; java.util.Observable
            // ignores repeat registrations, so each return does not add a duplicate. setPaused and
            // dispose unsubscribe again.
            AppState.getInstance().addObserver(this);
            AppState.getInstance().requestPopupAd(new AppState.PopupAdCallback() {
                @Override
                public void onPopupAd(final PopupADResponse.PopupADInfo info) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (null != info && !isPopupAdShowing()) {
                                try {
                                    popupAd = new PopupAdActor(info);
                                    popupAd.addAction(Actions.sequence(Actions.fadeIn(0.5f), Actions.scaleTo(1.0f, 1.0f, 0.5f)));
                                    addActor(popupAd);
                                    //  确保优惠券不会被图片挡住
                                    if (null != couponPopup) {
                                        couponPopup.toFront();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }, UserInfo.get().getUid());
            AppState.getInstance().requestCoupon(new AppState.CouponCallback() {
                @Override
                public void onCoupon(final ActivityResponse.CouponBean coupon) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (null != coupon && !isCouponShowing()) {
                                try {
                                    couponPopup = new CouponCard(coupon);
                                    couponPopup.addAction(Actions.sequence(Actions.fadeIn(0.5f), Actions.scaleTo(1.0f, 1.0f, 0.5f)));
                                    addActor(couponPopup);
                                    couponPopup.toFront();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }, UserInfo.get().getUid());
            PrizeManager.getInstance().refresh();
        }
    }

    /**
     * A guide counts as showing only while its group is attached to a stage, so a removed guide no
     * longer blocks the others.
     */
    boolean isGuideShowing() {
        return null != guideOverlay && null != guideOverlay.getStage();
    }

    /**
     * Every pause or resume drops the AppState subscription, so pushed popups are not shown until
     * loadPopupAds subscribes again; each page then resets its idle state with the same flag.
     */
    @Override
    public void setPaused(boolean pause) {
        AppState.getInstance().deleteObserver(this);
        super.setPaused(pause);
        for (Actor item : pageTable.getChildren()) {
            if (item instanceof HouseScene) {
                ((HouseScene) item).resetIdle(pause);
            }
        }
    }

    /**
     * After the parent check, switches to the parent scene: the first time it is created and shown
     * through the resource loader, afterwards the stored GameApp.tipScreen is switched to
     * directly.
     */
    void openParentScene() {
        runAfterParentCheck(new Runnable() {
            @Override
            public void run() {
                if (GameApp.getInstance().tipScreen == null) {
                    GameApp.getInstance().tipScreen = new ParentScene();
                    GameApp.getInstance().resourceLoader.show(GameApp.getInstance().tipScreen);
                    StageSwitcher.load(HomeScreen.this, GameApp.getInstance().resourceLoader, null);
                } else {
                    StageSwitcher.load(HomeScreen.this, GameApp.getInstance().tipScreen, null);
                }
            }
        });
    }

    /**
     * After the parent check, sets the task pay code, asks the platform to open page "1" and
     * pauses.
     */
    void openTaskPage() {
        runAfterParentCheck(new Runnable() {
            @Override
            public void run() {
                PayCodes.setCode(PayCodes.TASK_CODE + "");
                AppInfo.getPlatform().openPage(Gdx.app, "1");
                HomeScreen.this.setPaused(true);
            }
        });
    }

    /**
     * Opens platform page "2" directly, without the parent check, and pauses the stage.
     */
    void openUserCenter() {
        AppInfo.getPlatform().openPage(Gdx.app, "2");
        setPaused(true);
    }

    /**
     * Gate for parent-only actions. When the keyboard preference (default true) is on and
     * PARENT_PASSWORD_STATUS is 1 (its default), target is handed to a ParentPasswordDialog;
     * otherwise it runs at once on the calling thread.
     */
    private void runAfterParentCheck(Runnable target) {
        if (Prefs.getPreferences().getBoolean("sp_parent_pwd_keyboard_enable", true) && 1 == Prefs.getPreferences().getInteger("PARENT_PASSWORD_STATUS", 1)) {
            Window.WindowStyle windowStyle = new Window.WindowStyle();
            windowStyle.titleFont = new NativeFont();
            ParentPasswordDialog dialog = new ParentPasswordDialog("", windowStyle, target);
            dialog.show(HomeScreen.this);
        } else {
            target.run();
        }
    }

    /**
     * Routes a page's subject pick to its stage. Most types build the stage, show it in the shared
     * resource loader and let StageSwitcher move from here to the loader; a constructor failure is
     * printed and leaves the home stage in place. STORY opens the platform guide instead, and SONG
     * and VIDEO share VideoClassStage with the picked subject.
     */
    @Override
    public void onSelect(SceneType type, ClassManager.Subject subject) {
        switch (type) {
            case MA:
                try {
                    MathScreen mathScreen = new MathScreen();
                    GameApp.getInstance().resourceLoader.show(mathScreen);
                    StageSwitcher.load(this, GameApp.getInstance().resourceLoader, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case RZ:
                try {
                    ChineseLevelScreen chineseScreen = new ChineseLevelScreen();
                    GameApp.getInstance().resourceLoader.show(chineseScreen);
                    StageSwitcher.load(this, GameApp.getInstance().resourceLoader, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case EN:
                try {
                    EnglishLevelScene englishScreen = new EnglishLevelScene();
                    GameApp.getInstance().resourceLoader.show(englishScreen);
                    StageSwitcher.load(this, GameApp.getInstance().resourceLoader, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case LO:
                try {
                    LogicLevelScene logicScreen = new LogicLevelScene();
                    GameApp.getInstance().resourceLoader.show(logicScreen);
                    StageSwitcher.load(this, GameApp.getInstance().resourceLoader, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case STORY: {
                PayCodes.setCode("0004512");
                AppInfo.getPlatform().openGuide(Gdx.app);
                setPaused(true);
            }
            break;
            case SONG:
            case VIDEO:
                // There is no catch here, so an exception from VideoClassStage propagates to the
                // caller.
                VideoClassStage videoClassScreen = new VideoClassStage(subject);
                GameApp.getInstance().resourceLoader.show(videoClassScreen);
                StageSwitcher.load(this, GameApp.getInstance().resourceLoader, null);
                break;
            case PY:
                try {
                    PinyinChartScreen pinyinChartScreen = new PinyinChartScreen();
                    GameApp.getInstance().resourceLoader.show(pinyinChartScreen);
                    StageSwitcher.load(this, GameApp.getInstance().resourceLoader, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releases what this stage created: the generated textures, each observer subscription, the
     * menu icons and the page indicator. It also clears root actions, so delayed runnables such as
     * the login switch do not fire after disposal.
     */
    @Override
    public void dispose() {
        if (null != backgroundTexture) {
            backgroundTexture.dispose();
            backgroundTexture = null;
        }
        if (null != greenTexture) {
            greenTexture.dispose();
            greenTexture = null;
        }
        AppState.getInstance().deleteObserver(this);
        MenuManager.getInstance().deleteObserver(this);
        PrizeManager.getInstance().deleteObserver(this);
        LoginManager.getInstance().deleteObserver(this);
        for (DisposableImage image : menuIcons) {
            try {
                image.remove();
                image.dispose();
            } catch (Exception e) {
            }
        }
        menuIcons.clear();
        if (null != pageIndicator) {
            pageIndicator.dispose();
        }
        if (null != getRoot()) {
            getRoot().clearActions();
        }
        // The shared sounds and guide voices are queued again right after the home class is
        // unloaded, so they remain in the loader.
        AssetLoader.getInstance().unload(R.main.class);
        AssetLoader.getInstance().load("music/voice/sfx_button_in.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_dianji_zhishipai.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_gou_chuxian.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_gou_huanchangjing_pao.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_gou_wulipaochulai.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_goudaha_xin.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_goujiao_xin.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_goutushe.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_guanmen.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_kaimen.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_kaimenhou_paojinqu.mp3");
        AssetLoader.getInstance().load("music/voice/sfx_kaiguan_parentsLock.mp3");
        AssetLoader.getInstance().load("music/voice/lvo_guide_guidepost.mp3");
        AssetLoader.getInstance().load("music/voice/lvo_guide_main_slide.mp3");
        AssetLoader.getInstance().load("music/voice/lvo_guide_house_1.mp3");
        AssetLoader.getInstance().load("music/voice/lvo_guide_house_2.mp3");
        AssetLoader.getInstance().load("music/voice/lvo_guide_house_3.mp3");
        super.dispose();
        unloadUnusedTextures();
    }

    /**
     * URIs delivered to this stage are handed to the avatar button.
     */
    @Override
    public void openUri(URI uri) {
        moreButton.openUri(uri);
    }

    /**
     * Spawns a star particle at the pointer before normal input handling. The position is taken
     * from Gdx.input rather than the arguments and converted into stage coordinates in the reused
     * vector; any failure is swallowed so that the touch still reaches super.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        try {
            touchStagePos.set(Gdx.input.getX(), Gdx.input.getY());
            touchStagePos = screenToStageCoordinates(touchStagePos);
            spawnStar(touchStagePos.x, touchStagePos.y);
        } catch (Exception e) {
        }
        return super.touchDown(screenX, screenY, pointer, button);
    }

    /**
     * The same star trail while dragging, one particle per drag event.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        try {
            touchStagePos.set(Gdx.input.getX(), Gdx.input.getY());
            touchStagePos = screenToStageCoordinates(touchStagePos);
            spawnStar(touchStagePos.x, touchStagePos.y);
        } catch (Exception e) {
        }
        return super.touchDragged(screenX, screenY, pointer);
    }

    /**
     * Any release anywhere on the stage completes the swipe guide, so the first swipe or tap after
     * it appears ends it.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (isGuideShowing() && guideOverlay.getGuideType() == GuideGroup.GuideType.MAIN_SLIDE) {
            guideOverlay.completeGuide();
        }
        return super.touchUp(screenX, screenY, pointer, button);
    }

    /**
     * Moves the pager one page forward, or from the last page back to the first. With [RZ, MA, EN]
     * on a 1280-wide stage, exiting MA (index 1) scrolls to 2560 and exiting EN scrolls to 0.
     * currentPage follows only when act next snaps, which needs userTouching to be false; failures
     * are swallowed.
     */
    @Override
    public void onExit(HouseScene scene) {
        soundBank.playSound("music/voice/sfx_button_in.mp3");
        try {
            pageScroll.setVelocityX(0);
            int index = subjects.indexOf(scene.sceneType, true);
            if (scene.sceneType == subjects.get(subjects.size - 1)) {
                pageScroll.setScrollX(0);
            } else {
                pageScroll.setScrollX((++index) * getWidth());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles pushes from four observables. Ad and coupon data are accepted only with no guide up,
     * a non-empty uid that matches the current user, and no popup of that kind showing. The actor
     * is then built on the render thread after a second showing check, since two pushes can both
     * pass the first check before either runs.
     */
    @Override
    public void update(Observable observable, final Object data) {
        if (!isGuideShowing() && observable instanceof AppState && null != data
                && data instanceof PopupADResponse.PopupADInfo
                && null != ((PopupADResponse.PopupADInfo) data).getUid()
                && ((PopupADResponse.PopupADInfo) data).getUid().length() != 0
                && null != UserInfo.get()
                && !isPopupAdShowing()
                && ((PopupADResponse.PopupADInfo) data).getUid().equals(UserInfo.get().getUid())) {
            // Popup ads are also rate-limited: the next allowed time moves forward by
            // interval_time minutes and is saved, so an interval of 30 at time T sets T +
            // 1,800,000 ms.
            if (AppState.nextPopupTime < System.currentTimeMillis()) {
                long currentTimeMillis = System.currentTimeMillis();
                AppState.nextPopupTime = currentTimeMillis + ((PopupADResponse.PopupADInfo) data).getInterval_time() * 60 * 1000;
                AppState.save();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isPopupAdShowing()) {
                                popupAd = new PopupAdActor((PopupADResponse.PopupADInfo) data);
                                popupAd.addAction(Actions.sequence(Actions.fadeIn(0.5f), Actions.scaleTo(1.0f, 1.0f, 0.5f)));
                                addActor(popupAd);
                                //  确保优惠券不会被图片挡住
                                if (null != couponPopup) {
                                    couponPopup.toFront();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        // Coupons have no time limit, and their uids are compared ignoring case.
        if (!isGuideShowing() && observable instanceof AppState && null != data
                && data instanceof ActivityResponse.CouponBean && null != ((ActivityResponse.CouponBean) data).getUid()
                && ((ActivityResponse.CouponBean) data).getUid().length() != 0
                && null != UserInfo.get()
                && !isCouponShowing()
                && ((ActivityResponse.CouponBean) data).getUid().equalsIgnoreCase(UserInfo.get().getUid())) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isCouponShowing()) {
                            couponPopup = new CouponCard((ActivityResponse.CouponBean) data);
                            couponPopup.addAction(Actions.sequence(Actions.fadeIn(0.5f), Actions.scaleTo(1.0f, 1.0f, 0.5f)));
                            addActor(couponPopup);
                            couponPopup.toFront();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Prize data must match the uid stored in the "user" preferences. openMode 0 shows an
        // in-stage popup when none is showing, 1 opens the URL in the platform web view, 2 opens
        // it in the external browser, and any other value is ignored.
        if (!isGuideShowing() && observable instanceof PrizeManager) {
            Preferences prefs = Gdx.app.getPreferences("user");
            if (null != data && data instanceof PrizeBean) {
                final PrizeBean bean = (PrizeBean) data;
                if (null != bean.getUid() && bean.getUid().equalsIgnoreCase(prefs.getString("uid", ""))) {
                    if (0 == bean.getOpenMode()) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (!isPrizeShowing()) {
                                    prizePopup = new PrizePopupActor(bean);
                                    addActor(prizePopup);
                                }
                            }
                        });
                    } else if (1 == bean.getOpenMode()) {
                        AppInfo.getPlatform().openWebUrl(Gdx.app, bean.getUrl());
                    } else if (2 == bean.getOpenMode()) {
                        AppInfo.getPlatform().openBrowser(Gdx.app, bean.getUrl());
                    }
                }
            }
        }

        // A login result re-initialises UserInfo, passes its ch and cls to the platform on
        // AppState's executor, and sets loginPending, which the delayed action in enableAllTouch
        // consumes.
        if (observable instanceof LoginManager && null != data && data instanceof UserResult.LoginResult) {
            UserInfo.init(((UserResult.LoginResult) data).getInfo());
            AppState.executor.execute(new Runnable() {
                @Override
                public void run() {
                    AppInfo.getPlatform().setChannelInfo(((UserResult.LoginResult) data).getCh(), ((UserResult.LoginResult) data).getCls());
                }
            });
            loginPending = true;
        }

        // Any MenuManager notification, whatever its data, reloads the menus for the stored uid.
        if (observable instanceof MenuManager) {
            Preferences prefs = Gdx.app.getPreferences("user");
            MenuManager.getInstance().loadMenus(new MenuManager.MenuCallback() {
                @Override
                public void onMenus(Array<MenuResponse.Menu> menus) {
                    refreshMenus(menus);
                }
            }, prefs.getString("uid"));
        }
    }

    /**
     * True only on iOS or Applet while ExamineState is on; it makes loadSubjects ignore saved
     * lists and loadPopupAds return without requests.
     */
    boolean isRestrictedPlatform() {
        return (Gdx.app.getType() == Application.ApplicationType.iOS || Gdx.app.getType() == Application.ApplicationType.Applet)
                && ExamineState.getInstance().isExamine();
    }

    /**
     * Popups count as showing while attached to a stage, as with the guide check.
     */
    boolean isPopupAdShowing() {
        return null != popupAd && null != popupAd.getStage();
    }

    boolean isCouponShowing() {
        return null != couponPopup && null != couponPopup.getStage();
    }

    boolean isPrizeShowing() {
        return null != prizePopup && null != prizePopup.getStage();
    }

    /**
     * Back closes a visible popup ad first. With no guide up, two presses within 2500 ms exit the
     * app, after setting AppState.nextPopupTime to now, and a single press shows a toast; the
     * press time is recorded on each such press. While a guide is up, back does nothing.
     */
    @Override
    public void handleBackPress() {
        if (isPopupAdShowing()) {
            popupAd.close();
        } else if (!isGuideShowing()) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastBackPressTime < 2500) {
                AppState.nextPopupTime = System.currentTimeMillis();
                Gdx.app.exit();
            } else {
                StageToast.show(this, "再按一次返回键退出");
            }
            lastBackPressTime = currentTimeMillis;
        }
    }

    /**
     * After the regular update, keeps the page indicator on the current page's subject index, only
     * when there are two or more pages.
     */
    @Override
    public void act() {
        super.act();
        try {
            if (null != currentPage && null != pageIndicator && null != subjects && 1 < subjects.size) {
                pageIndicator.setPage(subjects.indexOf(currentPage.sceneType, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the server-driven menu icons on the render thread. The old icons are removed and
     * disposed, then each menu with isShow 1 and an existing local icon file gets a
     * DisposableImage placed by positionType. A null or empty list leaves no icons.
     */
    void refreshMenus(final Array<MenuResponse.Menu> menus) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    for (DisposableImage image : menuIcons) {
                        image.remove();
                        image.dispose();
                    }
                } catch (Exception e) {
                }
                menuIcons.clear();

                if (null == menus || 0 == menus.size) {
                    return;
                }

                for (final MenuResponse.Menu item : menus) {
                    if (1 == item.getIsShow()) {
                        String filePath = item.getIconSavePath();
                        // Menus whose icon path is missing, empty or not a regular file are
                        // skipped rather than shown blank.
                        if (null == filePath || filePath.length() == 0 || !new File(filePath).exists() || !new File(filePath).isFile()) {
                            continue;
                        }

                        try {
                            Texture texture = new Texture(Gdx.files.absolute(filePath));
                            DisposableImage image = new DisposableImage(texture);
                            // positionType 1 and 2 pin to the left or right inset with positionX
                            // as the gap; 3 and 4 do the same but centre vertically; 5 and 6
                            // centre horizontally with positionY from the top or the bottom; any
                            // other value uses raw coordinates. Type 5 with insets 0 and 1280, a
                            // 200×100 icon, stage height 720 and positionY 20 lands at (540, 600).
                            if (1 == item.getPositionType()) {
                                image.setPosition(getLeftInset() + item.getPositionX(), item.getPositionY());
                            } else if (2 == item.getPositionType()) {
                                image.setPosition(getRightInset() - image.getWidth() - item.getPositionX(), item.getPositionY());
                            } else if (3 == item.getPositionType()) {
                                image.setPosition(getLeftInset() + item.getPositionX(), (getHeight() - image.getHeight()) / 2);
                            } else if (4 == item.getPositionType()) {
                                image.setPosition(getRightInset() - image.getWidth() - item.getPositionX(), (getHeight() - image.getHeight()) / 2);
                            } else if (5 == item.getPositionType()) {
                                image.setPosition(getLeftInset() + (getRightInset() - getLeftInset() - image.getWidth()) / 2, getHeight() - image.getHeight() - item.getPositionY());
                            } else if (6 == item.getPositionType()) {
                                image.setPosition(getLeftInset() + (getRightInset() - getLeftInset() - image.getWidth()) / 2, item.getPositionY());
                            } else {
                                image.setPosition(item.getPositionX(), item.getPositionY());
                            }
                            addActor(image);
                            // Kept in menuIcons so the next refresh and dispose can remove and
                            // release it.
                            menuIcons.add(image);

                            image.addListener(new ClickListener() {
                                @Override
                                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                    event.getListenerActor().getColor().r = 0.8f;
                                    return true;
                                }

                                @Override
                                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                                    event.getListenerActor().getColor().r = 1f;
                                    // Menus flagged for parent check open clickUrl through the
                                    // password gate; either way the stage pauses once the URL has
                                    // been handed to the platform.
                                    if (item.isParentCheck()) {
                                        runAfterParentCheck(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppInfo.getPlatform().openWebUrl(Gdx.app, item.getClickUrl());
                                                HomeScreen.this.setPaused(true);
                                            }
                                        });
                                    } else {
                                        AppInfo.getPlatform().openWebUrl(Gdx.app, item.getClickUrl());
                                        HomeScreen.this.setPaused(true);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Once the house, guidepost and slide guides are all completed, clears
     * PrizeManager.lastCheckTime and repeats the popup request flow; before that it does nothing.
     */
    @Override
    public void run() {
        Preferences prefs = Prefs.getPreferences();
        if (prefs.getBoolean(Prefs.KEY_HOUSE, false) && prefs.getBoolean(Prefs.KEY_GUIDEPOST, false)
                && prefs.getBoolean(Prefs.KEY_MAIN_SLIDE, false)) {
            PrizeManager.lastCheckTime = 0L;
            loadPopupAds();
        }
    }

    /**
     * Time of the last back press outside guides, used for the 2500 ms double-press exit.
     */
    private long lastBackPressTime;
    /**
     * Server menu icons now on stage; refreshMenus clears and refills it, and dispose empties it.
     */
    final Array<DisposableImage> menuIcons = new Array<>();
    /**
     * The page the pager last settled on; set by buildPages and afterwards only by act's snap.
     */
    HouseScene currentPage;
    PopupAdActor popupAd;
    CouponCard couponPopup;
    PrizePopupActor prizePopup;
    Texture backgroundTexture;
    Texture greenTexture;

    DisposableImage syncIcon;

    /**
     * Starts as every SceneType and is replaced by loadSubjects; its order is the page order and
     * the indicator index.
     */
    final Array<SceneType> subjects = new Array<>(SceneType.values());
    /**
     * Starts true, so no snap runs before the first release; the pager listener, act and the
     * guidepost callback toggle it.
     */
    public boolean userTouching = true;

    AvatarButton moreButton;
    PageIndicator pageIndicator;
    AnimGroup planActor;
    /**
     * Plane step per frame: 1 moves it left, -1 moves it right.
     */
    float cloudDirection = 1.0f;

    Table pageTable;
    ScrollPane pageScroll;

    GuideGroup guideOverlay;
    /**
     * Set by a login notification and cleared when enableAllTouch's delayed action switches
     * stages.
     */
    boolean loginPending;
    /**
     * Limits the first page's entrance to a single play per instance.
     */
    boolean pageEntered = false;

    HorizontalGroup iconGroup;
    /**
     * Reused for each touch conversion, so no vector is allocated per event.
     */
    Vector2 touchStagePos = new Vector2();
    private ParticlePool starPool;

    /**
     * Creates the star pool on first use, then takes a particle, starts it emitting at the point
     * and puts it above all other actors; errors are printed and the touch carries on.
     */
    private void spawnStar(float x, float y) {
        try {
            if (null == starPool) {
                starPool = new ParticlePool(16, 40, "main/imgs/star.plist", (Texture) AssetLoader.getInstance().load("main/imgs/star.png"));
            }
            Particle particle = starPool.obtain();
            particle.setEmitting(true);
            particle.setPosition(x, y);
            addActor(particle);
            particle.toFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a page type to the SoundManager background subject: VIDEO uses CH, PY uses PINYIN,
     * STORY uses STORY, SONG uses EGEN, EN, MA, RZ and LO their same-named subject, and any other
     * type RZ; null leaves the sound unchanged.
     */
    static void updateBackgroundSound(SceneType type) {
        if (null != type) {
            SoundManager.getInstance().setBackground(
                    type == SceneType.EN ? ClassManager.Subject.EN :
                            (type == SceneType.MA ? ClassManager.Subject.MA :
                                    (type == SceneType.RZ ? ClassManager.Subject.RZ :
                                            (type == SceneType.LO ? ClassManager.Subject.LO :
                                                    (type == SceneType.VIDEO ? ClassManager.Subject.CH :
                                                            (type == SceneType.PY ? ClassManager.Subject.PINYIN :
                                                                    (type == SceneType.STORY ? ClassManager.Subject.STORY :
                                                                            (type == SceneType.SONG ? ClassManager.Subject.EGEN :
                                                                                    ClassManager.Subject.RZ))))))));
        }
    }


}
