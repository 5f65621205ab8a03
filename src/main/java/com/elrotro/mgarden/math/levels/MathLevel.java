/*
 * Builds one math course level page: a layered backdrop, a row of chapter cards, a title banner
 * that drops in and a side panel that slides in, plus the voice clips those screens play. Most
 * lifecycle methods recompute the level number from the last three characters of the page name.
 * They use it to pick backgrounds, atlas regions, the card layout and audio file names. Static
 * tables map level-and-chapter keys to animation files and hold card positions for rows of five,
 * four or three. Cards made in onLayout go into the inherited card list, and activate preloads the
 * same clip paths that deactivate unloads.
 */
package com.elrotro.mgarden.math.levels;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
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

/**
 * A level page whose card row size depends on the level number: levels 1 to 3 get five slots,
 * levels 4 and 5 get four, and all later levels get three.
 */
public class MathLevel extends CoursePage {
    public MathLevel(BaseStage stage, String name, ClassManager.Subject musicType, NativeFont font) {
        // The name must be at least three characters long and end in three characters that
        // Integer.parseInt accepts. Otherwise every lifecycle method that parses it throws.
        super(stage, name, musicType, font);
    }

    /**
     * Describes the animation for one chapter card: the JSON file to load and the animation name
     * inside it. extra is empty in every entry of the table below.
     */
    public static class AnimConfig {
        public String animPath, animName,extra;

