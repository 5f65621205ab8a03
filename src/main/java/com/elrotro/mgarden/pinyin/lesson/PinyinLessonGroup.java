/*
 * Builds one pinyin lesson unit as a scene2d Group: a background, a randomly picked table picture,
 * a unit title, and one button per NavTarget entry, either a syllable button or an exercise
 * button. setData reads payment, the parent-lock preference and chapter progress, and
 * refreshButtons turns them into a DownloadState for each button and reports a unit-level state to
 * a PinyinChartScreen stage. One shared gesture listener turns taps into shake and voice feedback,
 * a payment dialog, a download, or the start of a lesson, and turns long presses into deleting the
 * installed unit. A download either moves a dex file into place or unzips an archive into
 * classesDir, then refreshes the buttons on the render thread. playEntranceAnimation drops the
 * title in and then starts a looping action that speaks the syllables in turn.
 */
package com.elrotro.mgarden.pinyin.lesson;


import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.course.FufeiDialog;
import com.elrotro.mgarden.course.BaseLessonScreen;
import com.elrotro.mgarden.ad.screen.ConfirmDialog;
import com.elrotro.mgarden.ad.popup.MessageDialog;
import com.elrotro.mgarden.ui.video.VideoDialog;
import com.elrotro.mgarden.utils.FileUtils;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.classdata.ExamineState;
import com.elrotro.mgarden.utils.classdata.FileUtil;
import com.elrotro.mgarden.utils.classdata.LockBits;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.SpineActor;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.utils.platform.ChangeNotifier;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

/**
 * The group's name, set from lsnName, is the key for everything else: ClassManager lookups, the
 * install folder under classesDir, the title index parsed in setupTitle and the numeric cid parsed
 * in refreshButtons. All of these expect a name of the form "l00py" followed by a number.
 */
public class PinyinLessonGroup extends Group implements Disposable {

    /**
     * Root folder of installed units. Each unit is in classesDir + name, and refreshButtons treats
     * the unit as downloaded only when classesDir/name/name.dex exists.
     */
    final static String classesDir = AppInfo.getPlatform().getRootPath() + "classes" + File.separator;
    /**
     * Table pictures chosen by entry count: exactly 3 entries use pics3, exactly 4 use pics4, and
     * any other count uses pics5. The constructor argument is only the starting capacity.
     */
    private static Array<String> pics4 = new Array<>(4);
    private static Array<String> pics3 = new Array<>(1);
    private static Array<String> pics5 = new Array<>(3);

    /**
     * Shared by all instances. A new voice prompt starts only when the previous one is no longer
     * in the stage's music list, so repeated taps do not layer prompts on top of each other.
     */
    private static Music voiceMusic;

    static {
        pics4.add("classes/pinyin/imgs/pic_table_first_4.png");
        pics4.add("classes/pinyin/imgs/pic_table_second_4.png");
        pics4.add("classes/pinyin/imgs/pic_table_third_4.png");
        pics4.add("classes/pinyin/imgs/pic_table_fourth_4.png");
        pics3.add("classes/pinyin/imgs/pic_table_first_3.png");
        pics5.add("classes/pinyin/imgs/pic_table_first_5.png");
        pics5.add("classes/pinyin/imgs/pic_table_second_5.png");
        pics5.add("classes/pinyin/imgs/pic_table_fourth_5.png");
    }

    private ClassManager.Subject courseType;
    private DisposableImage titleImage;
    /**
     * Lock bytes loaded per user and subject. refreshButtons reads bit cid - 1 of them only while
     * prntLockOpen is true.
     */
    private byte[] prntKeys;
    private boolean prntLockOpen;
    private boolean disposed;
    private ProgressCoverActor progressBar;
    /**
     * The call currently in flight, or null when nothing is downloading. The tap handler uses this
     * to choose between starting and cancelling, and every download callback compares its task
     * with it so that results from an older call are ignored.
     */
    private okhttp3.Call downloadTask;
    /**
     * True from the moment unzipping starts until it succeeds or fails. While it is set, taps and
     * long presses do nothing, and the progress label shows the unzip wording instead of the
     * download wording.
     */
    private boolean unzipping;
    private NativeLabel progressLabel;
    /**
     * Highest chapter number completed in this unit, filled in by setData. Button i counts as
     * unlocked once this value is at least i * 3.
     */
    private int maxCompletedChapter = 0;
    /**
     * Set from setData's n. When the parent lock is off, units whose cid is at most chapterCount +
     * 1 are open.
     */
    private int chapterCount = 0;
    private Array<SyllableButton> syllableButtons;
    private NavTarget[] lessonItems;
    private NativeFont font;
    private String unitName;

    /**
     * Builds the static layout only. Button states stay at their defaults until setData calls
     * refreshButtons. The items array decides which buttons exist, what labels they have and where
     * they sit.
     */
    public PinyinLessonGroup(NativeFont font, String uname, String lsnName, NavTarget... items) {
        syllableButtons = new Array<SyllableButton>(items.length - 1);
        this.font = font;
        this.unitName = uname;
        this.lessonItems = items;
        setName(lsnName);
        addActor(new DisposableImage("classes/pinyin/imgs/bg_land.png"));
        // Example: three entries pick pics3, which holds one picture, so that picture is always
        // used. Four entries pick one of four pictures at random. Two or five entries fall through
        // to pics5.
        Array<String> pics = 3 == items.length ? pics3 : 4 == items.length ? pics4 : pics5;
        DisposableImage titleImage2 = new DisposableImage(pics.random());
        // Centres the picture horizontally in a width of 1423 and puts its top edge at y 316.
        titleImage2.setPosition((1423 - titleImage2.getWidth()) / 2, 316 - titleImage2.getHeight());
        addActor(titleImage2);
        if (items != null && items.length != 0) {
            // The listener has to exist before any button is created, because each button attaches
            // it immediately.
            setupListeners();
            for (int i = 0; i < items.length; i++) {
                NavTarget item = items[i];
                if (item.target == NavTarget.Destination.course) {
                    SyllableButton ui = new SyllableButton(null, item.label);
                    // The index string becomes the lookup name that refreshButtons uses with
                    // findActor("" + i). The same index is stored as the user object, and the
                    // lesson launch passes it to saveLastLesson.
                    ui.setName("" + i);
                    ui.setUserObject(i);
                    ui.setPosition(item.position.x, item.position.y);
                    ui.setOrigin(Align.center);
                    addActor(ui);
                    ui.addListener(gestureListener);
                    syllableButtons.add(ui);
                } else if (item.target == NavTarget.Destination.exercises) {
                    ExerciseButton ui = new ExerciseButton(null);
                    ui.setUserObject(i);
                    // There is a single exercise button per unit, which refreshButtons finds by
                    // this fixed name.
                    ui.setName("exercisesButton");
                    ui.setPosition(item.position.x, item.position.y);
                    addActor(ui);
                    ui.setOrigin(Align.center);
                    ui.addListener(gestureListener);
                }
            }
        }

        // Runs after setName, because setupTitle parses the title number from the group's name.
        setupTitle();
    }

