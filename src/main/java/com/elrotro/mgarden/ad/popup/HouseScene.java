/*
 * Builds and animates a full-stage scene2d group for one SceneType. The scene is a road ground, a
 * scene-specific backdrop, a clickable house (or a VideoCharacter for VIDEO), a standing dog with
 * a side-view running twin, and an optional subject label. Construction only adds the ground;
 * setStage builds everything else once the group is attached, because most positions are measured
 * down from the stage height. Clicks go from the ground listener to the dog, and from the house to
 * a door animation, a dog run and a SelectListener callback; the label reports to ExitListener.
 * The owner drives the lifecycle with playEntrance or runDogEnterFromLeft/Right, then pauseScene,
 * resumeScene and resetIdle, and most started sounds go into playingSounds so stopSounds can
 * silence them together.
 */
package com.elrotro.mgarden.ad.popup;

import com.elrotro.mgarden.utils.guide.SceneLinkButton;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.ui.BuildingAnimGroup;
import com.elrotro.mgarden.utils.SceneType;
import com.elrotro.mgarden.utils.classdata.ClassManager.Subject;
import com.elrotro.mgarden.utils.classdata.ExamineState;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.classdata.Session;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import java.util.Random;

/**
 * The group takes the stage size and, when the stage's UI scale is below 0.8, is scaled about its
 * bottom centre. Child positions are therefore written in unscaled layout units, and the group's
 * own touchable flag and the stage root's touchable flag are both used to lock input during
 * animations.
 */
public class HouseScene extends Group {

    /**
     * Receives the scene type plus a Subject. The Subject is null for an ordinary house, EGZH or
     * EGEN for the BuildingAnimGroup house depending on the half that was clicked, or whatever
     * VideoCharacter reports for VIDEO scenes.
     */
    public interface SelectListener {

        void onSelect(SceneType type, Subject subject);
    }
    /**
     * Static, so it is shared by every HouseScene. dogClick shuffles it in place and uses element
     * 0 as both the switch key for the sound and the dog animation name, so each entry must match
     * a case in dogClick and an animation in the dog skeleton.
     */
    final static Array<String> dogMoods = new Array<>(new String[] {
            "bark", "full", "greed",
    });
    /**
     * Fired only from the subject label's click listener, either by a real tap or through
     * clickSubjectLabel.
     */
    public interface ExitListener {

        void onExit(HouseScene scene);
    }
    /**
     * Both listeners may stay null; every call site checks for null before invoking them.
     */
    SelectListener selectListener;
    ExitListener exitListener;
    /**
     * Chooses the backdrop and house in setStage, the welcome voice, and whether the scene behaves
     * as a VIDEO scene.
     */
    SceneType sceneType;

    /**
     * dog is the standing, tappable dog and runningDog is the side-view copy shown only while
     * moving; the two are swapped by toggling visibility and moving one to the other's position.
     */
    AnimGroup dog;
    AnimGroup runningDog;
    /**
     * Stays null for VIDEO scenes; forwardClick, resumeScene and the entry methods all check it
     * before use.
     */
    AnimGroup houseActor;

    /**
     * Created only for VIDEO scenes, where forwardClick falls back to it because there is no
     * house.
     */
    VideoCharacter videoActor;

    // 课程标签
    AnimGroup subjectLabel;
    /**
     * Selects the label skin; when it is null, addSubjectLabel creates no label and subjectLabel
     * stays null.
     */
    SceneType subject;

    /**
     * Holds only the most recently loaded sound and is overwritten by many callbacks, so earlier
     * sounds can be stopped only through playingSounds.
     */
    Sound voice;

    /**
     * Set just before onSelect fires after the dog reaches the door. resumeScene consumes it to
     * run the dog back out, and pauseScene clears it so no return trip runs.
     */
    boolean dogReturning = false;

    /**
     * Sounds are appended each time one is played; stopSounds stops them all and empties the list,
     * and the same Sound can appear more than once.
     */
    Array<Sound> playingSounds = new Array<>();

    /**
     * Returns a point derived from the label's stage position, with the truncated x lowered to an
     * even number first. Example: label at x 1125.7 truncates to 1125, which is odd, so x becomes
     * 1124; with uiScale 0.5 the factor 2 - 0.5 is 1.5, giving (1124 - 150, 380 * 1.5) = (974,
     * 570); with uiScale 1 it is (1024, 400). Without a label the fixed point (1030, 400) is
     * returned.
     */
    public Vector2 computeLabelPosition(float uiScale) {
        Vector2 off;
        if (subjectLabel != null) {
            Vector2 v = subjectLabel.localToStageCoordinates(new Vector2(0, 0));
            // Only odd truncated values are changed; an even x such as 1124.5 keeps its fraction
            // until the final int cast removes it.
            if ((int) v.x % 2 != 0) {
                v.x = (int) v.x - 1;
            }
            if ((int) v.y % 2 != 0) {
                v.y = (int) v.y - 1;
            }
            // Below 0.8 the offsets grow as the scale shrinks, since the factor 2 - uiScale is 1.5
            // at 0.5 and approaches 1.2 just under 0.8; at 0.8 and above a fixed offset of 100 and
            // y 400 are used.
            if (uiScale < 0.8f) {
                off = new Vector2((int) (v.x - (2f - uiScale) * 100f), (int) (380f * (2f - uiScale)));
            } else {
                off =  new Vector2((int) (v.x - 100f), 400);
            }
        } else {
            off = new Vector2(1030, 400);
        }
        return off;
    }

    /**
     * Returns this so listener setters can be chained after the constructor.
     */
    public HouseScene setExitListener(ExitListener listener) {
        this.exitListener = listener;
        return this;
    }