        public AnimConfig(String animPath, String animName,String extra) {
            this.animPath = animPath;
            this.animName = animName;
            this.extra = extra;
        }
    }
    /**
     * Far background images, picked in onInit by the level number modulo the array size. The four
     * entries pair by index with qianjingImages.
     */
    public static Array<String> yuanjingImages = new Array<String>(4);
    /**
     * Foreground images, added over everything else at the end of onLayout. They use the same
     * modulo index as the far background, so both come from the same numbered pair.
     */
    public static Array<String> qianjingImages;
    /**
     * Card slots measured from the top of the page: x is used as is, and y is subtracted from the
     * page height in onLayout. The five-card row alternates between heights 568 and 482.
     */
    static Array<Vector2> fivePositions;
    /**
     * Slots for levels 4 and 5, alternating heights like the five-card row.
     */
    static Array<Vector2> fourPositions;
    /**
     * Slots for level 6 and above, all on one height.
     */
    static Array<Vector2> threePositions;
    // keyed by level number followed by chapter number
    static HashMap<String, AnimConfig> animConfigs;
    static {
        yuanjingImages.add("classes/math/imgs/rgb4444_ma_bg_yuanjing01.png");
        yuanjingImages.add("classes/math/imgs/rgb4444_ma_bg_yuanjing02.png");
        yuanjingImages.add("classes/math/imgs/rgb4444_ma_bg_yuanjing03.png");
        yuanjingImages.add("classes/math/imgs/rgb4444_ma_bg_yuanjing04.png");
        qianjingImages = new Array<String>(4);
        qianjingImages.add("classes/math/imgs/rgb4444_ma_bg_qianjing01.png");
        qianjingImages.add("classes/math/imgs/rgb4444_ma_bg_qianjing02.png");
        qianjingImages.add("classes/math/imgs/rgb4444_ma_bg_qianjing03.png");
        qianjingImages.add("classes/math/imgs/rgb4444_ma_bg_qianjing04.png");
        fivePositions = new Array<Vector2>(5);
        fourPositions = new Array<Vector2>(4);
        threePositions = new Array<Vector2>(3);
        fivePositions.add(new Vector2(193f, 568));
        fivePositions.add(new Vector2(409f, 482));
        fivePositions.add(new Vector2(625, 568));
        fivePositions.add(new Vector2(840, 482));
        fivePositions.add(new Vector2(1055, 568));
        fourPositions.add(new Vector2(271, 568));
        fourPositions.add(new Vector2(507, 482));
        fourPositions.add(new Vector2(743, 568));
        fourPositions.add(new Vector2(978, 482));
        threePositions.add(new Vector2(288, 568));
        threePositions.add(new Vector2(610, 568));
        threePositions.add(new Vector2(928, 568));
        // Lookups build keys by string concatenation, so level 12 chapter 3 becomes "123".
        // Chapters only run 1 to 5, so keys for levels below 10 have two characters and the rest
        // three, and no two levels collide. The table holds 116 entries, the map's initial
        // capacity.
        animConfigs = new HashMap<String, AnimConfig>(116);
        // Levels 1 to 3 define five chapters, levels 4 and 5 four, and levels 6 to 36 three each,
        // matching the slot counts onLayout walks. Several chapters share one JSON file and differ
        // only by animName, for example L1ch2ch5.json with "ch2" for key 12 and "ch5" for key 15.
        animConfigs.put("11", new AnimConfig("classes/math/anims/L1L2L3L4L5L6ch1.json","L1",""));
        animConfigs.put("12", new AnimConfig("classes/math/anims/L1ch2ch5.json","ch2",""));
        animConfigs.put("13", new AnimConfig("classes/math/anims/L1L3ch3.json","default",""));
        animConfigs.put("14", new AnimConfig("classes/math/anims/L1ch4L5ch2.json","L1ch4",""));
        animConfigs.put("15", new AnimConfig("classes/math/anims/L1ch2ch5.json","ch5",""));

        animConfigs.put("21", new AnimConfig("classes/math/anims/L1L2L3L4L5L6ch1.json","L2",""));
        animConfigs.put("22", new AnimConfig("classes/math/anims/L2ch2.json","default",""));
        animConfigs.put("23", new AnimConfig("classes/math/anims/L2L4ch3.json","default",""));
        animConfigs.put("24", new AnimConfig("classes/math/anims/L2L4ch4.json","L2_ch4",""));
        animConfigs.put("25", new AnimConfig("classes/math/anims/L2ch5L3ch5L5ch4.json","L2ch5",""));

        animConfigs.put("31", new AnimConfig("classes/math/anims/L1L2L3L4L5L6ch1.json","L3",""));
        animConfigs.put("32", new AnimConfig("classes/math/anims/L3ch2ch4.json","ch2",""));
        animConfigs.put("33", new AnimConfig("classes/math/anims/L1L3ch3.json","default",""));
        animConfigs.put("34", new AnimConfig("classes/math/anims/L3ch2ch4.json","ch4",""));
        animConfigs.put("35", new AnimConfig("classes/math/anims/L2ch5L3ch5L5ch4.json","L3ch5L5ch4",""));

        animConfigs.put("41", new AnimConfig("classes/math/anims/L1L2L3L4L5L6ch1.json","L4",""));
        animConfigs.put("42", new AnimConfig("classes/math/anims/L4ch2.json","default",""));
        animConfigs.put("43", new AnimConfig("classes/math/anims/L2L4ch3.json","default",""));
        animConfigs.put("44", new AnimConfig("classes/math/anims/L2L4ch4.json","L4_ch4",""));

        animConfigs.put("51", new AnimConfig("classes/math/anims/L1L2L3L4L5L6ch1.json","L5",""));
        animConfigs.put("52", new AnimConfig("classes/math/anims/L1ch4L5ch2.json","L5ch2",""));
        animConfigs.put("53", new AnimConfig("classes/math/anims/L5ch3.json","default",""));
        animConfigs.put("54", new AnimConfig("classes/math/anims/L2ch5L3ch5L5ch4.json","L3ch5L5ch4",""));

        animConfigs.put("61", new AnimConfig("classes/math/anims/L1L2L3L4L5L6ch1.json","L6",""));
        animConfigs.put("62", new AnimConfig("classes/math/anims/L6ch2ch3L26ch3.json","L6ch2",""));
        animConfigs.put("63", new AnimConfig("classes/math/anims/L6ch2ch3L26ch3.json","L6ch3",""));


        animConfigs.put("71", new AnimConfig("classes/math/anims/L7ch1L15L18L19ch3L11L13L22ch2.json","L7ch1",""));
        animConfigs.put("72", new AnimConfig("classes/math/anims/L7L20ch2L9L13L15L17L19L36ch1L30ch3.json","L7ch2",""));
        animConfigs.put("73", new AnimConfig("classes/math/anims/L7L9L20L22ch3.json","L7ch3",""));


        animConfigs.put("81", new AnimConfig("classes/math/anims/L8ch1ch2.json","ch1",""));
        animConfigs.put("82", new AnimConfig("classes/math/anims/L8ch1ch2.json","ch2",""));
        animConfigs.put("83", new AnimConfig("classes/math/anims/L8ch3L32ch2.json","L8ch3",""));

        animConfigs.put("91", new AnimConfig("classes/math/anims/L7L20ch2L9L13L15L17L19L36ch1L30ch3.json","L9ch1",""));
        animConfigs.put("92", new AnimConfig("classes/math/anims/L9ch2L13L14L17ch3.json","L9ch2",""));
        animConfigs.put("93", new AnimConfig("classes/math/anims/L7L9L20L22ch3.json","L9ch3",""));

        animConfigs.put("101", new AnimConfig("classes/math/anims/L10ch1ch3.json","L10ch1",""));
        animConfigs.put("102", new AnimConfig("classes/math/anims/L10ch2L12ch3.json","L10ch2",""));
        animConfigs.put("103", new AnimConfig("classes/math/anims/L10ch1ch3.json","L10ch3",""));


        animConfigs.put("111", new AnimConfig("classes/math/anims/L11L30Lch1L19L26ch2.json","L11ch1",""));
        animConfigs.put("112", new AnimConfig("classes/math/anims/L7ch1L15L18L19ch3L11L13L22ch2.json","L11ch2",""));
        animConfigs.put("113", new AnimConfig("classes/math/anims/L11ch3L33ch1.json","L11ch3",""));

        animConfigs.put("121", new AnimConfig("classes/math/anims/L12ch1ch2.json","ch1",""));
        animConfigs.put("122", new AnimConfig("classes/math/anims/L12ch1ch2.json","ch2",""));
        animConfigs.put("123", new AnimConfig("classes/math/anims/L10ch2L12ch3.json","L12ch3",""));

        animConfigs.put("131", new AnimConfig("classes/math/anims/L7L20ch2L9L13L15L17L19L36ch1L30ch3.json","L13ch1",""));
        animConfigs.put("132", new AnimConfig("classes/math/anims/L7ch1L15L18L19ch3L11L13L22ch2.json","L13ch2",""));
        animConfigs.put("133", new AnimConfig("classes/math/anims/L9ch2L13L14L17ch3.json","L13ch3",""));

        animConfigs.put("141", new AnimConfig("classes/math/anims/L14ch1ch2.json","ch1",""));
        animConfigs.put("142", new AnimConfig("classes/math/anims/L14ch1ch2.json","ch2",""));
        animConfigs.put("143", new AnimConfig("classes/math/anims/L9ch2L13L14L17ch3.json","L14ch3",""));


        animConfigs.put("151", new AnimConfig("classes/math/anims/L7L20ch2L9L13L15L17L19L36ch1L30ch3.json","L15ch1",""));
        animConfigs.put("152", new AnimConfig("classes/math/anims/L15ch2.json","default",""));
        animConfigs.put("153", new AnimConfig("classes/math/anims/L7ch1L15L18L19ch3L11L13L22ch2.json","L15ch3",""));

        animConfigs.put("161", new AnimConfig("classes/math/anims/L16L26ch1.json","L16ch1",""));
        animConfigs.put("162", new AnimConfig("classes/math/anims/L16ch2ch3.json","L16ch2",""));
        animConfigs.put("163", new AnimConfig("classes/math/anims/L16ch2ch3.json","L16ch3",""));

        animConfigs.put("171", new AnimConfig("classes/math/anims/L7L20ch2L9L13L15L17L19L36ch1L30ch3.json","L17ch1",""));
        animConfigs.put("172", new AnimConfig("classes/math/anims/L17ch2.json","default",""));
        animConfigs.put("173", new AnimConfig("classes/math/anims/L9ch2L13L14L17ch3.json","L17ch3",""));

        animConfigs.put("181", new AnimConfig("classes/math/anims/L18ch1.json","default",""));
        animConfigs.put("182", new AnimConfig("classes/math/anims/L18ch2.json","default",""));
        animConfigs.put("183", new AnimConfig("classes/math/anims/L7ch1L15L18L19ch3L11L13L22ch2.json","L18ch3",""));

        animConfigs.put("191", new AnimConfig("classes/math/anims/L7L20ch2L9L13L15L17L19L36ch1L30ch3.json","L19ch1",""));
        animConfigs.put("192", new AnimConfig("classes/math/anims/L11L30Lch1L19L26ch2.json","L19ch2",""));
        animConfigs.put("193", new AnimConfig("classes/math/anims/L7ch1L15L18L19ch3L11L13L22ch2.json","L19ch3",""));

        // Animation names are not built from the key and are not uniform (some omit the leading
        // L), so each one must be kept exactly as written.
        animConfigs.put("201", new AnimConfig("classes/math/anims/L20ch1L27ch1L28ch1L34ch2L35ch3.json","20ch1",""));
        animConfigs.put("202", new AnimConfig("classes/math/anims/L7L20ch2L9L13L15L17L19L36ch1L30ch3.json","L20ch2",""));
        animConfigs.put("203", new AnimConfig("classes/math/anims/L7L9L20L22ch3.json","L20ch3",""));

        animConfigs.put("211", new AnimConfig("classes/math/anims/L21ch1L27ch2L28ch2L34ch3.json","L21ch1",""));
        animConfigs.put("212", new AnimConfig("classes/math/anims/L21ch2L23ch2L27ch3L34ch1L36ch2.json","21ch2",""));
        animConfigs.put("213", new AnimConfig("classes/math/anims/L21ch3.json","default",""));


        animConfigs.put("221", new AnimConfig("classes/math/anims/22ch124ch125ch123ch3.json","22ch1",""));
        animConfigs.put("222", new AnimConfig("classes/math/anims/L7ch1L15L18L19ch3L11L13L22ch2.json","L22ch2",""));
        animConfigs.put("223", new AnimConfig("classes/math/anims/L7L9L20L22ch3.json","L22ch3",""));

        animConfigs.put("231", new AnimConfig("classes/math/anims/L23ch1.json","default",""));
        animConfigs.put("232", new AnimConfig("classes/math/anims/L21ch2L23ch2L27ch3L34ch1L36ch2.json","23ch2",""));
        animConfigs.put("233", new AnimConfig("classes/math/anims/22ch124ch125ch123ch3.json","23ch3",""));


        animConfigs.put("241", new AnimConfig("classes/math/anims/22ch124ch125ch123ch3.json","24ch1",""));
        animConfigs.put("242", new AnimConfig("classes/math/anims/L24ch2.json","default",""));
        animConfigs.put("243", new AnimConfig("classes/math/anims/L25L29L31L35ch2L24ch3.json","L24ch3b",""));



        animConfigs.put("251", new AnimConfig("classes/math/anims/22ch124ch125ch123ch3.json","25ch1",""));
        animConfigs.put("252", new AnimConfig("classes/math/anims/L25L29L31L35ch2L24ch3.json","L25ch2",""));
        animConfigs.put("253", new AnimConfig("classes/math/anims/L25ch3L35ch1.json","L25ch3",""));

        animConfigs.put("261", new AnimConfig("classes/math/anims/L16L26ch1.json","L26ch1",""));
        animConfigs.put("262", new AnimConfig("classes/math/anims/L11L30Lch1L19L26ch2.json","L26ch2",""));
        animConfigs.put("263", new AnimConfig("classes/math/anims/L6ch2ch3L26ch3.json","L26ch3",""));

        animConfigs.put("271", new AnimConfig("classes/math/anims/L20ch1L27ch1L28ch1L34ch2L35ch3.json","27ch1",""));
        animConfigs.put("272", new AnimConfig("classes/math/anims/L21ch1L27ch2L28ch2L34ch3.json","L27ch2",""));
        animConfigs.put("273", new AnimConfig("classes/math/anims/L21ch2L23ch2L27ch3L34ch1L36ch2.json","27ch3",""));

        animConfigs.put("281", new AnimConfig("classes/math/anims/L20ch1L27ch1L28ch1L34ch2L35ch3.json","28ch1",""));
        animConfigs.put("282", new AnimConfig("classes/math/anims/L21ch1L27ch2L28ch2L34ch3.json","L28ch2",""));
        animConfigs.put("283", new AnimConfig("classes/math/anims/L28L33ch3.json","L28ch3",""));

        animConfigs.put("291", new AnimConfig("classes/math/anims/L29ch1.json","default",""));
        animConfigs.put("292", new AnimConfig("classes/math/anims/L25L29L31L35ch2L24ch3.json","L29L35ch2",""));
        animConfigs.put("293", new AnimConfig("classes/math/anims/L29ch3.json","default",""));

        animConfigs.put("301", new AnimConfig("classes/math/anims/L11L30Lch1L19L26ch2.json","L30ch1",""));
        animConfigs.put("302", new AnimConfig("classes/math/anims/L30ch2.json","default",""));
        animConfigs.put("303", new AnimConfig("classes/math/anims/L7L20ch2L9L13L15L17L19L36ch1L30ch3.json","L30ch3",""));

        animConfigs.put("311", new AnimConfig("classes/math/anims/L31ch1.json","default",""));
        animConfigs.put("312", new AnimConfig("classes/math/anims/L25L29L31L35ch2L24ch3.json","L31ch2",""));
        animConfigs.put("313", new AnimConfig("classes/math/anims/L31ch3.json","default",""));



        animConfigs.put("321", new AnimConfig("classes/math/anims/32ch1ch3.json","32ch1",""));
        animConfigs.put("322", new AnimConfig("classes/math/anims/L8ch3L32ch2.json","L32ch2",""));
        animConfigs.put("323", new AnimConfig("classes/math/anims/32ch1ch3.json","32ch3",""));


        animConfigs.put("331", new AnimConfig("classes/math/anims/L11ch3L33ch1.json","L33ch1",""));
        animConfigs.put("332", new AnimConfig("classes/math/anims/L33ch2.json","default",""));
        animConfigs.put("333", new AnimConfig("classes/math/anims/L28L33ch3.json","L33ch3",""));

        animConfigs.put("341", new AnimConfig("classes/math/anims/L21ch2L23ch2L27ch3L34ch1L36ch2.json","34ch1",""));
        animConfigs.put("342", new AnimConfig("classes/math/anims/L20ch1L27ch1L28ch1L34ch2L35ch3.json","34ch2",""));
        animConfigs.put("343", new AnimConfig("classes/math/anims/L21ch1L27ch2L28ch2L34ch3.json","L34ch3",""));


        animConfigs.put("351", new AnimConfig("classes/math/anims/L25ch3L35ch1.json","L35ch1",""));
        animConfigs.put("352", new AnimConfig("classes/math/anims/L25L29L31L35ch2L24ch3.json","L29L35ch2",""));
        animConfigs.put("353", new AnimConfig("classes/math/anims/L20ch1L27ch1L28ch1L34ch2L35ch3.json","35ch3",""));

        animConfigs.put("361", new AnimConfig("classes/math/anims/L7L20ch2L9L13L15L17L19L36ch1L30ch3.json","L36ch1",""));
        animConfigs.put("362", new AnimConfig("classes/math/anims/L21ch2L23ch2L27ch3L34ch1L36ch2.json","36ch2",""));
        animConfigs.put("363", new AnimConfig("classes/math/anims/L36ch3.json","default",""));
    }