    /**
     * Cancels the call and then clears the field. When onCancelled arrives with the field already
     * null, it falls through to hiding the bar and showing the cancel toast.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    /**
     * Marks the group as disposed so that setProgress stops rewriting the label. It also stops the
     * last syllable sound, ignoring any error, cancels a running download and removes every
     * action, including the speech loop.
     */
    @Override
    public void dispose() {
        disposed = true;
        try {
            if (currentSound != null) {
                currentSound.stop();
                currentSound = null;
            }
        } catch (Exception e) {
        }
        cancelDownload();
        clearActions();
    }

    /**
     * Static and shared. playPyVoice rebuilds this list on every call.
     */
    static Array<String> pyFieldNames;

    private ActorGestureListener gestureListener;

    /**
     * Creates one listener for all buttons. Each handler reads the tapped or pressed button's
     * current DownloadState and acts on it.
     */
    private void setupListeners() {
        gestureListener = new ActorGestureListener() {
            @Override
            public boolean longPress(Actor actor, float x, float y) {
                // A long press during unzipping is consumed without doing anything, so the folder
                // being written cannot be deleted.
                if (unzipping) {
                    return true;
                }
                if (actor != null && ((actor instanceof SyllableButton) || (actor instanceof ExerciseButton))) {
                    DownloadState state = DownloadState.UNBUY;
                    if (actor instanceof SyllableButton) {
                        state = ((SyllableButton) actor).getState();
                    } else {
                        state = ((ExerciseButton) actor).getState();
                    }
                    // Only states that mean the unit is already downloaded offer deletion, and the
                    // user must confirm it first.
                    if (state == DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST
                            || state == DownloadState.BUY_DOWNLOAD_LOCK
                            || state == DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
                        new ConfirmDialog().setMessage("是否删除该单元课程？").build().show((BaseStage) getStage(), new Runnable() {
                            @Override
                            public void run() {
                                // Deletes the whole unit folder. It then sets both update flags to
                                // 1, so the refresh and any later download treat the unit as
                                // needing the full zip again, and saves the change through
                                // updateItem.
                                File f = new File(classesDir + getName());
                                if (f.exists() && f.isDirectory()) {
                                    FileUtil.delete(f);
                                    ClassResult.ClassInfo item = ClassManager.getInstance().getLessons(courseType).get(getName());
                                    item.setDex_update(1);
                                    item.setZip_update(1);
                                    refreshButtons(item);
                                    ClassManager.getInstance().updateItem(courseType, getName(), true);
                                }
                            }
                        }, null);
                    }
                    // Long presses on buttons are always consumed, even when no dialog is shown.
                    // Any other actor returns false so the gesture can reach other handlers.
                    return true;
                }
                return false;
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                // Ignored while unzipping, so an archive that is still being extracted cannot be
                // opened or downloaded again.
                if (unzipping) {
                    return;
                }
                // The click sound plays before any check, so even a tap that is ignored next still
                // gives audio feedback.
                AssetLoader.getInstance().<Sound>load("classes/common/sound/sfx_button_in.mp3").play();
                BaseStage stage = (BaseStage) getStage();
                // On a BaseLessonScreen whose resources are not ready yet, the tap stops here
                // after the click.
                if (stage != null && stage instanceof BaseLessonScreen) {
                    if (!((BaseLessonScreen) stage).isResourceReady()) {
                        return;
                    }
                }
                // Stays UNBUY when the listener actor is not one of the two button types. No case
                // matches then, because the switch only runs inside the type check.
                DownloadState state = DownloadState.UNBUY;
                Actor actor = event.getListenerActor();
                if (actor != null && ((actor instanceof SyllableButton) || (actor instanceof ExerciseButton))) {
                    if (actor instanceof SyllableButton) {
                        state = ((SyllableButton) actor).getState();
                    } else if (actor instanceof ExerciseButton) {
                        state = ((ExerciseButton) actor).getState();
                    }
                    switch (state) {
                        case UNBUY:
                            // Shakes the button only if it has no action running, so quick taps do
                            // not stack shakes. Each round turns it -8, +16 and -8 degrees, which
                            // ends back at 0, and takes 0.12 s. Three rounds take 0.36 s.
                            if (actor.getActions().size < 1)
                                actor.addAction(Actions.repeat(3, Actions.sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
                            if (!stage.getMusicList().contains(voiceMusic, true))
                                voiceMusic = stage.playMusic("music/voice/lvo_unpay.mp3", false, 1.0f, 0.0f);
                            // The dialog's callback pauses the stage before opening page "1" on
                            // the platform.
                            getStage().addActor(new FufeiDialog(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseStage) getStage()).setPaused(true);
                                    AppInfo.getPlatform().openPage(Gdx.app, "1");
                                }
                            }));
                            break;
                        case NOT_CAN_DOWNLOAD:
                            if (actor.getActions().size < 1)
                                actor.addAction(Actions.repeat(3, Actions.sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
                            if (!stage.getMusicList().contains(voiceMusic, true))
                                voiceMusic = stage.playMusic("music/voice/lvo_lock.mp3", false, 1.0f, 0.0f);
                            break;
                        case BUY_UNDOWNLOAD_LOCK:
                            if (actor.getActions().size < 1)
                                actor.addAction(Actions.repeat(3, Actions.sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
                            if (!stage.getMusicList().contains(voiceMusic, true))
                                voiceMusic = stage.playMusic("music/voice/lvo_lock_4.mp3", false, 1.0f, 0.0f);
                            break;
                        case BUY_DOWNLOAD_UNLOCK_NOLATEST:
                        case BUY_UNDOWNLOAD_UNLOCK:
                            // Works as a toggle. With no call in flight it checks free space and
                            // then downloads; with a call in flight it cancels it and hides the
                            // bar.
                            if (downloadTask == null) {
                                // A free-space value below 100 plays the low-space voice and shows
                                // a message instead of downloading. The unit of that value comes
                                // from the platform.
                                if (AppInfo.getPlatform().getFreeSpace() < 100) {
                                    if (!stage.getMusicList().contains(voiceMusic, true))
                                        voiceMusic = stage.playMusic("music/voice/lvo_space_lack.mp3", false, 1.0f, 0.0f);
                                    new MessageDialog((BaseStage) getStage(), "空间不足", "系统空间不足，建议您\n\n清理后再来下载", new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });
                                    addAction(Actions.repeat(3, Actions.sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
                                    return;
                                }
                                startDownload();
                            } else {
                                cancelDownload();
                                progressBar.setVisible(false);
                            }
                            break;
                        case BUY_DOWNLOAD_UNLOCK_LATEST:
                            // Pauses the stage before the lesson is recorded and opened.
                            stage.setPaused(true);
                            try {
                                // Builds a code: "01", then the course code zero-padded (two zeros
                                // below 10, one zero from 10 upward), then the last three
                                // characters of the name, then "13". Example: code 5 and a name
                                // ending in "007" give "0100500713". Any exception is swallowed,
                                // so a failed upload never stops the lesson from starting.
                                com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
                                sb.append("01");
                                sb.append(courseType.code < 10 ? "00" : courseType.code < 99 ? "0" : "");
                                sb.append(courseType.code);
                                sb.append(getName().substring(getName().length() - 3));
                                sb.append(13);
                                PayCodes.upload(sb.toString());
                            } catch (Exception e) {

                            }
                            // When the time check passes, the unit name and the tapped button's
                            // index are saved as the last lesson. Otherwise a video dialog is
                            // shown, and the stage stays paused from the step above.
                            if (ChangeNotifier.getTimeChecker(Gdx.app).isTimeValid()) {
                                AppInfo.getPlatform().saveLastLesson(getName(), (Integer) event.getListenerActor().getUserObject());
                            } else {
                                getStage().addActor(new VideoDialog(false, "videos/time_not_ok.mp4"));
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Removes "l00py" from the name and parses what is left. Values below 10 get a leading zero:
     * "l00py7" loads title_07.png and "l00py12" loads title_12.png. A name that leaves anything
     * other than digits throws NumberFormatException.
     */
    void setupTitle() {
        int index = Integer.parseInt(getName().replaceAll("l00py", ""));
        if (index < 10)
            titleImage = new DisposableImage("classes/pinyin/imgs/title_0" + index + ".png");
        else
            titleImage = new DisposableImage("classes/pinyin/imgs/title_" + index + ".png");
        // Centres the title in width 1423 with its top edge at y 800. This is also where the
        // entrance animation brings it to rest.
        titleImage.setPosition((1423 - titleImage.getWidth()) / 2, 800 - titleImage.getHeight());
        addActor(titleImage);
    }

    /**
     * Counts spoken syllables and is taken modulo the number of syllable buttons to pick the next
     * one, so the loop cycles through them in order. It is never reset in this class.
     */
    int playIndex;

    /**
     * The syllable Sound that played most recently. The loop, dispose, playEntranceAnimation and
     * resetEntrance stop it before anything else plays.
     */
    Sound currentSound;

    /**
     * Only builds the action and stores it in loopAction; the caller must add it. With three
     * buttons: step one plays button 0 as music. After 0.3 s, button 0 plays as a Sound, playIndex
     * becomes 1, and button 0 does its jump animation; when the jump ends, button 1 plays as
     * music. After that, every 3 s the second step repeats for the next button, forever.
     */
    void startSpeechLoop() {
        loopAction = Actions.sequence(
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        if (syllableButtons == null || syllableButtons.size == 0) {
                            return;
                        }
                        // Reads playIndex without advancing it, so this music and the Sound that
                        // follows 0.3 s later are the same syllable.
                        SyllableButton ui = syllableButtons.get(playIndex % syllableButtons.size);
                        playPyVoice("music/py/svo_" + ui.getPinyin() + ".mp3");
                        AssetLoader.getInstance().playMusic("music/py/svo_" + ui.getPinyin() + ".mp3");
                    }
                }),
                Actions.delay(.3f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        if (syllableButtons == null || syllableButtons.size == 0) {
                            return;
                        }
                        if (currentSound != null)
                            currentSound.stop();
                        // The post-increment picks the current syllable and moves the counter on
                        // to the next one.
                        SyllableButton ui = syllableButtons.get(playIndex++ % syllableButtons.size);
                        currentSound = AssetLoader.getInstance().<Sound>load("music/py/svo_" + ui.getPinyin() + ".mp3");
                        if (currentSound != null)
                            currentSound.play();
                        Actor pinyinActor = ui.findActor("pinyin");
                        if (pinyinActor != null && pinyinActor instanceof AnimGroup) {
                            ((AnimGroup) pinyinActor).playAnimationThen("jump", false, new Runnable() {
                                @Override
                                public void run() {
                                    // Runs after the increment above, so this is the syllable that
                                    // the next step will play. It is voiced in advance as music.
                                    SyllableButton ui = syllableButtons.get(playIndex % syllableButtons.size);
                                    playPyVoice("music/py/svo_" + ui.getPinyin() + ".mp3");
                                    AssetLoader.getInstance().playMusic("music/py/svo_" + ui.getPinyin() + ".mp3");
                                }
                            });
                        }
                    }
                }),
                Actions.repeat(-1, Actions.sequence(
                        Actions.delay(3f),
                        Actions.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (syllableButtons == null || syllableButtons.size == 0) {
                                                return;
                                            }
                                            if (currentSound != null)
                                                currentSound.stop();
                                            SyllableButton ui = syllableButtons.get(playIndex++ % syllableButtons.size);
                                            currentSound = AssetLoader.getInstance().<Sound>load("music/py/svo_" + ui.getPinyin() + ".mp3");
                                            if (currentSound != null)
                                                currentSound.play();
                                            Actor pinyinActor = ui.findActor("pinyin");
                                            if (pinyinActor != null && pinyinActor instanceof AnimGroup) {
                                                ((AnimGroup) pinyinActor).playAnimationThen("jump", false, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SyllableButton ui = syllableButtons.get(playIndex % syllableButtons.size);
                                                        playPyVoice("music/py/svo_" + ui.getPinyin() + ".mp3");
                                                        AssetLoader.getInstance().playMusic("music/py/svo_" + ui.getPinyin() + ".mp3");
                                                    }
                                                });
                                            }
                                        }
                                    }
                        )
                )
                )
        );
    }

    // stops every pinyin voice except the given one
    private void playPyVoice(String name) {
        // Rebuilds the list from the static field values of R.music.py, converted to strings,
        // while holding a lock on the class. A field that cannot be read is only logged, and the
        // list is built without it.
        synchronized (PinyinLessonGroup.class) {
            pyFieldNames = new Array<String>();
            for (Field field : R.music.py.class.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    pyFieldNames.add("" + field.get(null));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // The loop runs outside the lock, over whichever list was assigned last. Names are
        // compared ignoring case.
        for (String pyFieldName : pyFieldNames) {
            if (name.equalsIgnoreCase(pyFieldName)) {
                continue;
            }
            AssetLoader.getInstance().stopMusic(pyFieldName);
        }
    }

    /**
     * Non-null only between playEntranceAnimation finishing its title drop and the next reset.
     * Clearing it lets a restart build a fresh loop instead of running two.
     */
    Action loopAction;

    /**
     * Clears the sound and the old loop first, so calling this again restarts everything. The
     * title is placed above y 800 and, after 0.6 s, the drop sound plays and the title slides to
     * rest over 0.6 s. Only then is the speech loop built and added. Without a title image, no
     * loop starts.
     */
    public void playEntranceAnimation() {
        if (currentSound != null)
            currentSound.stop();
        if (loopAction != null) {
            removeAction(loopAction);
            loopAction = null;
        }
        if (titleImage != null) {
            titleImage.clearActions();
            titleImage.setPosition((1423 - titleImage.getWidth()) / 2, titleImage.getHeight() + 800);
            titleImage.addAction(Actions.sequence(
                    Actions.delay(.6f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            AssetLoader.getInstance().<Sound>load("classes/common/sound/sfx_paizidiaoxialai.mp3").play();
                        }
                    }),
                    Actions.moveTo((1423 - titleImage.getWidth()) / 2, 800 - titleImage.getHeight(), 0.6f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            startSpeechLoop();
                            addAction(loopAction);
                        }
                    })
            ));
        }
    }

    /**
     * Does the same clean-up as the entrance but leaves the title parked above the visible area,
     * ready for the next playEntranceAnimation.
     */
    public void resetEntrance() {
        if (currentSound != null)
            currentSound.stop();
        if (loopAction != null) {
            removeAction(loopAction);
            loopAction = null;
        }
        if (titleImage != null) {
            titleImage.clearActions();
            titleImage.setPosition((1423 - titleImage.getWidth()) / 2, 800 + titleImage.getHeight());
        }
    }

    /**
     * Adding the group to a stage sizes it to the stage and creates the progress bar and its
     * label. Removing it from the stage (a null stage) disposes the group, which cancels any
     * download and stops the loop.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            setSize(stage.getWidth(), stage.getHeight());
            progressBar = new ProgressCoverActor(
                    new TextureRegion(AssetLoader.getInstance().<Texture>load("classes/common/imgs/progress_bar_track.png")),
                    new TextureRegion(AssetLoader.getInstance().<Texture>load("classes/common/imgs/progress_bar_scale.png"))
            ) {
                @Override
                public void setVisible(boolean v) {
                    // Keeps the label's visibility tied to the bar's, so hiding the bar always
                    // hides the percentage as well.
                    super.setVisible(v);
                    if (progressLabel != null) {
                        progressLabel.setVisible(v);
                    }
                }

                @Override
                public void setProgress(float p) {
                    // The percentage is truncated, so 0.456 shows 45%. The label is measured again
                    // and re-centred on every update because its width changes with the text, and
                    // it is raised 6 units above the bar's vertical middle.
                    super.setProgress(p);
                    if (progressLabel != null && !disposed) {
                        progressLabel.setText((unzipping ? "解压..." : "下载...") + ((int) (p * 100)) + "%");
                        progressLabel.resetWidthAndHeight();
                        progressLabel.setPosition(
                                progressBar.getX() + (progressBar.getWidth() - progressLabel.getWidth()) / 2,
                                progressBar.getY() + progressBar.getHeight() / 2 - progressLabel.getHeight() / 2 + 6
                        );
                    }
                }
            };
            progressBar.setPosition(368, 361);
            addActor(progressBar);
            progressLabel = new NativeLabel("下载...0%", font, Color.WHITE);
            progressLabel.resetWidthAndHeight();
            progressLabel.setPosition(
                    progressBar.getX() + (progressBar.getWidth() - progressLabel.getWidth()) / 2,
                    progressBar.getY() + progressBar.getHeight() / 2 - progressLabel.getHeight() / 2 + 6
            );
            addActor(progressLabel);
            // Stays hidden until downloadLesson or updateProgress shows it.
            progressBar.setVisible(false);
        } else {
            dispose();
        }
    }

    /**
     * Must run before button states mean anything. It loads the lock preference and lock bytes for
     * the current user and subject, and starts the chapter count again from 0. It may mark the
     * item as paid in memory when the running GameApp's requested resources contain the
     * upper-cased unit name. Finally it scans progress and calls refreshButtons.
     */
    public synchronized void setData(ClassManager.Subject type, Map<String, List<Map<String, String>>> classData, int n) {
        chapterCount = n;
        courseType = type;
        prntLockOpen = Gdx.app.getPreferences("isPrntLockOpen").getBoolean(UserInfo.get().getUid() + type.name(), false);
        prntKeys = LockBits.loadLockBytes(Gdx.app, type, UserInfo.get().getUid());
        maxCompletedChapter = 0;
        ClassResult.ClassInfo item = ClassManager.getInstance().getLessons(type).get(getName());
        if (item != null) {
            try {
                if (1 != item.getIs_pay() && Gdx.app != null) {
                    ApplicationListener l = Gdx.app.getApplicationListener();
                    if (l != null && l instanceof GameApp) {
                        // This only changes the in-memory item; nothing here saves it through
                        // updateItem.
                        if (((GameApp) l).getRequestedResources().contains(("" + getName()).toUpperCase()))
                            item.setIs_pay(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (classData != null) {
            List<Map<String, String>> progress = classData.get("chs");
            if (progress != null) {
                for (Map<String, String> m : progress) {
                    // Only rows for this unit, compared ignoring case, that are marked complete
                    // with "1" count.
                    if (m.get("u_cls_id").equalsIgnoreCase(getName())) {
                        if (m.get("u_ch_is_comp").equalsIgnoreCase("1")) {
                            // Drops the first two characters of the chapter id and parses the
                            // rest, so an id such as "ab12" counts as chapter 12. The largest
                            // value found is kept.
                            int j = Integer.parseInt(m.get("u_ch_id").substring(2));
                            if (maxCompletedChapter < j)
                                maxCompletedChapter = j;
                        }
                    }
                }
            }
        }
        // A missing item is allowed here; refreshButtons then greys every button.
        refreshButtons(item);
    }

    /**
     * Does nothing unless the group is on a PinyinChartScreen, which receives the unit-level
     * state.
     */
    private void notifyState(String courseName, DownloadState st) {
        if (getStage() == null) {
            return;
        }
        if (getStage() instanceof PinyinChartScreen) {
            PinyinChartScreen stage = (PinyinChartScreen) getStage();
            stage.updateBookState(courseName, st);
        }

    }

    /**
     * Sets every button's state from the item, the installed dex file, payment, lock and progress,
     * and reports one state for the whole unit. The download, unzip and delete paths call this
     * again whenever the data changes.
     */
    private void refreshButtons(ClassResult.ClassInfo item) {
        // Without an item or a zip URL nothing can be downloaded, so every button is greyed and
        // the method stops.
        if (item == null || item.getZip_url() == null || item.getZip_url().length() == 0) {
            for (int i = 0; i < lessonItems.length; i++) {
                Actor actor = findActor("" + i);
                if (actor != null && actor instanceof SyllableButton) {
                    ((SyllableButton) actor).setState(DownloadState.NOT_CAN_DOWNLOAD);
                }
            }
            Actor actor = findActor("exercisesButton");
            if (actor != null && actor instanceof ExerciseButton) {
                ((ExerciseButton) actor).setState(DownloadState.NOT_CAN_DOWNLOAD);
            }
            notifyState(getName(), DownloadState.NOT_CAN_DOWNLOAD);
            return;
        }
        // The unit counts as downloaded only if this dex file exists, whatever else is in the
        // folder.
        File f = new File(classesDir + getName() + File.separator + getName() + ".dex");
        // The number after the first five characters, so "l00py7" gives cid 7.
        int cid = Integer.parseInt(getName().substring(5));
        // The paid path is used when the item is paid and either the app is not local-only or the
        // cid is 0.
        if (1 == item.getIs_pay() && (!ExamineState.getInstance().isLocalOnly() || cid == 0)) {
            // With the parent lock on, bit cid - 1 decides. Otherwise units up to chapterCount + 1
            // are open. Example: chapterCount 2 opens cids 1 to 3 and locks cid 4.
            boolean b = prntLockOpen ? LockBits.isBitSet(prntKeys, cid - 1) : cid <= chapterCount + 1;
            if (b) { // the following is to set button states
                // Both update flags at 0 mean the installed copy is current. Any flag set means it
                // is installed but out of date.
                if (f.exists()) {
                    //如果是最新版页面
                    if (item.getZip_update() == 0 && item.getDex_update() == 0) {
                        for (int i = 0; i < lessonItems.length; i++) {
                            Actor actor = findActor("" + i);
                            if (actor != null && actor instanceof SyllableButton) {
                                // Button i needs i * 3 completed chapters. With
                                // maxCompletedChapter 4, buttons 0 and 1 open (0 and 3 needed) and
                                // button 2 stays locked (6 needed).
                                if (maxCompletedChapter >= (i * 3)) {
                                    ((SyllableButton) actor).setState(DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST);
                                } else {
                                    ((SyllableButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_LOCK);
                                }
                            }
                        }
                        Actor actor = findActor("exercisesButton");
                        if (actor != null && actor instanceof ExerciseButton) {
                            // The exercise button uses the last index's threshold: with 4 entries
                            // it needs 9 completed chapters.
                            if (maxCompletedChapter >= ((lessonItems.length - 1) * 3)) {
                                ((ExerciseButton) actor).setState(DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST);
                            } else {
                                ((ExerciseButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_LOCK);
                            }
                        }
                        // The unit-level state is reported as open and current even when some
                        // buttons are still below their thresholds.
                        notifyState(getName(), DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST);
                    }
                    //如果有新版本数据
                    else {
                        for (int i = 0; i < lessonItems.length; i++) {
                            Actor actor = findActor("" + i);
                            if (actor != null && actor instanceof SyllableButton) {
                                if (maxCompletedChapter >= (i * 3)) {
                                    ((SyllableButton) actor).setState(DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST);
                                } else {
                                    ((SyllableButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_LOCK);
                                }
                            }
                        }
                        Actor actor = findActor("exercisesButton");
                        if (actor != null && actor instanceof ExerciseButton) {
                            if (maxCompletedChapter >= ((lessonItems.length - 1) * 3)) {
                                ((ExerciseButton) actor).setState(DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST);
                            } else {
                                ((ExerciseButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_LOCK);
                            }
                        }
                        notifyState(getName(), DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST);
                    }
                } else {//没下载
                    // The unit is open but nothing is installed. Buttons that pass their
                    // thresholds become downloadable.
                    for (int i = 0; i < lessonItems.length; i++) {
                        Actor actor = findActor("" + i);
                        if (actor != null && actor instanceof SyllableButton) {
                            if (maxCompletedChapter >= (i * 3)) {
                                ((SyllableButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_UNLOCK);
                            } else {
                                ((SyllableButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_LOCK);
                            }
                        }
                    }
                    Actor actor = findActor("exercisesButton");
                    if (actor != null && actor instanceof ExerciseButton) {
                        if (maxCompletedChapter >= ((lessonItems.length - 1) * 3)) {
                            ((ExerciseButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_UNLOCK);
                        } else {
                            ((ExerciseButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_LOCK);
                        }
                    }
                    notifyState(getName(), DownloadState.BUY_UNDOWNLOAD_UNLOCK);
                }
            } else {
                // The whole unit is locked by lock bits or chapterCount, so every button shows the
                // lock.
                for (int i = 0; i < lessonItems.length; i++) {
                    Actor actor = findActor("" + i);
                    if (actor != null && actor instanceof SyllableButton) {
                        ((SyllableButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_LOCK);
                    }
                }
                Actor actor = findActor("exercisesButton");
                if (actor != null && actor instanceof ExerciseButton) {
                    ((ExerciseButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_LOCK);
                }
                notifyState(getName(), DownloadState.BUY_UNDOWNLOAD_LOCK);
            }
        } else {
            // Unpaid units are reported as UNBUY, even if some of their buttons open through the
            // free rules below.
            notifyState(getName(), DownloadState.UNBUY);
            int fc = item.getFree_ch();
            if (fc <= 0) { // no free class hour, only the first button of unit 1 is open
                for (int i = 0; i < lessonItems.length; i++) {
                    Actor actor = findActor("" + i);
                    if (actor != null && actor instanceof SyllableButton) {
                        if (1 == cid && i == 0) { // first button
                            // This button's state depends only on whether the dex exists and on
                            // the update flags, the same way as in the paid branch. No chapter
                            // threshold applies.
                            if (f.exists()) {
                                if (item.getZip_update() == 0 && item.getDex_update() == 0) {
                                    ((SyllableButton) actor).setState(DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST);
                                } else {
                                    ((SyllableButton) actor).setState(DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST);
                                }
                            } else {
                                ((SyllableButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_UNLOCK);
                            }
                        } else {
                            ((SyllableButton) actor).setState(DownloadState.UNBUY);
                        }
                    }
                }
                Actor actor = findActor("exercisesButton");
                if (actor != null && actor instanceof ExerciseButton) {
                    ((ExerciseButton) actor).setState(DownloadState.UNBUY);
                }
            } else { //有免费课时
                for (int i = 0; i < lessonItems.length; i++) {
                    Actor actor = findActor("" + i);
                    if (actor != null && actor instanceof SyllableButton) {
                        // The first fc buttons are free. Example: fc 2 opens buttons 0 and 1, and
                        // the rest show the buy icon.
                        if (i < fc) {
                            if (f.exists()) {
                                if (item.getZip_update() == 0 && item.getDex_update() == 0) {
                                    ((SyllableButton) actor).setState(DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST);
                                } else {
                                    ((SyllableButton) actor).setState(DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST);
                                }
                            } else {
                                ((SyllableButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_UNLOCK);
                            }
                        } else {
                            ((SyllableButton) actor).setState(DownloadState.UNBUY);
                        }
                    }
                }
                Actor actor = findActor("exercisesButton");
                if (actor != null && actor instanceof ExerciseButton) {
                    // The exercise button opens only when fc is larger than its index: with 4
                    // entries, fc 4 opens it and fc 3 does not.
                    if (lessonItems.length - 1 < fc) {
                        if (f.exists()) {
                            if (item.getZip_update() == 0 && item.getDex_update() == 0) {
                                ((ExerciseButton) actor).setState(DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST);
                            } else {
                                ((ExerciseButton) actor).setState(DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST);
                            }
                        } else {
                            ((ExerciseButton) actor).setState(DownloadState.BUY_UNDOWNLOAD_UNLOCK);
                        }
                    } else {
                        ((ExerciseButton) actor).setState(DownloadState.UNBUY);
                    }
                }
            }
        }
    }

    /**
     * States as set by refreshButtons: NOT_CAN_DOWNLOAD means no item or zip URL; UNBUY means
     * unpaid and outside the free rules; BUY_UNDOWNLOAD_LOCK means allowed by payment but locked;
     * BUY_UNDOWNLOAD_UNLOCK means open but not installed; BUY_DOWNLOAD_UNLOCK_LATEST means
     * installed and current; BUY_DOWNLOAD_UNLOCK_NOLATEST means installed with an update flagged.
     */
    public enum DownloadState {
        NOT_CAN_DOWNLOAD, BUY_DOWNLOAD_UNLOCK_LATEST,
        BUY_UNDOWNLOAD_UNLOCK, BUY_UNDOWNLOAD_LOCK, BUY_DOWNLOAD_LOCK,
        UNBUY, BUY_DOWNLOAD_UNLOCK_NOLATEST
    }

    /**
     * Downloads straight away on Wi-Fi. Otherwise it asks for confirmation first; confirming
     * downloads and cancelling only removes the dialog.
     */
    void startDownload() {
        if (AppInfo.getPlatform().isWifiAvailable()) {
            downloadLesson((ClassResult.ClassInfo) ClassManager.getInstance().getLessons(courseType).get(getName()));
        } else {
            final ConfirmDialog dialog = new ConfirmDialog();
            dialog.setMessage("当前Wifi不可用，继续下载将消耗流量").build().show((BaseStage) getStage(), new Runnable() {
                @Override
                public void run() {
                    downloadLesson((ClassResult.ClassInfo) ClassManager.getInstance().getLessons(courseType).get(getName()));
                }
            }, new Runnable() {
                @Override
                public void run() {
                    dialog.remove();
                }
            });
        }
    }

    /**
     * Starts a fresh download, replacing any call in flight, and resets and shows the bar. The
     * returned call is stored before any callback can be compared with it.
     */
    private void downloadLesson(final ClassResult.ClassInfo item) {
        cancelDownload();
        unzipping = false;
        progressBar.setProgress(0);
        progressBar.setVisible(true);
        // Downloads only the dex when the zip flag is not 1 and the dex flag is 1. Every other
        // combination downloads the full zip. Examples: zip 0 and dex 1 downloads the dex; zip 1
        // downloads the zip whatever the dex flag is; both 0 also downloads the zip.
        final boolean finalDownloadDex = (item.getZip_update() == 1 || item.getDex_update() != 1) ? false : true;
        String url = finalDownloadDex ? item.getDex_url() : item.getZip_url();
        final File targetFile;
        if (finalDownloadDex) {
            // Temporary files go under the platform download folder in a subfolder named after the
            // unit, with a file name taken from the URL.
            targetFile = new File(AppInfo.getPlatform().getDownloadDir() + getName() + File.separator + FileUtils.toFileName(url) + ".dex");
        } else {
            targetFile = new File(AppInfo.getPlatform().getDownloadDir() + getName() + File.separator + FileUtils.toFileName(url) + ".zip");
        }
        downloadTask = NetClient.download(url, targetFile, new NetClient.DownloadListener() {
            @Override
            public void onComplete(okhttp3.Call task, File file) {
                // A stale call finishing after it was replaced or cancelled is ignored.
                if (task.equals(downloadTask)) {// only the current task counts
                    downloadTask = null;
                    if (finalDownloadDex) {// got dex data
                        File dstFile = new File(classesDir + getName() + File.separator + getName() + ".dex");
                        // The dex flag is cleared, saved and shown only if the parent folder
                        // exists or can be created and the rename succeeds. If either fails,
                        // nothing changes and the bar stays as it is.
                        if ((dstFile.getParentFile().exists() || dstFile.getParentFile().mkdirs()) && targetFile.renameTo(dstFile)) {
                            item.setDex_update(0);
                            ClassManager.getInstance().updateItem(courseType, item.getClass_id(), false);
                            // UI changes are posted with postRunnable so they run on the render
                            // thread, not in the download callback.
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisible(false);
                                    refreshButtons(item);
                                }
                            });
                        }
                    } else {
                        // The bar stays visible and goes on to show unzip progress.
                        unzipLesson(file, getName());
                    }
                }
            }

            @Override
            public void onError(okhttp3.Call task, String msg) {
                if (task.equals(downloadTask)) {
                    downloadTask = null;
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisible(false);
                            StageToast.show(getStage(), "网络异常");
                        }
                    });
                }
            }

            @Override
            public void onCancelled(okhttp3.Call task) {
                if (downloadTask != null && !task.equals(downloadTask)) {
                    return;
                }
                downloadTask = null;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisible(false);
                        StageToast.show(getStage(), "取消下载");
                    }
                });
            }

            @Override
            public void onProgress(okhttp3.Call task, final float p) {
                if (!task.equals(downloadTask)) {
                    return;
                }
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(p);
                    }
                });
            }
        });
    }

    /**
     * Also makes the bar visible, so progress that arrives after the bar was hidden shows it
     * again.
     */
    void updateProgress(float p) {
        progressBar.setVisible(true);
        progressBar.setProgress(p);
    }

    /**
     * Extracts into classesDir/id while unzipping blocks taps and long presses. The downloaded
     * archive's folder is deleted after both success and failure.
     */
    private void unzipLesson(final File zipFile, final String id) {
        unzipping = true;
        FileUtil.unzip(zipFile, new File(classesDir + id), true, new FileUtil.UnzipCallback() {
            @Override
            public void onSuccess() {
                try {
                    FileUtil.delete(zipFile.getParentFile());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ClassResult.ClassInfo item = ClassManager.getInstance().getLessons(courseType).get(id);
                // Clears both flags, since the full archive brings the unit up to date, and saves
                // that before clearing unzipping.
                item.setZip_update(0);
                item.setDex_update(0);
                ClassManager.getInstance().updateItem(courseType, id, false);
                unzipping = false;
                // The refresh is posted to the render thread. It finds the dex that the archive
                // extracted and sets the buttons to their installed states.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisible(false);
                        refreshButtons(item);
                    }
                });
                try {
                    zipFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(final float progress) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(progress);
                    }
                });
            }

            @Override
            public void onError(String msg) {
                try {
                    FileUtil.delete(zipFile.getParentFile());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                unzipping = false;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisible(false);
                    }
                });
            }
        });
    }

    /**
     * One syllable tile: a "pan" base, a spine animation named "pinyin" whose skin is the
     * syllable, a "tier" overlay, and "lock" and "buy" icons. Other code finds these parts by
     * name, so renaming them breaks setState, setPosition and the jump in the speech loop.
     */
    static class SyllableButton extends Group {
        /**
         * Grey tint for locked or unavailable parts, as RGBA 0x9c9c9cff, fully opaque.
         */
        private static final Color lockedColor = new Color(0x9c9c9cff);
        DownloadState state = DownloadState.UNBUY;
        private String pinyin;

        public SyllableButton(TextureAtlas atlas, String syllable) {
            pinyin = syllable;
            DisposableImage pan = new DisposableImage("classes/pinyin/imgs/pan.png");
            DisposableImage tier = new DisposableImage("classes/pinyin/imgs/ui_lock.png");
            AnimGroup ag = new AnimGroup(new SpineActor("classes/pinyin/anims/zhimu.json"));
            ag.getMainActor().setSkin(syllable);
            ag.getMainActor().getSkeleton().setToSetupPose();
            ag.layoutMain();
            ag.setName("pinyin");
            // Syllables shorter than three characters get a slight 1.05 scale.
            if (syllable.length() < 3)
                ag.setScale(1.05f);
            tier.setName("tier");
            pan.setName("pan");
            // Width is the widest of pan, tier and animation. Height is the larger of the tier
            // height and 0.7 of the pan height plus the animation height. The animation sits 0.75
            // pan heights up, so it overlaps the pan.
            setSize(Math.max(Math.max(pan.getWidth(), tier.getWidth()), ag.getWidth()), Math.max(tier.getHeight(), pan.getHeight() * 0.7f + ag.getHeight()));
            pan.setPosition((getWidth() - pan.getWidth()) / 2, 0);
            ag.setPosition((getWidth() - ag.getWidth()) / 2, pan.getHeight() * 0.75f);
            ag.setOrigin(Align.center);
            tier.setPosition((getWidth() - tier.getWidth()) / 2, 0);
            // The tier starts with alpha 0. setState only switches its visibility, so it shows
            // only if a later setColor on the button replaces its colour.
            tier.getColor().a = 0;
            addActor(pan);
            addActor(ag);
            addActor(tier);

            DisposableImage lock, buy;
            addActor(lock = new DisposableImage("classes/common/imgs/ic_lock_big.png"));
            lock.setName("lock");
            lock.setPosition((getWidth() - lock.getWidth()) / 2, 5);
            addActor(buy = new DisposableImage("classes/common/imgs/ic_shopping_cart_big.png"));
            buy.setName("buy");
            buy.setPosition((getWidth() - buy.getWidth()) / 2, 5);
            // Applies the default UNBUY look until the group sets the real state.
            setState(state);
        }

        public String getPinyin() {
            return pinyin;
        }

        @Override
        public void setColor(Color color) {
            super.setColor(color);
            for (Actor a : getChildren()) {
                a.setColor(color);
            }
        }

        /**
         * When the animation is wider than the pan, the group moves left by half the difference,
         * so that x is where the pan's left edge lands. Example: pan 200 and animation 260 put the
         * group at x - 30. The pan and pinyin children must already exist, which is true once the
         * constructor has run.
         */
        @Override
        public void setPosition(float x, float y) {
            Actor pan = findActor("pan");
            Actor puck = findActor("pinyin");
            super.setPosition(puck.getWidth() > pan.getWidth() ? x - (puck.getWidth() - pan.getWidth()) / 2 : x, y);
        }

        public DownloadState getState() {
            return state;
        }

        /**
         * Stores the state first, even if a child is missing and the method returns early. It then
         * resets the pan and the animation to white before applying each state's tint and
         * overlays. A state without a case, such as BUY_DOWNLOAD_LOCK, leaves both white and keeps
         * the overlay visibility as it was.
         */
        public void setState(DownloadState st) {
            this.state = st;
            Actor pinyin = findActor("pinyin");
            Actor pan = findActor("pan");
            Actor tier = findActor("tier");
            Actor lock = findActor("lock");
            Actor buy = findActor("buy");
            if (tier == null || lock == null || buy == null || pinyin == null || pan == null) {
                return;
            }
            pinyin.setColor(Color.WHITE);
            pan.setColor(Color.WHITE);
            switch (st) {
                case NOT_CAN_DOWNLOAD:
                    pinyin.setColor(lockedColor);
                    pan.setColor(lockedColor);
                    tier.setVisible(false);
                    lock.setVisible(false);
                    buy.setVisible(false);
                    break;
                case BUY_DOWNLOAD_UNLOCK_LATEST:
                    tier.setVisible(false);
                    lock.setVisible(false);
                    buy.setVisible(false);
                    break;
                case BUY_DOWNLOAD_UNLOCK_NOLATEST:
                case BUY_UNDOWNLOAD_UNLOCK:
                    pinyin.setColor(lockedColor);
                    tier.setVisible(true);
                    lock.setVisible(false);
                    buy.setVisible(false);
                    pan.setColor(lockedColor);
                    break;
                case BUY_UNDOWNLOAD_LOCK:
                    pinyin.setColor(lockedColor);
                    tier.setVisible(true);
                    lock.setVisible(true);
                    buy.setVisible(false);
                    pan.setColor(lockedColor);
                    break;
                case UNBUY:
                    pinyin.setColor(lockedColor);
                    tier.setVisible(true);
                    lock.setVisible(false);
                    buy.setVisible(true);
                    pan.setColor(lockedColor);
                    break;
            }
        }
    }

    /**
     * Review button: an "exercises" icon with a lock and a buy icon, both placed 10 units left of
     * centre. setState finds all three by name.
     */
    static class ExerciseButton extends Group {
        private static final Color lockedColor = new Color(0x9c9c9cff);
        DownloadState state = DownloadState.UNBUY;

        public ExerciseButton(TextureAtlas atlas) {
            DisposableImage icon = new DisposableImage("classes/pinyin/imgs/ic_fuxi.png");
            setSize(icon.getWidth(), icon.getHeight());
            icon.setName("exercises");
            addActor(icon);
            DisposableImage lock, buy;
            addActor(lock = new DisposableImage("classes/common/imgs/ic_lock_big.png"));
            lock.setName("exercisesLock");
            lock.setPosition((getWidth() - lock.getWidth()) / 2 - 10, 5);
            addActor(buy = new DisposableImage("classes/common/imgs/ic_shopping_cart_big.png"));
            buy.setName("exercisesBuy");
            // The constructor does not call setState, so both icons stay visible until the group
            // assigns a state.
            buy.setPosition((getWidth() - buy.getWidth()) / 2 - 10, 5);
        }

        public DownloadState getState() {
            return state;
        }

        /**
         * Stores the state, then resets the icon to white and sets its tint and the visibility of
         * the two icons for that state. A state without a case keeps the white icon and leaves the
         * overlays as they were.
         */
        public void setState(DownloadState st) {
            this.state = st;
            Actor icon = findActor("exercises");
            Actor lock = findActor("exercisesLock");
            Actor buy = findActor("exercisesBuy");
            if (icon == null || lock == null || buy == null) {
                return;
            }
            icon.setColor(Color.WHITE);
            switch (st) {
                case NOT_CAN_DOWNLOAD:
                    icon.setColor(lockedColor);
                    lock.setVisible(false);
                    buy.setVisible(false);
                    break;
                case BUY_DOWNLOAD_UNLOCK_LATEST:
                    lock.setVisible(false);
                    buy.setVisible(false);
                    break;
                case BUY_DOWNLOAD_UNLOCK_NOLATEST:
                case BUY_UNDOWNLOAD_UNLOCK:
                    icon.setColor(lockedColor);
                    lock.setVisible(false);
                    buy.setVisible(false);
                    break;
                case BUY_UNDOWNLOAD_LOCK:
                    icon.setColor(lockedColor);
                    lock.setVisible(true);
                    buy.setVisible(false);
                    break;
                case UNBUY:
                    icon.setColor(lockedColor);
                    lock.setVisible(false);
                    buy.setVisible(true);
                    break;
            }
        }
    }

}
