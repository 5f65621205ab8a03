/*
 * Builds one page of the logic course. The page number comes from the last three characters of the
 * page's name, and it picks the background, the title and side images, the card animations and the
 * voice files. The static backgrounds list and animInfos map are shared by every page and filled
 * once in the static block. onInit and onLayout build the scenery and up to three cards; onEnter
 * drops the title banner in and plays its voice, and onResume slides the side image in. activate
 * and deactivate preload and then unload the same voice files, and onResume reads the banner's
 * width, so it expects onEnter to have run first.
 */
package com.elrotro.mgarden.level.logic;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.course.CoursePage;
import com.elrotro.mgarden.course.LessonCard;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;

import java.util.HashMap;

import net.mwplay.nativefont.NativeFont;

public class LogicLevelScreen extends CoursePage {

    /**
     * Indexed by page number modulo its size, so successive pages cycle through these four images.
     */
    public static Array<String> backgrounds = new Array<String>(4);
    /**
     * Keyed by page number followed by card slot 1 to 3: "11" is page 1 slot 1 and "101" is page
     * 10 slot 1. Because the slot is always one digit, keys never clash. Filled once in the static
     * block and read in onLayout.
     */
    static HashMap<String, AnimInfo> animInfos;

    /**
     * Passes everything through to CoursePage; the name must end in a three-digit page number,
     * since every later step parses it.
     */
    public LogicLevelScreen(BaseStage parent, String name, ClassManager.Subject subject, NativeFont nativeFont) {
        super(parent, name, subject, nativeFont);
    }