    @Override
    protected void onInit() {
        // the last three characters of the name give the level number
        int order = Integer.parseInt( getName().substring(getName().length() - 3));
        // The modulo keeps the index inside the four images and cycles through them: level 1 uses
        // index 1, level 4 index 0, level 6 index 2.
        DisposableImage yuanjing = new DisposableImage(yuanjingImages.get(order % yuanjingImages.size));
        addActor(yuanjing);

        // Levels 1 to 3 get their own ground strip, and every later level shares the other one.
        // The ground is added after the far background so it draws on top. The background is
        // lifted by the ground's height so its lower edge meets the strip's top.
        if(order <= 3){
            DisposableImage ludi = new DisposableImage("classes/math/imgs/rgb888_ma_ludi_1_3.png");
            addActor(ludi);
            yuanjing.setPosition(0,ludi.getHeight());
        }else{
            DisposableImage ludi = new DisposableImage("classes/math/imgs/rgb888_ma_ludi_4_36.png");
            addActor(ludi);
            yuanjing.setPosition(0,ludi.getHeight());
        }

    }

    @Override
    protected void onLayout() {
        super.onLayout();
        String name = getName();
        int order = Integer.parseInt( name.substring(name.length() - 3));
        // Slot count follows the level: five for levels 1 to 3, four for levels 4 and 5, three
        // otherwise. containsKey skips any slot with no table entry, which leaves that position
        // empty.
        if(order <= 3){
            for (int i = 1; i <= 5; i++) {
                if (animConfigs.containsKey("" + order + i)) {
                    AnimConfig animConfig =  animConfigs.get("" + order + i);
                    LessonCard lessonCard = new LessonCard(animConfig.animPath, getName());
                    // Only animPath goes to the card constructor. The whole config is attached as
                    // the card's user object, and the name ch1 to ch5 identifies the chapter.
                    lessonCard.setUserObject(animConfig);
                    lessonCard.setName("ch"+i);
                    // Slot y values count from the top, while scene2d y grows upward, so they are
                    // subtracted from the page height. On a page 720 high, slot 2 of five lands at
                    // y 238.
                    lessonCard.setPosition(fivePositions.get(i-1).x, getHeight()-fivePositions.get(i-1).y);
                    cards.add(lessonCard);
                    addActor(lessonCard);
                }
            }
        }else if(order <= 5) {
            for (int i = 1;i<=4;i++) {
                if (animConfigs.containsKey("" + order + i)) {
                    AnimConfig animConfig =  animConfigs.get("" + order + i);
                    LessonCard lessonCard = new LessonCard(animConfig.animPath, getName());
                    lessonCard.setUserObject(animConfig);
                    lessonCard.setName("ch"+i);
                    lessonCard.setPosition(fourPositions.get(i-1).x, getHeight()-fourPositions.get(i-1).y);
                    cards.add(lessonCard);
                    addActor(lessonCard);
                }
            }
        }else{
            for (int i = 1; i <= 3; i++) {
                if (animConfigs.containsKey("" + order + i)) {

                    AnimConfig animConfig =  animConfigs.get("" + order + i);
                    LessonCard lessonCard = new LessonCard(animConfig.animPath, getName());
                    lessonCard.setUserObject(animConfig);
                    lessonCard.setName("ch"+i);
                    lessonCard.setPosition(threePositions.get(i-1).x, getHeight()-threePositions.get(i-1).y);
                    // Only level 6 chapter 1 is enlarged, by 1.2, and raised by multiplying its y
                    // by 1.1. On a page 720 high its y goes from 152 to 167.2.
                    if(6 == order && 1 == i){
                        lessonCard.setScale(1.2f);
                        lessonCard.setPosition(lessonCard.getX(), lessonCard.getY() * 1.1f);
                    }
                    cards.add(lessonCard);
                    addActor(lessonCard);
                }
            }
        }

        // Loops start and the gesture listener is ensured before the loop below attaches that
        // listener and the current download status to every card in the list.
        startLoops();
        ensureGestureListener();
        for (LessonCard card : cards) {
            card.setDownloadState(status);
            card.addListener(gestureListener);
        }
        // Added last so the foreground draws over the cards. It uses the same index as the far
        // background.
        addActor(new DisposableImage(qianjingImages.get(order % qianjingImages.size)));
    }

