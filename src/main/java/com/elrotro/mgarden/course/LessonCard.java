/*
 * Builds and drives a scene2d card for one lesson. The card holds a spine animation group, a cart
 * icon, a lock icon and a rating bar. Its look, size, animations and sounds are chosen by the
 * lesson code's prefix and by the animation path. The constructor builds the animation layers,
 * gives English cards a skin from a static per-path cache, and ends in the gray NOT_CAN_DOWNLOAD
 * look. setName then applies per-card skins and sizes from the user object, so setUserObject must
 * come first. playAnimation and playVoice handle playback, setDownloadState tints the card and
 * toggles its icons, and leaving the stage stops sounds.
 */
package com.elrotro.mgarden.course;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.esotericsoftware.spine.Skin;
import com.elrotro.mgarden.chinese.level.ChineseLevelPage;
import com.elrotro.mgarden.level.logic.LogicLevelScreen;
import com.elrotro.mgarden.math.levels.MathLevel;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.ExpProgressBar;
import com.elrotro.mgarden.utils.guide.SpineActor;

import java.util.HashMap;

/**
 * 课程卡片Actor
 */
public class LessonCard extends Group implements Disposable {
    //按动画路径缓存的皮肤名称(不含default)
    static HashMap<String, Array<String>> skinNamesCache = new HashMap<String, Array<String>>();


    /**
     * Tint given to the animation and rating bar by each state handled in setDownloadState's
     * switch; white is the reset value.
     */
    private static final Color grayColor = new Color(0x9c9c9cff);

    /**
     * Last state passed to setDownloadState; the constructor sets it again through that method.
     */
    private UnlockItemActor.DownloadState downloadState = UnlockItemActor.DownloadState.NOT_CAN_DOWNLOAD;

    /**
     * Its prefix ("l00en", "l00rz", "l00ma", "l00lo") selects each per-course branch. English and
     * Chinese code parses the last three characters as an integer, and math and logic voice paths
     * use the last two.
     */
    private String lessonCode;
    protected String animPath;

    /**
     * Holds one spine actor, or three layered ones for "l00lo" codes; getMainActor is used for
     * skins and tinting.
     */
    private AnimGroup animActor;

    private DisposableImage cartIcon;
    private DisposableImage lockIcon;
    private ExpProgressBar ratingBar;
    /**
     * References to the sounds last started by playVoice, kept so that releaseSounds can stop
     * them.
     */
    private Sound voiceSound;
    private Sound sfxSound;