    public HouseScene setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    /**
     * Called at the end of setStage after every other child has been added, so the label draws on
     * top. Each listed SceneType maps to its own skin; any other type, including STORY, falls
     * through to the last skin name.
     */
    private void addSubjectLabel(final SceneType subject) {
        if (subject != null) {
            subjectLabel = new AnimGroup("main/anims/others/lubiao.json");
            addActor(subjectLabel);
            subjectLabel.getMainActor().setSkin(subject == SceneType.RZ ? "renzi"
                    : subject == SceneType.MA ? "shuxue"
                    : subject == SceneType.EN ? "yingyu"
                    : subject == SceneType.LO ? "siwei"
                    : subject == SceneType.VIDEO ? "baike"
                    : subject == SceneType.SONG ? "erge"
                    : subject == SceneType.PY ? "pinyin" : "gushi");
            // The label loops idle3, and its width is read for placement only after layoutMain has
            // run.
            subjectLabel.playAnimation("idle3", true);
            subjectLabel.layoutMain();
            // At UI scale below 0.8 the whole group is already scaled, so the label is placed from
            // the full stage width; otherwise it is placed left of the BaseStage's right inset.
            // Example: label width 100 and stage width 1280 at scale 0.7 give x = 1280 - 130 =
            // 1150. Without a BaseStage a fixed x of 1126 is used.
            if (getStage() != null && getStage() instanceof BaseStage) {
                if (((BaseStage) getStage()).getUiScale() < 0.8f) {
                    subjectLabel.setPosition(getStage().getWidth() - subjectLabel.getWidth() * 1.3f, 21);
                } else {
                    subjectLabel.setPosition(((BaseStage) getStage()).getRightInset() - subjectLabel.getWidth() * 1.3f, 21);
                }
            } else {
                subjectLabel.setPosition(1126, 21);
            }
            // The tap sound played here is not added to playingSounds, so stopSounds does not cut
            // it off.
            subjectLabel.addListener(new ClickListener() {

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    ((Sound) AssetLoader.getInstance().load("music/voice/sfx_dianji_zhishipai.mp3")).play();
                    if (exitListener != null) {
                        exitListener.onExit(HouseScene.this);
                    }
                }
            });
        }
    }

    /**
     * Records only the scene and subject types, then adds the ground image and the ground click
     * listener; everything that depends on the stage size is built later in setStage.
     */
    public HouseScene(SceneType type, SceneType subject) {
        this.sceneType = type;
        this.subject = subject;
        Image ground = new Image(new Texture("main/imgs/bg_road.png"));
        addActor(ground);
        // backgroundClick is an instance field whose initializer runs before the constructor body,
        // so it is already non-null when it is registered here.
        addListener(backgroundClick);
    }

    /**
     * Replays a click that landed elsewhere onto the house. Every ClickListener on houseActor is
     * called directly with the event retargeted to the house, which bypasses hit testing. x and y
     * pass through unchanged, and the house listener compares x with half the house width to pick
     * a door, so x is read as house-local.
     */
    public void forwardClick(InputEvent inputEvent, final float x, final float y) {
        if (houseActor != null) {
            for (EventListener eventListener : houseActor.getListeners()) {
                if (eventListener instanceof ClickListener) {
                    inputEvent.setListenerActor(houseActor);
                    ((ClickListener) eventListener).clicked(inputEvent, x, y);
                }
            }
        } else if (videoActor != null) {
            videoActor.handleClick(inputEvent, x, y);
        }
    }

    /**
     * Forwards a click to the subject label's ClickListeners, which ends in the exit listener;
     * nothing happens when the label does not exist.
     */
    public void clickSubjectLabel(InputEvent inputEvent, final float x, final float y) {
        if (subjectLabel != null) {
            inputEvent.setListenerActor(subjectLabel);
            for (EventListener eventListener : subjectLabel.getListeners()) {
                if (eventListener instanceof ClickListener) {
                    ((ClickListener) eventListener).clicked(inputEvent, x, y);
                }
            }
        }
    }

    /**
     * scene2d calls this whenever the group is added to or removed from a stage. Each attach with
     * a non-null stage adds a fresh set of children, while detaching only clears the stage
     * reference.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            // The size matches the stage and the origin is the bottom centre, so the shrink
            // applied at small UI scale keeps the scene centred on its ground line.
            setSize(stage.getWidth(), stage.getHeight());
            setOrigin(Align.bottom | Align.center);
            if (stage instanceof BaseStage) {
                if (((BaseStage) stage).getUiScale() < 0.8f) {
                    setScale(((BaseStage) stage).getUiScale());
                }
            }
            // Non-VIDEO scenes get a house; the switch covers RZ, MA, EN, LO, SONG, STORY and PY.
            // Most backdrops are placed by subtracting their height and an offset from the group
            // height, so they stay anchored to the top edge; MA's backdrop uses a fixed
            // bottom-based position instead.
            if (sceneType != SceneType.VIDEO) {
                switch (sceneType) {
                    case RZ:
                    {
                        DisposableImage background = new DisposableImage("main/imgs/bg_rz.png");
                        addActor(background);
                        background.setPosition(155, getHeight() - background.getHeight() - 310);

                        houseActor = new AnimGroup("main/anims/others/jianz.json");
                        addActor(houseActor);

                        // Overriding hit to return null removes this decoration from touch
                        // handling, so taps pass through to the house or the ground behind it.
                        AnimGroup qigan = new AnimGroup("main/anims/others/qigan.json") {
                            @Override
                            public Actor hit(float x, float y, boolean touchable) {
                                return null;
                            }
                        };
                        qigan.setPosition(291, getHeight() - 405 - qigan.getHeight());
                        addActor(qigan);
                        qigan.playAnimation("idle3", true);

                        // The bird is made final so the repeating action below can refer to it.
                        final AnimGroup bird = new AnimGroup("main/anims/others/qiniao.json") {
                            @Override
                            public Actor hit(float x, float y, boolean touchable) {
                                return null;
                            }
                        };
                        bird.setPosition(700, getHeight() - 340 - bird.getHeight());
                        addActor(bird);
                        bird.playAnimation("idle", true);
                        // Every 3 seconds the bird plays one of two jumps, picked by whether a
                        // random value from 0 to 9 is even, and then returns to idle. A repeat
                        // count of -1 means the action loops forever until the bird's own actions
                        // are cleared.
                        bird.addAction(Actions.repeat(-1, Actions.delay(3f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                bird.playAnimationThen(new Random().nextInt(10) % 2 == 0 ? "jump1" : "jump2", false, new Runnable() {
                                    @Override
                                    public void run() {
                                        bird.playAnimation("idle", true);
                                    }
                                });
                            }
                        }))));

                        // Added after the house so it draws in front; its hit returns null, so it
                        // never blocks taps on the house.
                        DisposableImage prospect = new DisposableImage("main/imgs/bg_rz_prospect.png") {
                            @Override
                            public Actor hit(float x, float y, boolean touchable) {
                                return null;
                            }
                        };
                        addActor(prospect);
                        prospect.setPosition(67, getHeight() - prospect.getHeight() - 569);

                        break;
                    }
                    case MA:
                    {
                        // This is the only backdrop placed from the bottom, at a fixed (79, 160).
                        DisposableImage background = new DisposableImage("main/imgs/bg_ma.png");
                        addActor(background);
                        background.setPosition(79, 160);

                        houseActor = new AnimGroup("main/anims/others/shuxue.json");
                        addActor(houseActor);

                        break;
                    }
                    case EN:
                    {
                        DisposableImage background = new DisposableImage("main/imgs/bg_en.png");
                        addActor(background);
                        background.setPosition(91, getHeight() - background.getHeight() - 408);

                        houseActor = new AnimGroup("main/anims/others/yingyu_jianzhu.json");
                        addActor(houseActor);

                        // Added after the house so it draws in front of it.
                        DisposableImage prospect = new DisposableImage("main/imgs/bg_en_prospect.png");
                        addActor(prospect);
                        prospect.setPosition(168, getHeight() - prospect.getHeight() - 532);

                        break;
                    }
                    case LO:
                    {
                        DisposableImage background = new DisposableImage("main/imgs/bg_lo.png");
                        addActor(background);
                        background.setPosition(109, getHeight() - background.getHeight() - 385);

                        houseActor = new AnimGroup("main/anims/others/luoji.json");
                        addActor(houseActor);

                        break;
                    }
                    case SONG:
                    {
                        // SONG uses BuildingAnimGroup, the only house whose click chooses between
                        // a left and a right door by the half of its width that was tapped.
                        houseActor = new BuildingAnimGroup("main/anims/others/erge.json");
                        addActor(houseActor);
                        break;
                    }
                    case STORY:
                    {
                        houseActor = new AnimGroup("main/anims/others/gushi.json");
                        addActor(houseActor);
                        break;
                    }
                    case PY:
                    {
                        DisposableImage background = new DisposableImage("main/imgs/bg_py.png");
                        addActor(background);
                        background.setPosition(136, getHeight() - background.getHeight() - 289);

                        houseActor = new AnimGroup("main/anims/others/pinyin_jianzhu.json");
                        addActor(houseActor);

                        // Loops idle1 and, every 3 seconds, plays idle2 once before returning to
                        // idle1.
                        AnimGroup qiaoqiao = new AnimGroup("main/anims/others/qiaoqiaob.json");
                        qiaoqiao.setPosition(119, getHeight() - qiaoqiao.getHeight() - 457);
                        addActor(qiaoqiao);
                        qiaoqiao.playAnimation("idle1", true);
                        qiaoqiao.addAction(Actions.repeat(-1, Actions.delay(3f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                qiaoqiao.playAnimationThen("idle2", false, new Runnable() {
                                    @Override
                                    public void run() {
                                        qiaoqiao.playAnimation("idle1", true);
                                    }
                                });
                            }
                        }))));

                        // hit returns null, so this decoration never takes taps.
                        final AnimGroup pinyinO = new AnimGroup("main/anims/others/pinyingO.json") {
                            @Override
                            public Actor hit(float x, float y, boolean touchable) {
                                return null;
                            }
                        };
                        pinyinO.setPosition(692, getHeight() - pinyinO.getHeight() - 322);
                        addActor(pinyinO);
                        pinyinO.playAnimation("idle1", true);
                        pinyinO.addAction(Actions.repeat(-1, Actions.delay(3f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // An even or odd random value from 0 to 9 gives roughly equal odds
                                // of happy and idle2.
                                pinyinO.playAnimationThen(new Random().nextInt(10) % 2 == 0 ? "happy" : "idle2", false, new Runnable() {
                                    @Override
                                    public void run() {
                                        pinyinO.playAnimation("idle1", true);
                                    }
                                });
                            }
                        }))));

                        break;
                    }
                }
                // This setup is shared by every house: a name, a position taken from the
                // SceneType's housePosition, the idle loop, and the click handler below.
                houseActor.setName("house");
                houseActor.setPosition(sceneType.housePosition.x, sceneType.housePosition.y);
                houseActor.playAnimation("idle", true);

                houseActor.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent inputEvent, float x, float y) {
                        // The tap is ignored unless the house is in its idle loop, so a second tap
                        // during the door animation does nothing until idle is restored.
                        if (houseActor.getMainActor().getCurrentAnimation().equalsIgnoreCase("idle")) {
                            // Background music and every tracked sound stop before the button
                            // sound, so only the entry sounds are heard.
                            AssetLoader.getInstance().stopBgm();
                            // The dog is returned to its idle loop before the house opens.
                            if (dog != null) {
                                dog.playAnimation("idle", true);
                                dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0);
                            }
                            stopSounds();
                            voice = AssetLoader.getInstance().load("music/voice/sfx_button_in.mp3");
                            if (voice != null) {
                                voice.play();
                                playingSounds.add(voice);
                            }
                            // A per-user, per-scene boolean stored under keyPrefix + uid + scene
                            // name records whether the link button has been shown. For MA and LO
                            // only, on the first tap outside examine mode, the flag is written and
                            // flushed before the button appears, so the button shows at most once
                            // per user and scene even if the flow is interrupted.
                            Preferences preferences = Prefs.getPreferences();
                            boolean show = preferences.getBoolean(Prefs.keyPrefix + UserInfo.get().getUid() + sceneType.name(), false);
                            if ((sceneType == SceneType.MA || sceneType == SceneType.LO) && !show && !ExamineState.getInstance().isExamine()) {
                                preferences.putBoolean(Prefs.keyPrefix + UserInfo.get().getUid() + sceneType.name(), true);
                                preferences.flush();
                                // The scene stops taking touches while the link button is up;
                                // resumeScene turns touch back on.
                                HouseScene.this.setTouchable(Touchable.disabled);
                                Subject linkSubject = sceneType == SceneType.MA ? Subject.MA : Subject.LO;
                                final SceneLinkButton linkButton = new SceneLinkButton(linkSubject);
                                HouseScene.this.getStage().addActor(linkButton);
                                // Runs when the link button completes. If the scene has left the
                                // stage in the meantime, nothing happens. The scene entry is
                                // recorded only while the stored count for the button's scene type
                                // still equals Prefs.initialCount, which is also the default when
                                // no count is stored.
                                linkButton.setOnComplete(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (HouseScene.this.getStage() != null) {
                                            Preferences preferences = Prefs.getPreferences();
                                            if (UserInfo.get() != null && Prefs.initialCount == preferences.getInteger(Prefs.countKeyPrefix + linkButton.sceneType.name() + UserInfo.get().getUid(), Prefs.initialCount)) {
                                                Session.getInstance().recordSceneEntered(linkButton.sceneType, UserInfo.get().getUid());
                                            }
                                            // Touch is disabled on the whole stage root, not just
                                            // this group, for the door and run animation;
                                            // resumeScene and playEntrance re-enable it.
                                            HouseScene.this.getStage().getRoot().setTouchable(Touchable.disabled);

                                            voice = AssetLoader.getInstance().load("music/voice/sfx_kaimen.mp3");
                                            if (voice != null) {
                                                voice.play();
                                                playingSounds.add(voice);
                                            }
                                            // The door opens with idle2, and the dog runs in only
                                            // after that animation finishes.
                                            houseActor.playAnimationThen("idle2", false, new Runnable() {

                                                @Override
                                                public void run() {
                                                    voice = AssetLoader.getInstance().load("music/voice/sfx_kaimenhou_paojinqu.mp3");
                                                    if (voice != null) {
                                                        voice.play();
                                                        playingSounds.add(voice);
                                                    }
                                                    // The standing dog is hidden and the running copy
                                                    // takes its place; runningDog is created here only
                                                    // if it is still null.
                                                    if (dog != null) {
                                                        dog.setVisible(false);
                                                        dog.clearActions();
                                                    }
                                                    if (runningDog == null) {
                                                        runningDog = new AnimGroup("main/anims/others/dog_side.json");
                                                        runningDog.setOrigin(Align.center);
                                                        addActor(runningDog);
                                                    }
                                                    runningDog.clearActions();
                                                    runningDog.playAnimation("run", true);
                                                    runningDog.setVisible(true);

                                                    // The running dog is flipped by default and
                                                    // unflipped below when the door lies at a larger x
                                                    // than the standing dog.
                                                    runningDog.getMainActor().getSkeleton().setFlipX(true);
                                                    // Shrinks to 0.8 over one second while running;
                                                    // resumeScene scales it back to 1 on the way out.
                                                    runningDog.addAction(Actions.scaleTo(0.8f, 0.8f, 1));
                                                    // For the two-door building the target is written
                                                    // into sceneType.videoPosition: x is the house x
                                                    // plus 96 for the left half or plus 645 for the
                                                    // right half, and y is 130 above the house.
                                                    // SceneType is an enum, so this vector belongs to
                                                    // the shared constant and the value persists for
                                                    // later scenes of the same type.
                                                    if (houseActor instanceof BuildingAnimGroup) {
                                                        if (x <= houseActor.getWidth() / 2f) {
                                                            sceneType.videoPosition.x = 96 + houseActor.getX();
                                                            sceneType.videoPosition.y = houseActor.getY() + 130;
                                                        } else {
                                                            sceneType.videoPosition.x = 645 + houseActor.getX();
                                                            sceneType.videoPosition.y = houseActor.getY() + 130;
                                                        }
                                                    }
                                                    // Compares against the standing dog's x even though
                                                    // it is hidden, because the running dog's start
                                                    // position is not reset here.
                                                    if (sceneType.videoPosition.x > dog.getX()) {
                                                        runningDog.getMainActor().getSkeleton().setFlipX(false);
                                                    }
                                                    // Run time is the horizontal distance divided by 300
                                                    // units per second; a door 600 units from the dog
                                                    // takes 2 seconds. onSelect fires only when the dog
                                                    // arrives.
                                                    runningDog.addAction(Actions.sequence(
                                                            Actions.moveTo(sceneType.videoPosition.x, sceneType.videoPosition.y, Math.abs(sceneType.videoPosition.x - dog.getX()) / 300f),
                                                            Actions.run(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // dogReturning is set only when a listener exists,
                                                                    // so resumeScene runs the dog back out only after a
                                                                    // selection was actually reported.
                                                                    if (selectListener != null) {
                                                                        dogReturning = true;
                                                                        if (houseActor instanceof BuildingAnimGroup) {
                                                                            if (x <= houseActor.getWidth() / 2f) {
                                                                                selectListener.onSelect(sceneType, Subject.EGZH);
                                                                            } else {
                                                                                selectListener.onSelect(sceneType, Subject.EGEN);
                                                                            }
                                                                        } else {
                                                                            selectListener.onSelect(sceneType, null);
                                                                        }
                                                                    }
                                                                }
                                                            })
                                                    ));

                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // This branch covers every other tap: non-MA/LO scenes, MA or LO
                                // after the first visit, and taps while in examine mode.
                                HouseScene.this.getStage().getRoot().setTouchable(Touchable.disabled);
                                voice = AssetLoader.getInstance().load("music/voice/sfx_kaimen.mp3");
                                if (voice != null) {
                                    voice.play();
                                    playingSounds.add(voice);
                                }
                                // The two-door building opens idle_L or idle_R depending on which
                                // half of its width was tapped, and other houses use idle2.
                                // Example: with a house width of 1000, a tap at x 400 is in the
                                // left half, so idle_L plays and Subject.EGZH is reported later.
                                String idle2 = "idle2";
                                if (houseActor instanceof BuildingAnimGroup) {
                                    if (x <= houseActor.getWidth() / 2f) {
                                        idle2 = "idle_L";
                                    } else {
                                        idle2 = "idle_R";
                                    }
                                }
                                houseActor.playAnimationThen(idle2, false, new Runnable() {

                                    @Override
                                    public void run() {
                                        voice = AssetLoader.getInstance().load("music/voice/sfx_kaimenhou_paojinqu.mp3");
                                        if (voice != null) {
                                            voice.play();
                                            playingSounds.add(voice);
                                        }
                                        if (dog != null) {
                                            dog.setVisible(false);
                                            dog.clearActions();
                                        }
                                        if (runningDog == null) {
                                            runningDog = new AnimGroup("main/anims/others/dog_side.json");
                                            runningDog.setOrigin(Align.center);
                                            addActor(runningDog);
                                        }
                                        runningDog.clearActions();
                                        runningDog.playAnimation("run", true);
                                        runningDog.setVisible(true);

                                        runningDog.getMainActor().getSkeleton().setFlipX(true);
                                        runningDog.addAction(Actions.scaleTo(0.8f, 0.8f, 1));
                                        // Same door targets as in the link-button path, but here
                                        // the y offset is 30 above the house.
                                        if (houseActor instanceof BuildingAnimGroup) {
                                            if (x <= houseActor.getWidth() / 2f) {
                                                sceneType.videoPosition.x = 96 + houseActor.getX();
                                                sceneType.videoPosition.y = houseActor.getY() + 30;
                                            } else {
                                                sceneType.videoPosition.x = 645 + houseActor.getX();
                                                sceneType.videoPosition.y = houseActor.getY() + 30;
                                            }
                                        }
                                        if (sceneType.videoPosition.x > dog.getX()) {
                                            runningDog.getMainActor().getSkeleton().setFlipX(false);
                                        }
                                        // Run time is again distance over 300 units per second;
                                        // nothing is reported until the dog reaches the door.
                                        runningDog.addAction(Actions.sequence(
                                                Actions.moveTo(sceneType.videoPosition.x, sceneType.videoPosition.y, Math.abs(sceneType.videoPosition.x - dog.getX()) / 300f),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Slows the house's main actor to a 0.2 time scale
                                                        // once the dog arrives and before the selection is
                                                        // reported.
                                                        houseActor.getMainActor().setTimeScale(0.2f);
                                                        if (selectListener != null) {
                                                            dogReturning = true;
                                                            if (houseActor instanceof BuildingAnimGroup) {
                                                                if (x <= houseActor.getWidth() / 2f) {
                                                                    selectListener.onSelect(sceneType, Subject.EGZH);
                                                                } else {
                                                                    selectListener.onSelect(sceneType, Subject.EGEN);
                                                                }
                                                            } else {
                                                                selectListener.onSelect(sceneType, null);
                                                            }
                                                        }
                                                    }
                                                })
                                        ));

                                    }
                                });
                            }

                        }
                    }
                });
            } else {
                // VIDEO has no house; a display image, the VideoCharacter and a foreground image
                // are stacked in that order, so the foreground draws over the character.
                DisposableImage display = new DisposableImage("main/imgs/bg_bk.png");
                addActor(display);
                display.setPosition(61, getHeight() - display.getHeight() - 512);

                videoActor = new VideoCharacter();
                videoActor.setPosition(94, getHeight() - videoActor.getHeight() - 86);
                addActor(videoActor);

                // The character's callback clears this group's pending actions, such as the
                // delayed second welcome voice or delayed video start, settles the dog to idle,
                // and passes its Subject straight to the select listener.
                videoActor.setCallback(new VideoCharacter.Callback() {
                    @Override
                    public void onSubject(Subject subject) {
                        HouseScene.this.clearActions();
                        if (dog != null) {
                            dog.playAnimation("idle", true);
                            dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0f);
                        }
                        if (selectListener != null) {
                            selectListener.onSelect(sceneType, subject);
                        }
                    }
                });
                DisposableImage prospect = new DisposableImage("main/imgs/bg_bk_prospect.png");
                addActor(prospect);
                prospect.setPosition(65, getHeight() - prospect.getHeight() - 567);
            }

            // Both dogs are created hidden, and playEntrance or runDogEnterFromLeft/Right makes
            // one of them visible. dogClick is not attached here; the entry methods add it.
            dog = new AnimGroup("main/anims/others/gou.json");
            dog.setName("main/anims/others/gou.json");
            dog.setOrigin(Align.center);
            dog.setVisible(false);
            addActor(dog);

            runningDog = new AnimGroup("main/anims/others/dog_side.json");
            runningDog.setName("main/anims/others/dog_side.json");
            runningDog.setOrigin(Align.center);
            runningDog.setVisible(false);
            addActor(runningDog);

            // Added last so the label sits above everything built above.
            addSubjectLabel(subject);
        }
    }

    /**
     * Handles taps on the ground in group coordinates. A tap inside the dog's bounds counts as a
     * dog tap. A tap below y 140 makes an idle, visible dog run so it ends centred on the tap x,
     * and it then reacts as if tapped. Other taps do nothing here.
     */
    ClickListener backgroundClick = new ClickListener() {
        @Override
        public void clicked(InputEvent inputEvent, float x, float y) {
            if (x >= dog.getX() && x <= dog.getX() + dog.getWidth()
                    && y >= dog.getY() && y <= dog.getY() + dog.getHeight()) {
                dogClick.clicked(inputEvent, x, y);
            } else if (y < 140) {
                if (dog != null && dog.isVisible() && dog.getMainActor().getCurrentAnimation().equalsIgnoreCase("idle")) {
                    float dogX = dog.getX();
                    // The target x is the tap x minus half the dog's width. Example: dog at 829,
                    // width 200, tap at 400 gives a target of 300, so the dog takes the second
                    // branch toward smaller x and runs for |300 - 829| / 400 ≈ 1.32 s. If the dog
                    // is already exactly at the target, neither branch runs.
                    if (dogX < x - dog.getWidth() / 2f) {
                        dog.setVisible(false);
                        runningDog.clearActions();
                        runningDog.playAnimation("run", true);
                        runningDog.getMainActor().getSkeleton().setFlipX(false);
                        runningDog.setVisible(true);
                        voice = AssetLoader.getInstance().load("music/voice/sfx_gou_huanchangjing_pao.mp3");
                        if (voice != null) {
                            voice.play();
                            playingSounds.add(voice);
                        }
                        // The running copy starts from its own current position but moves at 400
                        // units per second measured from the standing dog's x.
                        runningDog.addAction(Actions.sequence(
                                Actions.moveTo(x - dog.getWidth() / 2f, dog.getY(), Math.abs(x - dog.getWidth() / 2f - dogX) / 400f),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The standing dog is moved to the run target before it is
                                        // shown again, so the two copies swap without a jump.
                                        dog.setPosition(x - dog.getWidth() / 2f, dog.getY());
                                        dog.setVisible(true);
                                        // Stopping sounds on arrival cuts the running sound before
                                        // dogClick starts a mood sound.
                                        stopSounds();
                                        runningDog.setVisible(false);
                                        // The standing dog's animation was idle before the run and
                                        // was not changed, so dogClick's idle check passes and a
                                        // mood plays.
                                        dogClick.clicked(inputEvent, x, y);
                                    }
                                })
                        ));
                    } else if (dogX > x - dog.getWidth() / 2f) {
                        dog.setVisible(false);
                        runningDog.clearActions();
                        runningDog.playAnimation("run", true);
                        // Running toward smaller x uses the flipped skeleton, the reverse of the
                        // branch above.
                        runningDog.getMainActor().getSkeleton().setFlipX(true);
                        runningDog.setVisible(true);
                        voice = AssetLoader.getInstance().load("music/voice/sfx_gou_huanchangjing_pao.mp3");
                        if (voice != null) {
                            voice.play();
                            playingSounds.add(voice);
                        }
                        runningDog.addAction(Actions.sequence(
                                Actions.moveTo(x - dog.getWidth() / 2f, dog.getY(), Math.abs(x - dog.getWidth() / 2f - dogX) / 400f),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopSounds();
                                        dog.setPosition(x - dog.getWidth() / 2f, dog.getY());
                                        dog.setVisible(true);
                                        runningDog.setVisible(false);
                                        dogClick.clicked(inputEvent, x, y);
                                    }
                                })
                        ));
                    }
                }
            }
        }
    };

    /**
     * Shuffles the shared mood list and uses its first entry for both the sound and the animation.
     * Nothing plays unless the dog's current animation is exactly idle; this check is
     * case-sensitive.
     */
    ClickListener dogClick = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // The shuffle happens even when the dog is busy; then it only reorders the list.
            dogMoods.shuffle();
            if (dog.getMainActor().getCurrentAnimation().equals("idle")) {
                switch (dogMoods.get(0)) {
                    case "bark":
                        voice = AssetLoader.getInstance().load("music/voice/sfx_goujiao_xin.mp3");
                        if (voice != null) {
                            voice.play();
                            playingSounds.add(voice);
                        }
                        break;
                    case "full":
                        voice = AssetLoader.getInstance().load("music/voice/sfx_goudaha_xin.mp3");
                        if (voice != null) {
                            voice.play();
                            playingSounds.add(voice);
                        }
                        break;
                    case "greed":
                        voice = AssetLoader.getInstance().load("music/voice/sfx_goutushe.mp3");
                        if (voice != null) {
                            voice.play();
                            playingSounds.add(voice);
                        }
                        break;
                }
                // The mood is queued on track 0 and also played through playAnimationThen, whose
                // callback restores the idle loop and queues idle again.
                dog.getMainActor().getAnimationState().addAnimation(0, dogMoods.get(0), false, 0);
                dog.playAnimationThen(dogMoods.get(0), false, new Runnable() {
                    @Override
                    public void run() {
                        dog.playAnimation("idle", true);
                        dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0f);
                    }
                });
            }
        }
    };

    /**
     * libGDX Sound.stop() with no id stops every playing instance of that sound, so duplicates in
     * the list are harmless. Clearing afterwards keeps the list from growing across plays.
     */
    void stopSounds() {
        for (Sound sound : playingSounds) {
            sound.stop();
        }
        playingSounds.clear();
    }

    /**
     * With preLoad true nothing happens. Otherwise the dog returns to idle, tracked sounds stop,
     * this group's own pending actions are cleared (children keep theirs), and a VIDEO scene stops
     * its character.
     */
    public void resetIdle(boolean preLoad) {
        if (!preLoad) {
            if (dog != null) {
                dog.playAnimation("idle", true);
            }
            stopSounds();
            clearActions();
            if (sceneType == SceneType.VIDEO && videoActor != null) {
                videoActor.stop();
            }
        }
    }

    /**
     * Re-enables touch on this group and on the stage root, which the entry and click paths
     * disable. A VIDEO character restarts only when its origin maps to positive x and y on the
     * stage. Calls getStage directly, so the group must be attached.
     */
    public void resumeScene() {
        HouseScene.this.setTouchable(Touchable.enabled);
        HouseScene.this.getStage().getRoot().setTouchable(Touchable.enabled);
        if (sceneType == SceneType.VIDEO && videoActor != null) {
            Vector2 v = videoActor.localToStageCoordinates(new Vector2(0, 0));
            if (0 < v.x && 0 < v.y) {
                videoActor.play();
            }
        }
        // If a selection was reported, the running dog reverses from the door back to the resting
        // spot (829, 65). It grows back to scale 1 over one second and is flipped according to
        // which side of x 829 it starts on.
        if (dog != null && runningDog != null && dogReturning) {
            runningDog.clearActions();
            dog.clearActions();
            dogReturning = false;
            dog.setVisible(false);
            runningDog.setVisible(true);
            runningDog.playAnimation("run", true);
            if (runningDog.getX() < 829) {
                runningDog.getMainActor().getSkeleton().setFlipX(false);
            } else {
                runningDog.getMainActor().getSkeleton().setFlipX(true);
            }
            // Door-close and run-out sounds start together and are both tracked.
            voice = AssetLoader.getInstance().load("music/voice/sfx_guanmen.mp3");
            if (voice != null) {
                voice.play();
                playingSounds.add(voice);
            }
            voice = AssetLoader.getInstance().load("music/voice/sfx_gou_wulipaochulai.mp3");
            if (voice != null) {
                voice.play();
                playingSounds.add(voice);
            }
            runningDog.addAction(Actions.parallel(
                    Actions.scaleTo(1, 1, 1),
                    Actions.sequence(
                            Actions.moveTo(829, 65, 1),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // The swap is skipped if something else already hid the
                                    // running dog; the house returns to idle either way.
                                    if (runningDog.isVisible()) {
                                        runningDog.setVisible(false);
                                        if (dog == null) {
                                            dog = new AnimGroup("main/anims/others/gou.json");
                                            addActor(dog);
                                        } else {
                                            // The standing dog is placed on the resting spot
                                            // before it is shown, matching where the running copy
                                            // stopped.
                                            dog.setPosition(829, 65);
                                        }
                                        dog.setVisible(true);
                                        dog.playAnimation("idle", true);
                                        dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0f);
                                    }
                                    if (houseActor != null) {
                                        houseActor.playAnimation("idle", true);
                                    }
                                }
                            })
                    )
            ));

        } else {

            // With no return trip pending, only the house is put back into its idle loop.
            if (houseActor != null) {
                houseActor.playAnimation("idle", true);
            }
        }
    }

    /**
     * First-appearance animation. The dog drops from above the top edge to (829, 65) while fading
     * in over 0.5 s, then plays jump_b, then hello with a mouth loop queued, along with the
     * welcome voice. returning suppresses the welcome voice for non-VIDEO scenes. Welcome voices
     * preloaded by pauseScene are unloaded first.
     */
    public void playEntrance(final boolean returning, final boolean quickReturn) {
        unloadWelcomeVoice();

        // The stage root is re-enabled at once, but this group's own touchable is set back to
        // enabled only in the delayed callback below, so the scene stays locked while the dog
        // greets if it was disabled earlier.
        HouseScene.this.getStage().getRoot().setTouchable(Touchable.enabled);
        if (houseActor != null) {
            houseActor.playAnimation("idle", true);
        }
        // The tap handler is added on each call.
        dog.addListener(dogClick);

        voice = AssetLoader.getInstance().load("music/voice/sfx_gou_chuxian.mp3");
        if (voice != null) {
            voice.play();
            playingSounds.add(voice);
        }
        runningDog.setVisible(false);
        runningDog.setPosition(829, 65);
        dog.setVisible(true);
        // The dog starts one dog-height above the top edge with alpha 0, so the parallel move and
        // fadeIn make it drop in while appearing.
        dog.setPosition(829, getHeight() + dog.getHeight());
        dog.playAnimation("jump_a", false);
        dog.getColor().a = 0;
        dog.addAction(Actions.parallel(
                Actions.sequence(
                        Actions.moveTo(829, 65, 0.5f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                dog.playAnimationThen("jump_b", false, new Runnable() {
                                    @Override
                                    public void run() {
                                        // VIDEO scenes always greet and play both halves of the
                                        // welcome through playWelcomeVoice, whether or not
                                        // returning is set.
                                        if (sceneType == SceneType.VIDEO) {
                                            dog.getMainActor().getAnimationState().addAnimation(0, "mouth", true, 0f);
                                            dog.playAnimationThen("hello", false, new Runnable() {
                                                @Override
                                                public void run() {
                                                    dog.playAnimation("idle", true);
                                                }
                                            });
                                            playWelcomeVoice();
                                        } else {

                                            if (!returning) {
                                                // Each listed type has its own welcome voice; any
                                                // other type falls back to the RZ voice.
                                                voice = AssetLoader.getInstance().load(
                                                        sceneType == SceneType.EN ? "music/voice/svo_welcome_en.mp3"
                                                                : sceneType == SceneType.RZ ? "music/voice/svo_welcome_rz.mp3"
                                                                : sceneType == SceneType.LO ? "music/voice/svo_welcome_lo.mp3"
                                                                : sceneType == SceneType.MA ? "music/voice/svo_welcome_ma.mp3"
                                                                : sceneType == SceneType.SONG ? "music/voice/svo_welcome_so.mp3"
                                                                : sceneType == SceneType.STORY ? "music/voice/svo_welcome_st.mp3"
                                                                : sceneType == SceneType.PY ? "music/voice/svo_welcome_py.mp3"
                                                                : "music/voice/svo_welcome_rz.mp3");
                                                if (voice != null) {
                                                    voice.play();
                                                    playingSounds.add(voice);
                                                }
                                            }
                                            dog.getMainActor().getAnimationState().addAnimation(0, "mouth", true, 0f);
                                            dog.playAnimationThen("hello", false, new Runnable() {
                                                @Override
                                                public void run() {
                                                    dog.playAnimation("idle", true);
                                                }
                                            });
                                        }
                                        // Delay before the dog settles and touch returns: 8.7 s
                                        // when returning without quickReturn, 4 s whenever
                                        // quickReturn is set, otherwise 7 s for VIDEO and 3 s for
                                        // the rest. For VIDEO the character starts playing only at
                                        // this point.
                                        dog.addAction(Actions.sequence(
                                                Actions.delay(returning && !quickReturn ? 8.7f : quickReturn ? 4 : sceneType == SceneType.VIDEO ? 7 : 3),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dog.playAnimation("idle", true);
                                                        dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0f);
                                                        HouseScene.this.setTouchable(Touchable.enabled);
                                                        if (sceneType == SceneType.VIDEO && videoActor != null) {
                                                            videoActor.play();
                                                        }
                                                    }
                                                })
                                        ));
                                    }
                                });

                            }
                        })
                ),
                Actions.fadeIn(0.5f)
        ));

    }

    /**
     * The whole welcome is skipped while the home screen's guide is showing. The right half
     * re-checks at the 3.5 s mark, so it is dropped if a guide appears in between. The delayed
     * action lives on this group, so pauseScene, resetIdle or a video subject selection cancel it
     * through clearActions.
     */
    void playWelcomeVoice() {
        // 播放左侧欢迎语音，3.5秒后播放右侧欢迎语音
        if (!isStageBusy()) {
            stopSounds();
            voice = AssetLoader.getInstance().load("music/voice/svo_welcome_bk_left.mp3");
            if (voice != null) {
                voice.play();
                playingSounds.add(voice);
            }
            addAction(Actions.delay(3.5f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (!isStageBusy()) {
                        voice = AssetLoader.getInstance().load("music/voice/svo_welcome_bk_right.mp3");
                        if (voice != null) {
                            voice.play();
                            playingSounds.add(voice);
                        }
                    }
                }
            })));
        }
    }

    /**
     * Chooses the same voice path per sceneType that the entry methods play; VIDEO needs both
     * halves. pauseScene calls it so the next entry's voice is preloaded, and each entry method
     * calls unloadWelcomeVoice first.
     */
    private void preloadWelcomeVoice() {
        if (SceneType.EN.equals(sceneType)) {
            AssetLoader.getInstance().preload("music/voice/svo_welcome_en.mp3");
        } else if (SceneType.MA.equals(sceneType)) {
            AssetLoader.getInstance().preload("music/voice/svo_welcome_ma.mp3");
        } else if (SceneType.RZ.equals(sceneType)) {
            AssetLoader.getInstance().preload("music/voice/svo_welcome_rz.mp3");
        } else if (SceneType.LO.equals(sceneType)) {
            AssetLoader.getInstance().preload("music/voice/svo_welcome_lo.mp3");
        } else if (SceneType.PY.equals(sceneType)) {
            AssetLoader.getInstance().preload("music/voice/svo_welcome_py.mp3");
        } else if (SceneType.SONG.equals(sceneType)) {
            AssetLoader.getInstance().preload("music/voice/svo_welcome_so.mp3");
        } else if (SceneType.STORY.equals(sceneType)) {
            AssetLoader.getInstance().preload("music/voice/svo_welcome_st.mp3");
        } else if (SceneType.VIDEO.equals(sceneType)) {
            AssetLoader.getInstance().preload("music/voice/svo_welcome_bk_left.mp3");
            AssetLoader.getInstance().preload("music/voice/svo_welcome_bk_right.mp3");
        }
    }
    /**
     * Mirrors preloadWelcomeVoice and releases the same paths; a type not listed does nothing.
     */
    private void unloadWelcomeVoice() {
        if (SceneType.EN.equals(sceneType)) {
            AssetLoader.getInstance().unload("music/voice/svo_welcome_en.mp3");
        } else if (SceneType.MA.equals(sceneType)) {
            AssetLoader.getInstance().unload("music/voice/svo_welcome_ma.mp3");
        } else if (SceneType.RZ.equals(sceneType)) {
            AssetLoader.getInstance().unload("music/voice/svo_welcome_rz.mp3");
        } else if (SceneType.LO.equals(sceneType)) {
            AssetLoader.getInstance().unload("music/voice/svo_welcome_lo.mp3");
        } else if (SceneType.PY.equals(sceneType)) {
            AssetLoader.getInstance().unload("music/voice/svo_welcome_py.mp3");
        } else if (SceneType.SONG.equals(sceneType)) {
            AssetLoader.getInstance().unload("music/voice/svo_welcome_so.mp3");
        } else if (SceneType.STORY.equals(sceneType)) {
            AssetLoader.getInstance().unload("music/voice/svo_welcome_st.mp3");
        } else if (SceneType.VIDEO.equals(sceneType)) {
            AssetLoader.getInstance().unload("music/voice/svo_welcome_bk_left.mp3");
            AssetLoader.getInstance().unload("music/voice/svo_welcome_bk_right.mp3");
        }
    }

    /**
     * Puts the scene at rest: preloads the next welcome voice, stops tracked sounds, drops this
     * group's pending actions, and forgets any pending dog return so resumeScene will not run it.
     * A VIDEO character is also stopped.
     */
    public void pauseScene() {
        preloadWelcomeVoice();
        stopSounds();
        clearActions();
        dogReturning = false;
        if (sceneType == SceneType.VIDEO && videoActor != null) {
            videoActor.stop();
        }
    }

    /**
     * True only when the group is attached to a HomeScreen stage that reports a guide showing.
     * While it is true, welcome and running voices are muted, and the VIDEO entries skip the
     * delayed video start.
     */
    boolean isStageBusy() {
        return getStage() != null && getStage() instanceof HomeScreen && ((HomeScreen) getStage()).isGuideShowing();
    }

    /**
     * Alternate entry: the running dog comes in from beyond the right edge at 600 units per second
     * to (829, 65), then is swapped for the standing dog, which gets dogClick and greets. The
     * label is moved to the front first, so the incoming dog passes behind it.
     */
    public void runDogEnterFromRight() {
        unloadWelcomeVoice();
        dog.clearActions();
        if (houseActor != null) {
            houseActor.playAnimation("idle", true);
        }
        if (subjectLabel != null) {
            subjectLabel.toFront();
        }
        runningDog.clearActions();
        // Starts two running-dog widths past the group's width. Example: with group width 1280 and
        // dog width 150, the start x is 1580, and the run takes |829 - 1580| / 600 ≈ 1.25 s.
        runningDog.setPosition(getWidth() + runningDog.getWidth() * 2, 65);
        runningDog.setVisible(true);
        runningDog.setScale(1);
        runningDog.getMainActor().getSkeleton().setFlipX(true);
        runningDog.playAnimation("run", true);
        if (!isStageBusy()) {
            voice = AssetLoader.getInstance().load("music/voice/sfx_gou_huanchangjing_pao.mp3");
            if (voice != null) {
                voice.play();
                playingSounds.add(voice);
            }
        }
        runningDog.addAction(Actions.sequence(
                Actions.moveTo(829, 65, Math.abs(829 - runningDog.getX()) / 600f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // If the running dog was hidden while it ran, nothing is swapped and no
                        // greeting happens.
                        if (runningDog.isVisible()) {
                            runningDog.setVisible(false);
                            dog.clearActions();
                            dog.setVisible(true);
                            dog.addListener(dogClick);
                            dog.setPosition(829, 65);
                            // VIDEO with no guide showing: the dog greets, both welcome halves
                            // play, and 5 s after hello ends the video starts and touch returns.
                            // With a guide showing, the dog only greets and touch returns as soon
                            // as hello ends; the video is not started here.
                            if (sceneType == SceneType.VIDEO) {
                                if (!isStageBusy()) {
                                    dog.getMainActor().getAnimationState().addAnimation(0, "mouth", true, 0f);
                                    dog.playAnimationThen("hello", false, new Runnable() {
                                        @Override
                                        public void run() {
                                            dog.playAnimation("idle", true);
                                            // This delay is added to the group, not the dog, so a
                                            // clearActions on the scene, for example from
                                            // pauseScene, cancels the video start.
                                            addAction(Actions.delay(5, Actions.run(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (sceneType == SceneType.VIDEO && videoActor != null) {
                                                        videoActor.play();
                                                    }
                                                    dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0);
                                                    HouseScene.this.setTouchable(Touchable.enabled);
                                                }
                                            })));
                                        }
                                    });
                                    playWelcomeVoice();
                                } else {
                                    dog.getMainActor().getAnimationState().addAnimation(0, "mouth", true, 0f);
                                    dog.playAnimationThen("hello", false, new Runnable() {
                                        @Override
                                        public void run() {
                                            setTouchable(Touchable.enabled);
                                            dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0f);
                                            dog.playAnimation("idle", true);
                                        }
                                    });
                                }
                            } else {
                                // Other types: hello then idle. The mouth loop is queued after
                                // hello starts, touch returns after 3 s through an action on the
                                // dog, and the type's welcome voice plays unless a guide is
                                // showing.
                                dog.playAnimationThen("hello", false, new Runnable() {
                                    @Override
                                    public void run() {
                                        dog.playAnimation("idle", true);
                                    }
                                });

                                dog.getMainActor().getAnimationState().addAnimation(0, "mouth", true, 0f);
                                // This timer runs independently of the hello animation, so touch
                                // returns after 3 s even if hello is longer.
                                dog.addAction(Actions.delay(3, Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        dog.playAnimation("idle", true);
                                        dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0);
                                        HouseScene.this.setTouchable(Touchable.enabled);
                                    }
                                })));

                                if (!isStageBusy()) {
                                    // Each listed type has its own welcome voice, and any other
                                    // type gets the RZ voice, as in playEntrance.
                                    voice = AssetLoader.getInstance().load(
                                            sceneType == SceneType.EN ? "music/voice/svo_welcome_en.mp3"
                                                    : sceneType == SceneType.RZ ? "music/voice/svo_welcome_rz.mp3"
                                                    : sceneType == SceneType.LO ? "music/voice/svo_welcome_lo.mp3"
                                                    : sceneType == SceneType.MA ? "music/voice/svo_welcome_ma.mp3"
                                                    : sceneType == SceneType.SONG ? "music/voice/svo_welcome_so.mp3"
                                                    : sceneType == SceneType.STORY ? "music/voice/svo_welcome_st.mp3"
                                                    : sceneType == SceneType.PY ? "music/voice/svo_welcome_py.mp3"
                                                    : "music/voice/svo_welcome_rz.mp3");
                                    if (voice != null) {
                                        voice.play();
                                        playingSounds.add(voice);
                                    }
                                }
                            }

                        }
                    }
                })
        ));
    }

    /**
     * The same entry sequence as runDogEnterFromRight, but the running dog starts two widths left
     * of x 0 and is unflipped; the label is not moved to the front here. Example: with dog width
     * 150, the start x is -300 and the run takes 1129 / 600 ≈ 1.88 s.
     */
    public void runDogEnterFromLeft() {
        unloadWelcomeVoice();

        if (houseActor != null) {
            houseActor.playAnimation("idle", true);
        }

        // Pending dog actions, such as an earlier settle timer, are cleared so they cannot
        // re-enable touch or reset animations during this entry.
        dog.clearActions();

        runningDog.clearActions();
        runningDog.setPosition(-runningDog.getWidth() * 2, 65);
        runningDog.setVisible(true);
        runningDog.setScale(1);
        runningDog.getMainActor().getSkeleton().setFlipX(false);
        runningDog.playAnimation("run", true);
        if (!isStageBusy()) {
            voice = AssetLoader.getInstance().load("music/voice/sfx_gou_huanchangjing_pao.mp3");
            if (voice != null) {
                voice.play();
                playingSounds.add(voice);
            }
        }

        runningDog.addAction(Actions.sequence(
                Actions.moveTo(829, 65, Math.abs(829 - runningDog.getX()) / 600f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // The swap and greeting are the same as in runDogEnterFromRight, except
                        // the standing dog is positioned before it is made visible.
                        if (runningDog.isVisible()) {
                            runningDog.setVisible(false);
                            dog.clearActions();
                            dog.setPosition(829, 65);
                            dog.setVisible(true);
                            dog.addListener(dogClick);
                            // VIDEO follows the same guide-dependent split as the right-hand
                            // entry: full greeting, both welcome halves and a delayed video start,
                            // or only a greeting when a guide is showing.
                            if (sceneType == SceneType.VIDEO) {
                                if (!isStageBusy()) {
                                    dog.getMainActor().getAnimationState().addAnimation(0, "mouth", true, 0f);
                                    dog.playAnimationThen("hello", false, new Runnable() {
                                        @Override
                                        public void run() {
                                            dog.playAnimation("idle", true);
                                            // The 5 s delay after hello is added to the group, so
                                            // clearing the scene's actions cancels the video start
                                            // and the touch re-enable.
                                            addAction(Actions.delay(5, Actions.run(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (sceneType == SceneType.VIDEO && videoActor != null) {
                                                        videoActor.play();
                                                    }
                                                    dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0);
                                                    HouseScene.this.setTouchable(Touchable.enabled);
                                                }
                                            })));
                                        }
                                    });
                                    playWelcomeVoice();
                                } else {
                                    dog.getMainActor().getAnimationState().addAnimation(0, "mouth", true, 0f);
                                    dog.playAnimationThen("hello", false, new Runnable() {
                                        @Override
                                        public void run() {
                                            setTouchable(Touchable.enabled);
                                            dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0f);
                                            dog.playAnimation("idle", true);
                                        }
                                    });
                                }
                            } else {
                                dog.playAnimationThen("hello", false, new Runnable() {
                                    @Override
                                    public void run() {
                                        dog.playAnimation("idle", true);
                                    }
                                });
                                // The mouth loop is queued after hello starts; the 3 s timer on
                                // the dog then resets idle and re-enables touch on this group.
                                dog.getMainActor().getAnimationState().addAnimation(0, "mouth", true, 0f);
                                dog.addAction(Actions.delay(3, Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        dog.playAnimation("idle", true);
                                        dog.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0);
                                        HouseScene.this.setTouchable(Touchable.enabled);
                                    }
                                })));

                                // The welcome voice is muted while a guide is showing; the
                                // animations above still run.
                                if (!isStageBusy()) {
                                    voice = AssetLoader.getInstance().load(
                                            sceneType == SceneType.EN ? "music/voice/svo_welcome_en.mp3"
                                                    : sceneType == SceneType.RZ ? "music/voice/svo_welcome_rz.mp3"
                                                    : sceneType == SceneType.LO ? "music/voice/svo_welcome_lo.mp3"
                                                    : sceneType == SceneType.MA ? "music/voice/svo_welcome_ma.mp3"
                                                    : sceneType == SceneType.SONG ? "music/voice/svo_welcome_so.mp3"
                                                    : sceneType == SceneType.STORY ? "music/voice/svo_welcome_st.mp3"
                                                    : sceneType == SceneType.PY ? "music/voice/svo_welcome_py.mp3"
                                                    : "music/voice/svo_welcome_rz.mp3");
                                    if (voice != null) {
                                        voice.play();
                                        playingSounds.add(voice);
                                    }
                                }
                            }

                        }
                    }
                })
        ));
    }

}