    static {
        backgrounds.add("classes/logic/imgs/bg/bg_01.png");
        backgrounds.add("classes/logic/imgs/bg/bg_02.png");
        backgrounds.add("classes/logic/imgs/bg/bg_03.png");
        backgrounds.add("classes/logic/imgs/bg/bg_04.png");
        animInfos = new HashMap<String, AnimInfo>();
        // Entries that reuse a shared animation file name a per-card region such as ic_01_1, while
        // entries with a file of their own use the region default. The extra field is empty in
        // every entry.
        animInfos.put("11", new AnimInfo("classes/logic/anims/gaoai_jqr.json", "ic_01_1", ""));
        animInfos.put("12", new AnimInfo("classes/logic/anims/tux_jqr.json", "ic_01_2", ""));
        animInfos.put("13", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_01_3", ""));
        animInfos.put("21", new AnimInfo("classes/logic/anims/jinjie_xl.json", "ic_02_1", ""));
        animInfos.put("22", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_02_2", ""));
        animInfos.put("23", new AnimInfo("classes/logic/anims/tux_jqr.json", "ic_02_3", ""));
        animInfos.put("31", new AnimInfo("classes/logic/anims/gaoai_jqr.json", "ic_03_1", ""));
        animInfos.put("32", new AnimInfo("classes/logic/anims/tux_jqr.json", "ic_03_2", ""));
        animInfos.put("33", new AnimInfo("classes/logic/anims/jinjie_xl.json", "ic_03_3", ""));
        animInfos.put("41", new AnimInfo("classes/logic/anims/gaoai_jqr.json", "ic_04_1", ""));
        animInfos.put("42", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_04_2", ""));
        animInfos.put("43", new AnimInfo("classes/logic/anims/tux_jqr.json", "ic_04_3", ""));
        animInfos.put("51", new AnimInfo("classes/logic/anims/jinjie_xl.json", "ic_05_1", ""));
        animInfos.put("52", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_05_2", ""));
        animInfos.put("53", new AnimInfo("classes/logic/anims/tux_jqr.json", "ic_05_3", ""));
        animInfos.put("61", new AnimInfo("classes/logic/anims/gaoai_jqr.json", "ic_06_1", ""));
        animInfos.put("62", new AnimInfo("classes/logic/anims/xuanz_mm.json", "ic_06_2", ""));
        animInfos.put("63", new AnimInfo("classes/logic/anims/jinjie_xl.json", "ic_06_3", ""));
        animInfos.put("71", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_07_1", ""));
        animInfos.put("72", new AnimInfo("classes/logic/anims/tux_jqr.json", "ic_07_2", ""));
        animInfos.put("73", new AnimInfo("classes/logic/anims/gaoai_jqr.json", "ic_07_3", ""));
        animInfos.put("81", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_08_1", ""));
        animInfos.put("82", new AnimInfo("classes/logic/anims/gaoai_jqr.json", "ic_08_2", ""));
        animInfos.put("83", new AnimInfo("classes/logic/anims/tux_jqr.json", "ic_08_3", ""));
        animInfos.put("91", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_09_1", ""));
        animInfos.put("92", new AnimInfo("classes/logic/anims/tux_jqr.json", "ic_09_2", ""));
        animInfos.put("93", new AnimInfo("classes/logic/anims/zuzh_xns.json", "ic_09_3", ""));
        // From page 10 on the key grows to three characters, matching the index + "" + i lookup in
        // onLayout.
        animInfos.put("101", new AnimInfo("classes/logic/anims/tux_jqr.json", "ic_10_1", ""));
        animInfos.put("102", new AnimInfo("classes/logic/anims/ic_10_2.json", "default", ""));
        animInfos.put("103", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_10_3", ""));
        animInfos.put("111", new AnimInfo("classes/logic/anims/tux_jqr.json", "ic_11_1", ""));
        animInfos.put("112", new AnimInfo("classes/logic/anims/xuanz_mm.json", "ic_11_2", ""));
        animInfos.put("113", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_11_3", ""));
        animInfos.put("121", new AnimInfo("classes/logic/anims/ic_12_1.json", "default", ""));
        animInfos.put("122", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_12_2", ""));
        animInfos.put("123", new AnimInfo("classes/logic/anims/gaoai_jqr.json", "ic_12_3", ""));
        animInfos.put("131", new AnimInfo("classes/logic/anims/ic_13_1.json", "default", ""));
        animInfos.put("132", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_13_2", ""));
        animInfos.put("133", new AnimInfo("classes/logic/anims/ic_13_3.json", "default", ""));
        animInfos.put("141", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_14_1", ""));
        animInfos.put("142", new AnimInfo("classes/logic/anims/baoshi.json", "ic_14_2", ""));
        animInfos.put("143", new AnimInfo("classes/logic/anims/xuanz_mm.json", "ic_14_3", ""));
        animInfos.put("151", new AnimInfo("classes/logic/anims/tup.json", "ic_15_1", ""));
        animInfos.put("152", new AnimInfo("classes/logic/anims/ic_15_2.json", "default", ""));
        animInfos.put("153", new AnimInfo("classes/logic/anims/xuanz_mm.json", "ic_15_3", ""));
        animInfos.put("161", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_16_1", ""));
        animInfos.put("162", new AnimInfo("classes/logic/anims/zuzh_xns.json", "ic_16_2", ""));
        animInfos.put("163", new AnimInfo("classes/logic/anims/pinyp.json", "ic_16_3", ""));
        animInfos.put("171", new AnimInfo("classes/logic/anims/mi_gong.json", "ic_17_1", ""));
        animInfos.put("172", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_17_2", ""));
        animInfos.put("173", new AnimInfo("classes/logic/anims/xuanz_mm.json", "ic_17_3", ""));
        animInfos.put("181", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_18_1", ""));
        animInfos.put("182", new AnimInfo("classes/logic/anims/zuzh_xns.json", "ic_18_2", ""));
        animInfos.put("183", new AnimInfo("classes/logic/anims/ic_18_3.json", "default", ""));
        animInfos.put("191", new AnimInfo("classes/logic/anims/shiz.json", "ic_19_1", ""));
        animInfos.put("192", new AnimInfo("classes/logic/anims/shiz.json", "ic_19_2", ""));
        animInfos.put("193", new AnimInfo("classes/logic/anims/mi_gong.json", "ic_19_3", ""));
        animInfos.put("201", new AnimInfo("classes/logic/anims/ic_20_1.json", "default", ""));
        animInfos.put("202", new AnimInfo("classes/logic/anims/ic_20_2.json", "default", ""));
        animInfos.put("203", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_20_3", ""));
        animInfos.put("211", new AnimInfo("classes/logic/anims/xuanz_mm.json", "ic_21_1", ""));
        animInfos.put("212", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_21_2", ""));
        animInfos.put("213", new AnimInfo("classes/logic/anims/ic_21_3.json", "default", ""));
        animInfos.put("221", new AnimInfo("classes/logic/anims/pinyp.json", "ic_22_1", ""));
        animInfos.put("222", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_22_2", ""));
        animInfos.put("223", new AnimInfo("classes/logic/anims/baoshi.json", "ic_22_3", ""));
        animInfos.put("231", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_23_1", ""));
        animInfos.put("232", new AnimInfo("classes/logic/anims/ic_23_2.json", "default", ""));
        animInfos.put("233", new AnimInfo("classes/logic/anims/ic_23_3.json", "default", ""));
        animInfos.put("241", new AnimInfo("classes/logic/anims/tup.json", "ic_24_1", ""));
        animInfos.put("242", new AnimInfo("classes/logic/anims/ic_24_2.json", "default", ""));
        animInfos.put("243", new AnimInfo("classes/logic/anims/xuanz_mm.json", "ic_24_3", ""));
        animInfos.put("251", new AnimInfo("classes/logic/anims/pinyp.json", "ic_25_1", ""));
        animInfos.put("252", new AnimInfo("classes/logic/anims/tup.json", "ic_25_2", ""));
        animInfos.put("253", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_25_3", ""));
        animInfos.put("261", new AnimInfo("classes/logic/anims/ic_26_1.json", "default", ""));
        animInfos.put("262", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_26_2", ""));
        animInfos.put("263", new AnimInfo("classes/logic/anims/ic_26_3.json", "default", ""));
        animInfos.put("271", new AnimInfo("classes/logic/anims/xuanz_mm.json", "ic_27_1", ""));
        animInfos.put("272", new AnimInfo("classes/logic/anims/zuzh_xns.json", "ic_27_2", ""));
        animInfos.put("273", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_27_3", ""));
        animInfos.put("281", new AnimInfo("classes/logic/anims/ic_28_1.json", "default", ""));
        animInfos.put("282", new AnimInfo("classes/logic/anims/gaoai_jqr.json", "ic_28_2", ""));
        animInfos.put("283", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_28_3", ""));
        animInfos.put("291", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_29_1", ""));
        animInfos.put("292", new AnimInfo("classes/logic/anims/ic_29_2.json", "default", ""));
        animInfos.put("293", new AnimInfo("classes/logic/anims/tup.json", "ic_29_3", ""));
        animInfos.put("301", new AnimInfo("classes/logic/anims/ic_30_1.json", "default", ""));
        animInfos.put("302", new AnimInfo("classes/logic/anims/ic_30_2.json", "default", ""));
        animInfos.put("303", new AnimInfo("classes/logic/anims/ic30_3zuqiu.json", "default", ""));
        animInfos.put("311", new AnimInfo("classes/logic/anims/ic31_1jimu.json", "default", ""));
        animInfos.put("312", new AnimInfo("classes/logic/anims/zuzh_xns.json", "ic_31_2", ""));
        animInfos.put("313", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_31_3", ""));
        animInfos.put("321", new AnimInfo("classes/logic/anims/zuzh_xns.json", "ic_32_1", ""));
        animInfos.put("322", new AnimInfo("classes/logic/anims/pinyp.json", "ic_32_2", ""));
        animInfos.put("323", new AnimInfo("classes/logic/anims/ic32_3shaiche.json", "default", ""));
        animInfos.put("331", new AnimInfo("classes/logic/anims/ic33_1shuzisuo.json", "default", ""));
        animInfos.put("332", new AnimInfo("classes/logic/anims/ic33_2chaihongta.json", "default", ""));
        animInfos.put("333", new AnimInfo("classes/logic/anims/ic33_3mofang.json", "default", ""));
        animInfos.put("341", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_34_1", ""));
        animInfos.put("342", new AnimInfo("classes/logic/anims/zuzh_xns.json", "ic_34_2", ""));
        animInfos.put("343", new AnimInfo("classes/logic/anims/mi_gong.json", "ic_34_3", ""));
        animInfos.put("351", new AnimInfo("classes/logic/anims/mi_gong.json", "ic_35_1", ""));
        animInfos.put("352", new AnimInfo("classes/logic/anims/ic_35_2.json", "default", ""));
        animInfos.put("353", new AnimInfo("classes/logic/anims/ic35_3duobi.json", "default", ""));
        // Page 36 is the last page with entries; any page number not listed finds no keys and gets
        // no cards.
        animInfos.put("361", new AnimInfo("classes/logic/anims/ic36_dianliang.json", "default", ""));
        animInfos.put("362", new AnimInfo("classes/logic/anims/lj_fangdj.json", "ic_36_2", ""));
        animInfos.put("363", new AnimInfo("classes/logic/anims/mi_gong.json", "ic_36_3", ""));
    }

    @Override
    protected void onInit() {
        // The last three characters of the name give the page number: a name ending 012 gives 12,
        // and 12 % 4 = 0 selects bg_01.png.
        int index = Integer.parseInt(getName().substring(getName().length() - 3));
        String path = backgrounds.get(index % (backgrounds.size));
        // The background goes in first so that the road band and everything added later draw over
        // it.
        addActor(new DisposableImage(path));
        DisposableImage band = new DisposableImage("classes/logic/imgs/bg/bg_road.png");
        // The road band sits at y 160, below the cards that onLayout places at y 206.
        band.setPosition(0, 160);
        addActor(band);
    }

    @Override
    protected void onLayout() {
        String name = getName();
        int index = Integer.parseInt(name.substring(name.length() - 3));
        for (int i = 1; i <= 3; i++) {
            // Slots missing from the map are skipped, so a page can end up with fewer than three
            // cards.
            if (animInfos.containsKey(index + "" + i)) {
                AnimInfo animInfo = animInfos.get(index + "" + i);
                LessonCard lessonCard = new LessonCard(animInfo.animPath, getName());
                // Stores the AnimInfo on the card as its user object; the card itself is built
                // only from the animation path and page name.
                lessonCard.setUserObject(animInfo);
                lessonCard.setName("ch" + i);
                // Cards step 446 - 95 = 351 apart from x 264, so slot 1 sits at 264, slot 2 at 615
                // and slot 3 at 966, all at y 206.
                lessonCard.setPosition(264 + (i - 1) * (446 - 95), 206);
                cards.add(lessonCard);
                addActor(lessonCard);
            }
        }
        // The shared gesture listener must exist before the loop below attaches it to each card.
        ensureGestureListener();
        for (LessonCard card : cards) {
            // Each card takes the page's current download state.
            card.setDownloadState(status);
            card.addListener(gestureListener);
        }

    }

    @Override
    protected void onEnter() {
        // The banner is built once per page and reused on later entries.
        if (bannerActor == null) {
            String name = getName();
            int index = Integer.parseInt(name.substring(name.length() - 3));
            TextureAtlas ta = AssetLoader.getInstance().load("classes/logic/imgs/lo_title.atlas");
            // The region is looked up by name plus index, so page 12 uses lo_title with index 12.
            bannerActor = new DisposableImage(ta.findRegion("lo_title", index));
            addActor(bannerActor);
        }
        bannerActor.setVisible(true);
        // Resetting visibility, alpha and actions before each run makes a repeat entry restart the
        // drop from scratch instead of stacking on an unfinished one.
        bannerActor.getColor().a = 1;
        bannerActor.clearActions();
        // Starts one banner height above the top edge. After 0.7 s it plays the drop sound, slides
        // down over 0.4 s to sit flush with the top, and only then plays the title voice.
        bannerActor.setPosition((getWidth() - bannerActor.getWidth()) / 2, getHeight() + bannerActor.getHeight());
        bannerActor.addAction(
                Actions.sequence(
                        Actions.delay(0.7f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                Sound sound = AssetLoader.getInstance().load("classes/common/sound/sfx_paizidiaoxialai.mp3");
                                // A null result from the loader is skipped rather than played.
                                if (sound != null)
                                    sound.play();
                            }
                        })),
                        Actions.moveTo(bannerActor.getX(), getHeight() - bannerActor.getHeight(), 0.4f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the last two characters of the name, so page 5 (ending 005)
                                // loads svo_title_05.mp3; activate preloads the same path. The
                                // sound is kept in voiceSound.
                                voiceSound = AssetLoader.getInstance().load("music/lo/svo_title_" + getName().substring(getName().length() - 2) + ".mp3");
                                if (voiceSound != null) {
                                    voiceSound.play();
                                }
                            }
                        })
                )
        );
    }

    @Override
    protected void onResume() {
        // Built once from the lo_content region numbered with the page number.
        if (sideActor == null) {
            String name = getName();
            int index = Integer.parseInt(name.substring(name.length() - 3));
            TextureAtlas ta = AssetLoader.getInstance().load("classes/logic/imgs/lo_content.atlas");
            sideActor = new DisposableImage(ta.findRegion("lo_content", index));
            addActor(sideActor);
        }
        // Stays hidden until the delayed run shows it, so it is not seen at its parked spot.
        sideActor.setVisible(false);
        sideActor.getColor().a = 1;
        sideActor.clearActions();
        // Parks the side image off the left edge, at minus twice the banner's width and y 472.
        // After 1 s it becomes visible and slides to x 0 over 0.4 s.
        sideActor.setPosition(-bannerActor.getWidth() * 2, 472);
        sideActor.addAction(
                Actions.sequence(
                        Actions.delay(1, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                sideActor.setVisible(true);
                            }
                        })),
                        Actions.moveTo(0, sideActor.getY(), 0.4f)
                )
        );
    }

    @Override
    public void activate() {
        // Queues the same title voice that onEnter plays, before the parent activation runs.
        AssetLoader.getInstance().preload("music/lo/svo_title_" + getName().substring(getName().length() - 2) + ".mp3");
        int index = Integer.parseInt(getName().substring(getName().length() - 3));
        for (int i = 1; i <= 3; i++) {
            // Page numbers below 10 get a leading zero: page 3 slot 2 gives svo_ch_0302.mp3, and
            // page 12 slot 1 gives svo_ch_1201.mp3. All three slots are preloaded whether or not
            // the map has a card for them.
            if (index < 10)
                AssetLoader.getInstance().preload("music/lo/svo_ch_0" + index + "0" + i + ".mp3");
            else
                AssetLoader.getInstance().preload("music/lo/svo_ch_" + index + "0" + i + ".mp3");
        }
        // The parent activation runs last, after every voice file is queued.
        super.activate();
    }

    @Override
    public void deactivate() {
        // The parent's deactivate runs first; the alpha reset and unloads follow it.
        super.deactivate();
        // After 0.2 s every card's alpha is put back to 1, undoing any fade left on the cards.
        this.addAction(
                Actions.delay(0.2f, Actions.run(
                        new Runnable() {
                            @Override
                            public void run() {
                                for (LessonCard card : cards) {
                                    card.getColor().a = 1;
                                }
                            }
                        }
                ))
        );
        // Unloads exactly the paths activate preloaded. Changing one path pattern without the
        // other would leave a file loaded or unload one that was never queued.
        AssetLoader.getInstance().unload("music/lo/svo_title_" + getName().substring(getName().length() - 2) + ".mp3");
        int index = Integer.parseInt(getName().substring(getName().length() - 3));
        for (int i = 1; i <= 3; i++) {
            if (index < 10)
                AssetLoader.getInstance().unload("music/lo/svo_ch_0" + index + "0" + i + ".mp3");
            else
                AssetLoader.getInstance().unload("music/lo/svo_ch_" + index + "0" + i + ".mp3");
        }
    }

    /**
     * Holds one card's animation file, its region name ("default" for files used by a single
     * card), and an extra string that is empty in every entry.
     */
    public static class AnimInfo {
        public String animPath;
        public String regionName;
        public String extra;

        public AnimInfo(String animPath, String regionName, String extra) {
            this.animPath = animPath;
            this.regionName = regionName;
            this.extra = extra;
        }
    }
}