    public LessonCard(String animPath, String lessonCode) {
        this.lessonCode = lessonCode;
        this.animPath = animPath;
        // For "l00lo" codes, three animations are stacked: box, lesson animation, effect. The card
        // size is fixed at 190 by 270 instead of being taken from the group.
        if (lessonCode.contains("l00lo")) {
            Array<String> list = new Array<String>(3);
            list.add("classes/logic/anims/lj_xiangz.json");//盒子
            list.add(animPath);
            list.add("classes/logic/anims/lj_fx.json");
            animActor = new AnimGroup(list);
            setSize(190, 270);
        } else {
            animActor = new AnimGroup(animPath);
            setSize(animActor.getWidth(), animActor.getHeight());
        }

        setOrigin(Align.center);
        addActor(animActor);
        if (lessonCode.contains("l00en")) {//英文课特殊处理
            // The cache is static and shared by all cards. The first card for a path collects
            // every skin name except "default", shuffles them unless the path is one of the three
            // listed, and stores the list. Later cards with the same path reuse that order, so
            // their lessons cycle through skins in a stable order. With one skin or none, nothing
            // is cached and no skin is set below.
            if (!skinNamesCache.containsKey(animPath)) {
                Array<Skin> skins = animActor.getMainActor().getSkins();
                if (skins.size > 1) {
                    Array<String> skinNames = new Array<String>(skins.size - 1);
                    for (Skin skin : skins) {
                        if (!skin.getName().equalsIgnoreCase("default")) {
                            skinNames.add(skin.getName());
                        }
                    }

                    if (animPath.equalsIgnoreCase("classes/enlish/anims/13_36_zimuduxie.json")
                            || animPath.equalsIgnoreCase("classes/enlish/anims/1_12_xuedanci.json")
                            || animPath.equalsIgnoreCase("classes/enlish/anims/13_36_tinggushidanci.json")) {
                        //换皮肤不打乱处理
                    } else {
                        skinNames.shuffle();
                    }

                    skinNamesCache.put(animPath, skinNames);
                }
            }

            // The last three characters as a number, e.g. "...015" gives 15. A non-numeric tail
            // throws NumberFormatException out of the constructor.
            int lessonRise = Integer.parseInt(lessonCode.substring(lessonCode.length() - 3));
            if (skinNamesCache.containsKey(animPath)) {
                Array<String> skinNames = skinNamesCache.get(animPath);

                // These two paths count lessons from 13, the others from 1. With 5 cached names
                // and lessonRise 15, this branch picks (15-13)%5 = 2, while the other branch would
                // pick (15-1)%5 = 4.
                if(animPath.equalsIgnoreCase("classes/enlish/anims/13_36_zimuduxie.json")
                        || animPath.equalsIgnoreCase("classes/enlish/anims/13_36_tinggushidanci.json")){
                    animActor.getMainActor().setSkin(skinNames.get((lessonRise - 13) % skinNames.size));
                }else{
                    animActor.getMainActor().setSkin(skinNames.get((lessonRise - 1) % skinNames.size));
                }

            }

            // The English resting loop is idle1; playAnimation plays idle2 once and then returns
            // here.
            animActor.playAnimation("idle1", true);

        } else if (lessonCode.startsWith("l00rz")) {//中文课
        } else if (lessonCode.startsWith("l00ma")) {//数学课
        } else if (lessonCode.startsWith("l00lo")) {//逻辑课
            ((SpineActor) animActor.getSpineActors().get(1)).setPosition(((SpineActor) animActor.getSpineActors().get(0)).getX(), ((SpineActor) animActor.getSpineActors().get(0)).getY());
            ((SpineActor) animActor.getSpineActors().get(2)).setPosition(((SpineActor) animActor.getSpineActors().get(0)).getX(), ((SpineActor) animActor.getSpineActors().get(0)).getY());
        }

        // Both icons are centred horizontally at a quarter of the card height. They start visible
        // until setDownloadState at the end hides them.
        cartIcon = new DisposableImage("classes/common/imgs/ic_shopping_cart_big.png");
        cartIcon.setPosition((getWidth() - cartIcon.getWidth()) / 2, getHeight() / 4);
        addActor(cartIcon);

        lockIcon = new DisposableImage("classes/common/imgs/ic_lock_big.png");
        lockIcon.setPosition((getWidth() - lockIcon.getWidth()) / 2, getHeight() / 4);
        addActor(lockIcon);

        Texture ratingBg = AssetLoader.getInstance().load("main/imgs/rating_bar_null.png");
        Texture ratingFill = AssetLoader.getInstance().load("main/imgs/rating_bar_full.png");
        ratingBar = new ExpProgressBar(ratingBg, ratingFill);
        // Codes containing "en" put the bar at the top edge, half above the card; others put it at
        // the bottom. Centring uses the animation's width, not the card's.
        if (lessonCode.contains("en")) {
            ratingBar.setPosition((animActor.getWidth() - ratingBar.getWidth()) / 2, getHeight() - ratingBar.getHeight() / 2);
        } else {
            ratingBar.setPosition((animActor.getWidth() - ratingBar.getWidth()) / 2, 0);
        }
        ratingBar.setVisible(false);
        addActor(ratingBar);
        // Hides both icons and grays the animation and the bar, so each new card starts in the
        // unavailable look.
        setDownloadState(UnlockItemActor.DownloadState.NOT_CAN_DOWNLOAD);
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
    }