    @Override
    protected void onEnter() {
        // The banner is built once, from the title atlas region indexed by the level number, and
        // reused on later entries.
        if(bannerActor == null){
            String name = getName();
            int order = Integer.parseInt( name.substring(name.length() - 3));
            TextureAtlas atlas = AssetLoader.getInstance().load("classes/math/imgs/title.atlas");
            bannerActor = new DisposableImage(atlas.findRegion("ma_title", order));
            addActor(bannerActor);
        }
        // Each entry resets the banner to a known start: visible, fully opaque, no pending
        // actions, and one banner height above the top edge so it begins off screen.
        bannerActor.setVisible(true);
        bannerActor.getColor().a = 1;
        bannerActor.clearActions();
        bannerActor.setPosition(266,getHeight() + bannerActor.getHeight());
        // Timeline: at 0.7 s the drop sound plays. The banner then slides for 0.4 s until its top
        // edge meets the page top, and at about 1.1 s the spoken title plays. The delay wraps the
        // sound action, so the sound fires as soon as the wait ends.
        bannerActor.addAction(Actions.sequence(Actions.delay(0.7f,Actions.run(new Runnable() {
            @Override
            public void run() {
                Sound sfxPaizi = AssetLoader.getInstance().load("classes/common/sound/sfx_paizidiaoxialai.mp3");
                if (null != sfxPaizi) {
                    sfxPaizi.play();
                }

            }
        })),Actions.moveTo(bannerActor.getX(), getHeight() - bannerActor.getHeight(),0.4f),Actions.run(new Runnable() {
            @Override
            public void run() {
                // Only the last two characters of the name select the title clip, so a name ending
                // in 012 loads svo_title_12.mp3. The played clip is kept in voiceSound.
                voiceSound = (Sound) AssetLoader.getInstance().load("music/ma/svo_title_" + getName().substring(getName().length()-2) + ".mp3");
                if(null != voiceSound)voiceSound.play();
            }
        })));

    }