    @Override
    public void setName(String name) {
        super.setName(name);

        // Chinese cards: from lesson 13 on, the skin comes from the card name. For example, "ch3"
        // in lesson 14 gets "hanzi_miaohong" + (14%4+1) = "hanzi_miaohong3", and any unlisted name
        // gets "erge". Below 13, the skin is the user object's skinName, applied only when a
        // ChineseLessonData is already set.
        if (lessonCode.startsWith("l00rz")) {
            int lessonRise = Integer.parseInt(lessonCode.substring(lessonCode.length() - 3));
            if (lessonRise >= 13) {
                animActor.getMainActor().setSkin("ch1".equalsIgnoreCase(name) ? "ting_gushi" : "ch2".equalsIgnoreCase(name) ? "hanzi_jiangtang" : "ch3".equalsIgnoreCase(name) ? ("hanzi_miaohong" + (lessonRise % 4 + 1)) : "ch4".equalsIgnoreCase(name) ? "zhishi_gonggu" : "erge");
            } else if (5 == lessonRise || 7 == lessonRise || 8 == lessonRise || 11 == lessonRise) {
                if (getUserObject() != null && getUserObject() instanceof ChineseLevelPage.ChineseLessonData) {
                    animActor.getMainActor().setSkin(((ChineseLevelPage.ChineseLessonData) getUserObject()).skinName);
                }

            } else {
                if (getUserObject() != null && getUserObject() instanceof ChineseLevelPage.ChineseLessonData) {
                    animActor.getMainActor().setSkin(((ChineseLevelPage.ChineseLessonData) getUserObject()).skinName);
                }
            }
            animActor.playAnimation("idle2", true);
            // The card height is 1.9 times the animation height, so the rating bar placed at the
            // top in the constructor no longer sits at the card's top edge.
            setSize(animActor.getWidth(), animActor.getHeight() * 1.9f);

        } else if (lessonCode.startsWith("l00ma")) {//数学课
            if (getUserObject() != null && getUserObject() instanceof MathLevel.AnimConfig) {
                animActor.getMainActor().setSkin(((MathLevel.AnimConfig) getUserObject()).animName);
            }
            // Minimum heights for math cards: 170 when narrower than 200, and 220 when wider. A
            // width of exactly 200 is left alone. For example, 180x150 becomes 180x170.
            if ((getWidth() < 200 && getHeight() < 170) || (getWidth() > 200 && getHeight() < 220)) {
                setHeight(getWidth() < 200 ? 170 : 220);
            }
            // Icons are placed again after the resize, at y 50 for narrow cards and 60 for wide
            // ones.
            if (cartIcon != null) {
                cartIcon.setPosition((getWidth() - cartIcon.getWidth()) / 2, getWidth() < 200 ? 50 : 60);
            }
            if (lockIcon != null) {
                lockIcon.setPosition((getWidth() - lockIcon.getWidth()) / 2, getWidth() < 200 ? 50 : 60);
            }
            animActor.playAnimation("idle2", true);
        } else if (lessonCode.startsWith("l00lo")) {//逻辑课
            // Only the middle layer, the one built from animPath, takes the region name as its
            // skin.
            if (getUserObject() != null && getUserObject() instanceof LogicLevelScreen.AnimInfo) {
                ((SpineActor) animActor.getSpineActors().get(1)).setSkin(((LogicLevelScreen.AnimInfo) getUserObject()).regionName);
            }
        }
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // Removal from the stage stops any sound; adding the card back later does not restart it.
        if (stage == null) {
            dispose();
        }
    }