    @Override
    protected void onResume() {
        // The side panel is built once from this level's region in the content atlas. It starts
        // hidden and is sent behind the other children so it draws under them.
        if(sideActor == null){
            String name = getName();
            int order = Integer.parseInt( name.substring(name.length() - 3));
            TextureAtlas atlas = AssetLoader.getInstance().load("classes/math/imgs/content.atlas");
            sideActor = new DisposableImage(atlas.findRegion("ma_content", order));
            sideActor.setVisible(false);
            addActor(sideActor);
            sideActor.toBack();
        }

        // Every resume restarts the slide: the panel is parked one panel width beyond the right
        // edge at y 430, shown after 1.0 s, then moved to x 754 over 0.4 s.
        sideActor.getColor().a = 1;
        sideActor.clearActions();
        sideActor.setPosition(getWidth() + sideActor.getWidth(),430);
        sideActor.addAction(Actions.sequence(Actions.delay(1.0f, Actions.run(new Runnable() {
            @Override
            public void run() {
                sideActor.setVisible(true);
            }

        })), Actions.moveTo(754,sideActor.getY(),0.4f)));

    }

    @Override
    public void activate() {
        // The title and chapter clips are queued before the base activation runs. The title path
        // matches the one onEnter loads.
        AssetLoader.getInstance().preload("music/ma/svo_title_" + getName().substring(getName().length()-2) + ".mp3");

        int order = Integer.parseInt( getName().substring(getName().length() - 3));
        // Clip names are a two-digit level followed by a two-digit chapter: level 2 chapter 3
        // gives svo_ch_0203.mp3, and level 12 chapter 1 gives svo_ch_1201.mp3. The chapter counts
        // per level mirror onLayout's slot counts.
        if(order <= 3){
            for (int i = 1; i <= 5; i++) {

                AssetLoader.getInstance().preload("music/ma/svo_ch_0" + order +"0" + i + ".mp3");
            }
        }else if(order <= 5) {
            for (int i = 1;i<=4;i++) {
                AssetLoader.getInstance().preload("music/ma/svo_ch_0" + order +"0" + i + ".mp3");
            }
        }else{
            for (int i = 1;i<=3;i++) {
                // Only levels from 10 up drop the leading zero. Levels 6 to 9 still need it to
                // keep the level two digits wide.
                if(order<10)
                    AssetLoader.getInstance().preload("music/ma/svo_ch_0" + order +"0" + i + ".mp3");
                else
                    AssetLoader.getInstance().preload("music/ma/svo_ch_" + order +"0" + i + ".mp3");
            }
        }

        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // After 0.2 s, full opacity is restored on every card in the inherited list.
        addAction(Actions.delay(0.2f,Actions.run(new Runnable() {
            @Override
            public void run() {
                for (LessonCard card : cards) {
                    card.getColor().a = 1.f;
                }
            }
        })));

        // Releases the same title clip that activate preloaded. The paths here must stay identical
        // to the ones built in activate, or clips stay loaded or the wrong ones are released.
        AssetLoader.getInstance().unload("music/ma/svo_title_" + getName().substring(getName().length()-2) + ".mp3");

        int order = Integer.parseInt( getName().substring(getName().length() - 3));
        // Same split of chapter counts by level and the same naming as activate. For example,
        // level 7 releases svo_ch_0701 to svo_ch_0703.
        if(order <= 3){
            for (int i = 1; i <= 5; i++) {

                AssetLoader.getInstance().unload("music/ma/svo_ch_0" + order +"0" + i + ".mp3");

            }
        }else if(order <= 5) {
            for (int i = 1;i<=4;i++) {

                AssetLoader.getInstance().unload("music/ma/svo_ch_0" + order +"0" + i + ".mp3");

            }
        }else{
            for (int i = 1;i<=3;i++) {
                if(order < 10)
                    AssetLoader.getInstance().unload("music/ma/svo_ch_0" + order +"0" + i + ".mp3");
                else
                    AssetLoader.getInstance().unload("music/ma/svo_ch_" + order + "0" + i + ".mp3");
            }
        }
    }
}