    /**
     * 播放动画
     *
     * @param callback 动画播放完后播放的Runnble
     */
    public void playAnimation(final Runnable callback) {
        // Each course plays a one-shot animation, then switches to a loop and runs the callback.
        // English cards use the reverse pair of animations (idle2 then idle1) from the others.
        if (animActor != null) {

            // The voice starts together with the animation for every course except logic.
            if (!lessonCode.startsWith("l00lo")) {
                playVoice();
            }
            if (lessonCode.startsWith("l00en")) {
                // The callback runs only after the one-shot animation finishes, not when this
                // method returns.
                animActor.playAnimationThen("idle2", false, new Runnable() {
                    @Override
                    public void run() {
                        animActor.playAnimation("idle1", true);
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            } else if (lessonCode.startsWith("l00rz")) {
                animActor.playAnimationThen("idle1", false, new Runnable() {
                    @Override
                    public void run() {
                        animActor.playAnimation("idle2", true);
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            } else if (lessonCode.startsWith("l00ma")) {
                animActor.playAnimationThen("idle1", false, new Runnable() {
                    @Override
                    public void run() {
                        animActor.playAnimation("idle2", true);
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            } else if (lessonCode.startsWith("l00lo")) {
                // Each logic layer plays on its own. The callback runs once for every layer that
                // has more than one animation, so it may run several times or not at all.
                for (final SpineActor spineActor : animActor.getSpineActors()) {
                    spineActor.playAnimation("idle1", false, new Runnable() {
                        @Override
                        public void run() {
                            if (spineActor.getAnimations().size > 1) {
                                spineActor.playAnimation("idle2", true);
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        }
                    });
                }

            }
        }
    }

    /**
     * Stops any earlier sounds first. It then picks a clip by exact animation path, and only then
     * by lesson-code prefix. Any exception from parsing or loading is caught here, and the rest of
     * the method is skipped.
     */
    protected void playVoice() {
        try {
            releaseSounds();
            if (animPath.equalsIgnoreCase("classes/enlish/anims/1_12_jushi.json")) {
                // The file name is built from the current skin name, so the skin chosen in the
                // constructor decides which clip plays.
                String skinName = animActor.getMainActor().getSkeleton().getSkin().getName();
                voiceSound = (Sound) AssetLoader.getInstance().load("music/en/iam/svo_iam0" + skinName + ".mp3");
                if (voiceSound != null) {
                    voiceSound.play();
                }
            } else if (animPath.equalsIgnoreCase("classes/enlish/anims/1_12_duihua.json")
                    || animPath.equalsIgnoreCase("classes/enlish/anims/13_36_jushiduihua.json")) {
                String skinName = animActor.getMainActor().getSkeleton().getSkin().getName();
                voiceSound = (Sound) AssetLoader.getInstance().load("music/en/hihello/svo_hihello0" + skinName + ".mp3");
                if (voiceSound != null) {
                    voiceSound.play();
                }
            } else if (animPath.equalsIgnoreCase("classes/enlish/anims/1_12_gushishu.json")) {
                voiceSound = (Sound) AssetLoader.getInstance().load("music/en/info/svo_1_12_01.mp3");
                if (voiceSound != null) {
                    voiceSound.play();
                }
            } else if (animPath.equalsIgnoreCase("classes/enlish/anims/1_12_xuedanci.json")) {
                voiceSound = (Sound) AssetLoader.getInstance().load("music/en/info/svo_1_12_02.mp3");
                if (voiceSound != null) {
                    voiceSound.play();
                }
            } else if (animPath.equalsIgnoreCase("classes/enlish/anims/1_12_fuxi.json")) {
                voiceSound = (Sound) AssetLoader.getInstance().load("music/en/info/svo_1_12_05.mp3");
                if (voiceSound != null) {
                    voiceSound.play();
                }
            } else if (animPath.equalsIgnoreCase("classes/enlish/anims/1_12_changge.json")) {
                voiceSound = (Sound) AssetLoader.getInstance().load("music/en/info/svo_1_12_06.mp3");
                if (voiceSound != null) {
                    voiceSound.play();
                }
            } else if (animPath.equalsIgnoreCase("classes/enlish/anims/13_36_tinggushidanci.json")) {
                voiceSound = (Sound) AssetLoader.getInstance().load("music/en/info/svo_13_36_01.mp3");
                if (voiceSound != null) {
                    voiceSound.play();
                }
            } else if (animPath.equalsIgnoreCase("classes/enlish/anims/13_36_zimuduxie.json")) {
                // The letter index counts from lesson 13: lessonRise 13 loads svo_letter_1.mp3,
                // and 15 loads svo_letter_3.mp3.
                int lessonRise = Integer.parseInt(lessonCode.substring(lessonCode.length() - 3));

                voiceSound = (Sound) AssetLoader.getInstance().load("music/en/svo_letter_" + (lessonRise - 12) + ".mp3");
                if (voiceSound != null) {
                    voiceSound.play();
                }
            } else if (lessonCode.startsWith("l00rz")) {


                // The Chinese entrance effect plays at half volume. "ch1" and "ch2" share one
                // clip, and all other names use a second one.
                if ("ch1".equalsIgnoreCase(getName()) || "ch2".equalsIgnoreCase(getName())) {
                    sfxSound = (Sound) AssetLoader.getInstance().load("music/chinese/sfx_neirongx_chuxian.mp3");
                    if (sfxSound != null) {
                        sfxSound.play(0.5f);
                    }
                } else {
                    sfxSound = (Sound) AssetLoader.getInstance().load("music/chinese/sfx_neirongx_chuxian2.mp3");
                    if (sfxSound != null) {
                        sfxSound.play(0.5f);
                    }
                }



                // An extra voice is taken from the user object's soundPath, but only when that
                // path is non-null and non-empty.
                if(getUserObject()!=null && getUserObject() instanceof ChineseLevelPage.ChineseLessonData && ((ChineseLevelPage.ChineseLessonData) getUserObject()).soundPath!=null
                        && ((ChineseLevelPage.ChineseLessonData) getUserObject()).soundPath.length()!=0){
                    voiceSound = (Sound) AssetLoader.getInstance().load(((ChineseLevelPage.ChineseLessonData) getUserObject()).soundPath);
                    if (voiceSound != null) {
                        voiceSound.play();
                    }
                }

                int lessonRise = Integer.parseInt(lessonCode.substring(lessonCode.length() - 3));
                // From lesson 13 on, a name-based clip is also played. Its name mapping matches
                // the skin choice in setName.
                if (lessonRise >= 13) {

                    voiceSound = (Sound) AssetLoader.getInstance().load("ch1".equalsIgnoreCase(getName()) ? "music/chinese/svo_tinggushi.mp3" : "ch2".equalsIgnoreCase(getName()) ? "music/chinese/svo_hanzijiangtang.mp3" : "ch3".equalsIgnoreCase(getName()) ? "music/chinese/svo_hanzimiaohong.mp3" : "ch4".equalsIgnoreCase(getName()) ? "music/chinese/svo_zhishigonggu.mp3" : ("music/chinese/svo_erge.mp3"));
                    if (voiceSound != null) {
                        voiceSound.play();
                    }
                }

            } else if (lessonCode.startsWith("l00ma")) {
                // Path is the last two code characters plus a suffix from the name ("ch1" to
                // "ch5", anything else "01"). For example, a code ending "07" with name "ch3"
                // loads music/ma/svo_ch_0703.mp3.
                voiceSound = (Sound) AssetLoader.getInstance().load("music/ma/svo_ch_" + (lessonCode.substring(lessonCode.length() - 2)) + ("ch1".equalsIgnoreCase(getName()) ? "01" : "ch2".equalsIgnoreCase(getName()) ? "02" : "ch3".equalsIgnoreCase(getName()) ? "03" : "ch4".equalsIgnoreCase(getName()) ? "04" : "ch5".equalsIgnoreCase(getName()) ? "05" : "01") + ".mp3");
                if (voiceSound != null) {
                    voiceSound.play();
                }
            } else if (lessonCode.startsWith("l00lo")) {
                // Same scheme as the math branch, with only "ch1" to "ch3" mapped.
                voiceSound = (Sound) AssetLoader.getInstance().load("music/lo/svo_ch_" + (lessonCode.substring(lessonCode.length() - 2)) + ("ch1".equalsIgnoreCase(getName()) ? "01" : "ch2".equalsIgnoreCase(getName()) ? "02" : "ch3".equalsIgnoreCase(getName()) ? "03" : "01") + ".mp3");
                if (voiceSound != null) {
                    voiceSound.play();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 根据课次显示不同状态
     */
    public void applyStateForLevel(UnlockItemActor.DownloadState state, int lessonRiseMax) {

        // The name is parsed from its third character on, so "ch4" gives 4. Cards up to one past
        // lessonRiseMax get the given state. For example, with a max of 2, ch1 to ch3 get the
        // state and ch4 is forced to BUY_UNDOWNLOAD_LOCK.
        if (Integer.parseInt(getName().substring(2)) <= lessonRiseMax + 1) {
            setDownloadState(state);
        } else {
            setDownloadState(UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_LOCK);
        }
    }

    /**
     * 更新图标显示
     */
    public void setDownloadState(UnlockItemActor.DownloadState state) {
        // Everything is reset to white with icons hidden before the switch, so no tint or icon
        // from the previous state lingers. Any state not listed in the switch keeps this white,
        // icon-free look.
        this.downloadState = state;

        // With no main actor, every child layer is tinted instead.
        if (animActor.getMainActor() != null) {
            animActor.getMainActor().setColor(Color.WHITE);
        } else {
            animActor.setChildrenColor(Color.WHITE);
        }

        ratingBar.setColor(Color.WHITE);

        lockIcon.setVisible(false);
        cartIcon.setVisible(false);
        switch (state) {

            case NOT_CAN_DOWNLOAD:

                if (animActor.getMainActor() != null) {
                    animActor.getMainActor().setColor(grayColor);
                } else {
                    animActor.setChildrenColor(grayColor);
                }

                ratingBar.setColor(grayColor);

                break;
            // The three lock states share one branch: gray tint plus the lock icon.
            case BUY_DOWNLOAD_LOCK:
            case BUY_UNDOWNLOAD_LOCK:
            case PARENTS_LOCK:
                if (animActor.getMainActor() != null) {
                    animActor.getMainActor().setColor(grayColor);
                } else {
                    animActor.setChildrenColor(grayColor);
                }
                ratingBar.setColor(grayColor);
                lockIcon.setVisible(true);
                break;
            case BUY_DOWNLOAD_UNLOCK_NOLATEST:

                if (animActor.getMainActor() != null) {
                    animActor.getMainActor().setColor(grayColor);
                } else {
                    animActor.setChildrenColor(grayColor);
                }

                ratingBar.setColor(grayColor);

                break;
            case BUY_UNDOWNLOAD_UNLOCK:

                if (animActor.getMainActor() != null) {
                    animActor.getMainActor().setColor(grayColor);
                } else {
                    animActor.setChildrenColor(grayColor);
                }

                ratingBar.setColor(grayColor);

                break;

            // UNBUY is the only state that shows the cart icon.
            case UNBUY:
                if (animActor.getMainActor() != null) {
                    animActor.getMainActor().setColor(grayColor);
                } else {
                    animActor.setChildrenColor(grayColor);
                }
                ratingBar.setColor(grayColor);
                cartIcon.setVisible(true);
                break;

        }
    }

    public UnlockItemActor.DownloadState getDownloadState() {
        return downloadState;
    }

    /**
     * Lets callers silence the card without removing it from the stage.
     */
    public void stopAudio() {
        releaseSounds();
    }

    /**
     * Stops each sound and drops its reference, so a repeated call does nothing.
     */
    private void releaseSounds() {
        if (voiceSound != null) {
            voiceSound.stop();
            voiceSound = null;
        }
        if (sfxSound != null) {
            sfxSound.stop();
            sfxSound = null;
        }
    }

    /**
     * Called from setStage when the card leaves the stage; it only stops the card's sounds.
     */
    @Override
    public void dispose() {
        releaseSounds();
    }
}
