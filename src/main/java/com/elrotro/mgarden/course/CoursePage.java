/*
 * Builds one swipeable page of lesson cards for a course subject, decides each card's purchase,
 * lock and download state, and lets the player open, download, update or delete a lesson. The
 * constructor loads the parental-lock flag and per-door key bits, then calls the subclass hooks
 * onInit and onLayout, then adds the progress bar and an anchor actor. bindCourse computes a
 * DownloadState and updateStatus pushes it to every card and to the LessonScreen. The gesture
 * listener routes taps into confirmDownload, then downloadCourse, then unzipCourse, which share
 * downloadTask, unzipping and the progress bar. activate and deactivate start and stop the card
 * animation loops, and act fades the cards as the page slides sideways.
 */
package com.elrotro.mgarden.course;


import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.pinyin.lesson.ProgressCoverActor;
import com.elrotro.mgarden.ad.screen.ConfirmDialog;
import com.elrotro.mgarden.ad.popup.MessageDialog;
import com.elrotro.mgarden.ui.video.VideoDialog;
import com.elrotro.mgarden.utils.FileUtils;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.classdata.ExamineState;
import com.elrotro.mgarden.utils.classdata.FileUtil;
import com.elrotro.mgarden.utils.classdata.LockBits;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.utils.platform.ChangeNotifier;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.repeat;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

/**
 * Page actor whose name must end in a three-digit lesson number, because bindCourse, updateStatus
 * and the pay-code upload all parse the last three characters of getName().
 */
public class CoursePage extends Group implements Disposable {
    /**
     * Root folder for installed lessons; a lesson counts as downloaded when
     * classesDir/<name>/<name>.dex exists.
     */
    private static final String classesDir = AppInfo.getPlatform().getRootPath() + "classes" + File.separator;

    /**
     * Shared by every page and filled once by the static block at the bottom.
     */
    public static Array<String> backgroundImages = new Array<String>();
    /**
     * Six fixed card slots. The y value alternates between 412 and 310, so the cards sit in a
     * zigzag row.
     */
    protected static Array<Vector2> positions = new Array<Vector2>(6);
    protected static Array<String> primaryAnims = new Array<String>(6);
    protected static Array<String> secondaryAnims = new Array<String>(4);
    /**
     * Static, so it is shared across all pages. It holds the last prompt voice started by a tap,
     * so a new prompt is only played once the previous one has left the stage's music list.
     */
    private static Music backgroundMusic;

    /**
     * Keeps increasing across loop ticks and is always used modulo cards.size, so the animation
     * and voice cycle round the cards in order.
     */
    private int cycleIndex = 0;
    protected Sound voiceSound;
    protected Action repeatAction, loopAction;
    protected Actor bannerActor, sideActor;
    protected Array<LessonCard> cards = new Array<LessonCard>();
    protected ActorGestureListener gestureListener;
    /**
     * disposed stops the progress label from being updated after dispose. lockOpen selects whether
     * doors are unlocked by the key bits or by unlockedLevel in bindCourse.
     */
    protected boolean active, disposed, lockOpen;
    private Map<String, List<Map<String, String>>> chapterData;
    private int unlockedLevel;
    /**
     * Non-null only while a download is running; the download callbacks compare against it to
     * ignore events from a cancelled or replaced call.
     */
    private okhttp3.Call downloadTask;
    private ProgressCoverActor progressBar;
    private NativeLabel progressLabel;
    /**
     * True from the start of unzipCourse until it succeeds or fails. While it is set, the progress
     * text shows the unzip label and taps cannot start or cancel a download. It is volatile so
     * writes from the unzip callbacks are seen where the render thread reads it.
     */
    private volatile boolean unzipping;
    /**
     * Last state passed to updateStatus. It starts as NOT_CAN_DOWNLOAD until bindCourse runs.
     */
    protected UnlockItemActor.DownloadState status = UnlockItemActor.DownloadState.NOT_CAN_DOWNLOAD;
    private Vector2 tmpVector = new Vector2();
    private Actor anchorActor;
    /**
     * Per-user, per-subject bitmap in which bit door-1 marks that door as unlocked when the
     * parental lock is on.
     */
    protected byte[] keyData;
    private NativeFont font;
    private ClassManager.Subject courseType;

    /**
     * Font is assigned before the hooks and before buildProgressBar, since the progress label
     * needs it. onInit and onLayout run before progressBar and anchorActor exist, so subclass
     * hooks must not touch them.
     */
    public CoursePage(BaseStage stage, String name, ClassManager.Subject courseType, NativeFont font) {
        this.courseType = courseType;
        // Lock state is stored per user and subject under the key uid + subject name, and defaults
        // to false (lock off).
        final Preferences prefs = Gdx.app.getPreferences("isPrntLockOpen");
        lockOpen = prefs.getBoolean(UserInfo.get().getUid() + courseType.name(), false);
        keyData = LockBits.loadLockBytes(Gdx.app, courseType, UserInfo.get().getUid());

        this.font = font;
        setSize(stage.getWidth(), stage.getHeight());
        setName(name);
        onInit();
        onLayout();

        buildProgressBar();

        // A 1x1 child at the page origin. act converts the stage origin into its coordinates to
        // measure how far the page has slid horizontally.
        anchorActor = new Actor();
        anchorActor.setSize(1, 1);
        addActor(anchorActor);
    }

    /**
     * Creates the progress bar and its centred text label, then hides both until a download
     * starts.
     */
    private void buildProgressBar() {
        progressBar = new ProgressCoverActor(
                new TextureRegion((Texture) AssetLoader.getInstance().load("classes/common/imgs/progress_bar_track.png")),
                new TextureRegion((Texture) AssetLoader.getInstance().load("classes/common/imgs/progress_bar_scale.png"))
        ) {
            // Keeps the label's visibility tied to the bar's. The null check matters because the
            // bar exists before the label is created.
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);

                if (progressLabel != null) {
                    progressLabel.setVisible(visible);
                }
            }

            // Rewrites the label on every progress change. For example, progress 0.456 gives (int)
            // 45.6 = 45, so the label reads the download or unzip prefix followed by 45%.
            @Override
            public void setProgress(float progress) {
                super.setProgress(progress);

                if (progressLabel != null && !disposed) {
                    progressLabel.setText((unzipping ? "解压..." : "下载...") + ((int) (progress * 100)) + "%");
                    progressLabel.resetWidthAndHeight();
                    // Re-centres the label horizontally, because its width changes with the text.
                    // The +6 lifts it slightly above the bar's vertical middle.
                    progressLabel.setPosition(
                            progressBar.getX() + (progressBar.getWidth() - progressLabel.getWidth()) / 2,
                            progressBar.getY() + progressBar.getHeight() / 2 - progressLabel.getHeight() / 2 + 6
                    );
                }
            }
        };
        // Places the bar at x 414 with its top edge 570 units below the top of the page.
        progressBar.setPosition(414, getHeight() - 570 - progressBar.getHeight());
        addActor(progressBar);

        progressLabel = new NativeLabel("下载...0%", font, Color.WHITE);
        progressLabel.resetWidthAndHeight();
        progressLabel.setPosition(
                progressBar.getX() + (progressBar.getWidth() - progressLabel.getWidth()) / 2,
                progressBar.getY() + progressBar.getHeight() / 2 - progressLabel.getHeight() / 2 + 6
        );
        addActor(progressLabel);

        // The overridden setVisible also hides the label, which has just been added.
        progressBar.setVisible(false);
    }

    /**
     * Being removed from a stage, where the stage becomes null, disposes the page, which cancels
     * any running download and stops the voice.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage == null) {
            dispose();
        }
    }

    protected void onInit() {
    }

    protected void onLayout() {
    }

    /**
     * Removes any earlier loop first, so calling this again never leaves two loops running. LO
     * pages animate three cards at once, then play the next card's voice every 4 seconds. Other
     * subjects animate one card every 4 seconds (RZ) or every 3 seconds.
     */
    protected void startLoops() {
        if (repeatAction != null) {
            removeAction(repeatAction);
        }

        if (loopAction != null) {
            removeAction(loopAction);
        }

        // The LO loop is only created when there are cards, which is why its runnable has no empty
        // check of its own.
        if (this.courseType == ClassManager.Subject.LO) {
            if (cards != null && cards.size > 0) {
                for (int i = 0; i < 3; i++) {
                    cards.get(cycleIndex++ % cards.size).playAnimation(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }

                // repeat(-1, ...) repeats forever in libGDX. The loop only ends through
                // removeAction in startLoops or deactivate.
                loopAction = repeat(-1, delay(4, run(new Runnable() {
                    @Override
                    public void run() {
                        cards.get(cycleIndex++ % cards.size).playVoice();
                    }
                })));
                addAction(loopAction);

            }
        } else {
            // Here the empty check sits inside the runnable, because the loop is always added even
            // when there are no cards yet.
            repeatAction = repeat(-1, delay(this.courseType == ClassManager.Subject.RZ ? 4f : 3f, run(new Runnable() {
                @Override
                public void run() {
                    if (cards != null && cards.size > 0) {
                        cards.get(cycleIndex++ % cards.size).playAnimation(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                }
            })));
            addAction(repeatAction);
        }
    }

    protected void onEnter() {
    }

    protected void onResume() {
    }

    /**
     * Sets active first, so act starts fading the cards, then starts the loops, then runs the
     * enter and resume hooks in that order.
     */
    public void activate() {
        active = true;
        startLoops();
        onEnter();
        onResume();
    }

    /**
     * Stops everything activate started and hides the banner and side actors in their start
     * positions: the banner centred just above the top edge, the side actor just off the left
     * edge. This lets the subclass slide them back in on the next enter.
     */
    public void deactivate() {
        active = false;
        if (voiceSound != null) {
            voiceSound.stop();
            voiceSound = null;
        }

        if (repeatAction != null) {
            removeAction(repeatAction);
        }

        if (loopAction != null) {
            removeAction(loopAction);
        }

        if (bannerActor != null) {
            bannerActor.clearActions();
            bannerActor.setVisible(false);
            bannerActor.setPosition((getWidth() - bannerActor.getWidth()) / 2, getHeight() + bannerActor.getHeight());
        }

        if (sideActor != null) {
            sideActor.clearActions();
            sideActor.setVisible(false);
            sideActor.setPosition(-sideActor.getWidth(), getHeight() - 34 - sideActor.getHeight());
        }

        for (LessonCard card : cards) {
            card.stopAudio();
        }
    }

    /**
     * Decides the DownloadState. No info or an empty zip URL gives NOT_CAN_DOWNLOAD. Not paid, or
     * a door that is too far ahead while local-only is on, gives UNBUY. Otherwise the door must be
     * unlocked, either by the key bit (lock on) or by door <= unlockedLevel + 1 (lock off). Then
     * the .dex file and the update flags choose between undownloaded, downloaded-latest and
     * downloaded-updatable.
     */
    public void bindCourse(ClassManager.Subject courseType, Map<String, List<Map<String, String>>> chapters, int unlockedLevel) {
        chapterData = chapters;
        this.unlockedLevel = unlockedLevel;
        // Both chapters and unlockedLevel are stored, so later calls to updateStatus from the
        // delete, download and unzip callbacks reuse them.
        ClassResult.ClassInfo info = ClassManager.getInstance().getLessons(courseType).get(getName());
        if (info != null) {
            try {
                // A lesson not marked paid is treated as paid when GameApp's requested resources
                // contain its upper-cased name. This changes the cached info object itself.
                if (1 != info.getIs_pay() && Gdx.app != null) {
                    ApplicationListener listener = Gdx.app.getApplicationListener();
                    if (listener != null) {
                        if (listener instanceof GameApp) {
                            if (((GameApp) listener).getRequestedResources().contains(("" + getName()).toUpperCase())) {
                                info.setIs_pay(1);
                            }
                        }
                    }

                }
            } catch (Exception e) {
            }
        }
        Gdx.app.debug("调试BaseClasspage", "info: " + info);
        if ((null != info) && (null != info.getZip_url()) && (0 != info.getZip_url().length())) {
            // The door number is the last three characters of the name; a name ending in 007 gives
            // door 7.
            final int door = Integer.parseInt(getName().substring(getName().length() - 3));
            // For example, with unlockedLevel 2, door 3 passes because 3 <= 2 + 1, while door 4
            // passes only when ExamineState is not local-only.
            if ((1 == info.getIs_pay()) && (door <= unlockedLevel + 1 || !ExamineState.getInstance().isLocalOnly())) {
                if (lockOpen) {
                    // Key bits are zero-based, so door 7 checks bit 6.
                    if (LockBits.isBitSet(keyData, door - 1)) {
                        if ((new File(classesDir + getName() + File.separator + getName() + ".dex")).exists()) {
                            // Both update flags must be 0 for the local copy to count as latest;
                            // either flag at non-zero offers an update.
                            if (info.getZip_update() == 0 && info.getDex_update() == 0) {
                                updateStatus(UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST, chapters, unlockedLevel);//购买已解锁已最新下载
                            } else {
                                updateStatus(UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST, chapters, unlockedLevel);//购买已解锁可更新已下载
                            }
                        } else {
                            updateStatus(UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_UNLOCK, chapters, unlockedLevel);//购买已解锁未下载
                        }
                    } else {
                        updateStatus(UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_LOCK, chapters, unlockedLevel);
                    }
                } else {
                    if (door <= unlockedLevel + 1) {
                        if ((new File(classesDir + getName() + File.separator + getName() + ".dex")).exists()) {
                            if (info.getZip_update() == 0 && info.getDex_update() == 0) {
                                updateStatus(UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST, chapters, unlockedLevel);//购买已解锁已最新下载
                            } else {
                                updateStatus(UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST, chapters, unlockedLevel);//购买已解锁可更新已下载
                            }
                        } else {
                            updateStatus(UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_UNLOCK, chapters, unlockedLevel);//购买已解锁未下载
                        }
                    } else {
                        updateStatus(UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_LOCK, chapters, unlockedLevel);
                    }
                }
            } else {
                updateStatus(UnlockItemActor.DownloadState.UNBUY, chapters, unlockedLevel);//未购买
            }
        } else {
            updateStatus(UnlockItemActor.DownloadState.NOT_CAN_DOWNLOAD, chapters, unlockedLevel);//不可下载
        }
    }

    /**
     * Stores the state and reports it to a LessonScreen stage, if there is one. For the three
     * downloadable unlocked states on the current frontier door (unlockedLevel + 1), cards also
     * get the completed chapter number. In every other case each card just gets the state.
     */
    private void updateStatus(UnlockItemActor.DownloadState status, Map<String, List<Map<String, String>>> chapters, int unlockedLevel) {
        this.status = status;
        if (getStage() != null && getStage() instanceof LessonScreen) {
            ((LessonScreen) getStage()).requestLesson(getName(), status);
        }
        // NOT_CAN_DOWNLOAD, UNBUY and BUY_UNDOWNLOAD_LOCK never carry chapter progress.
        if (status != UnlockItemActor.DownloadState.NOT_CAN_DOWNLOAD && status != UnlockItemActor.DownloadState.UNBUY && status != UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_LOCK) {
            if (unlockedLevel + 1 == Integer.parseInt(getName().substring(getName().length() - 3))) {
                int completedChapter = 0;
                if (chapters != null) {
                    List<Map<String, String>> grams = chapters.get("chs");
                    if (grams != null) {
                        // Scans every entry of the chs list. When several entries for this lesson
                        // are complete, the last one in list order wins.
                        for (Map<String, String> map : grams) {
                            if (("" + map.get("u_cls_id")).equalsIgnoreCase(getName()) && "1".equalsIgnoreCase("" + map.get("u_ch_is_comp"))) {
                                // The chapter number is u_ch_id with its first two characters
                                // removed; an id ending in 05 after a two-character prefix gives
                                // 5. It stays 0 when no entry matches.
                                completedChapter = Integer.parseInt(map.get("u_ch_id").substring(2));
                            }
                        }
                    }
                }

                for (LessonCard card : cards) {
                    card.applyStateForLevel(status, completedChapter);
                }
            } else {

                for (LessonCard card : cards) {
                    card.setDownloadState(status);
                }
            }
        } else {
            for (LessonCard card : cards) {
                card.setDownloadState(status);
            }
        }
    }

    /**
     * Builds the listener only once and reuses it for every card. Subclasses are expected to call
     * this and attach gestureListener to their cards.
     */
    protected void ensureGestureListener() {
        if (gestureListener == null) {
            gestureListener = new ActorGestureListener() {
                @Override
                public boolean longPress(Actor actor, float x, float y) {
                    if (actor != null && actor instanceof LessonCard) {
                        final UnlockItemActor.DownloadState state = ((LessonCard) actor).getDownloadState();
                        if (UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST == state
                                || UnlockItemActor.DownloadState.BUY_DOWNLOAD_LOCK == state
                                || UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST == state) {
                            new ConfirmDialog()
                                    .setMessage("是否删除该课程？")
                                    .build()
                                    .show((BaseStage) getStage(), new Runnable() {
                                        @Override
                                        public void run() {
                                            final File dir = new File(classesDir + getName());
                                            if (dir.exists() && dir.isDirectory()) {
                                                FileUtil.delete(dir);
                                                // Cards that were unlocked return to
                                                // undownloaded-unlocked, and locked ones return to
                                                // undownloaded-locked.
                                                if (state == UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST
                                                        || state == UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
                                                    updateStatus(UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_UNLOCK, chapterData, unlockedLevel);

                                                } else {
                                                    updateStatus(UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_LOCK, chapterData, unlockedLevel);
                                                }

                                                ClassResult.ClassInfo info = ClassManager.getInstance().getLessons(courseType).get(getName());
                                                // Setting both flags to 1 makes the next
                                                // downloadCourse take the full zip path, because
                                                // dex-only mode needs zip_update != 1. The change is
                                                // then saved through updateItem.
                                                info.setDex_update(1);
                                                info.setZip_update(1);
                                                ClassManager.getInstance().updateItem(courseType, getName(), true);
                                            }
                                        }
                                    }, null);
                            return true;
                        }
                    }

                    return super.longPress(actor, x, y);
                }

                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    Sound sound = AssetLoader.getInstance().load("classes/common/sound/sfx_button_in.mp3");
                    if (sound != null) {
                        sound.play();
                    }

                    final Actor actor = event.getListenerActor();
                    if (actor != null && actor instanceof LessonCard) {
                        final UnlockItemActor.DownloadState state = ((LessonCard) actor).getDownloadState();
                        if (state == UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_UNLOCK
                                || state == UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST
                                || state == UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST) {
                            // Taps on unlocked cards are ignored until the lesson screen reports
                            // its resources are ready.
                            if (getStage() instanceof BaseLessonScreen && !((BaseLessonScreen) getStage()).isResourceReady()) {
                                return;
                            }
                            if (state == UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST) {

                                //已经下载最新,进入
                                if (ChangeNotifier.getTimeChecker(Gdx.app).isTimeValid()) {
                                    ((BaseLessonScreen) getStage()).setPaused(true);
                                    // Pads the subject code to three digits; code 5 gives 005 and
                                    // code 42 gives 042.
                                    try {
                                        com.badlogic.gdx.utils.StringBuilder stringBuilder = new com.badlogic.gdx.utils.StringBuilder();
                                        stringBuilder.append("01");
                                        stringBuilder.append(courseType.code < 10 ? "00" : (courseType.code < 99 ? "0" : ""));
                                        stringBuilder.append(courseType.code);
                                        stringBuilder.append(getName().substring(getName().length() - 3));
                                        // "01" + three-digit subject code + three-digit lesson number + "13"
                                        PayCodes.upload(
                                                stringBuilder
                                                        .append(13)
                                                        .toString()
                                        );
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The card's name after its first two characters, minus 1, is
                                    // saved as the lesson index; a card named xx3 saves index 2.
                                    AppInfo.getPlatform().saveLastLesson(getName(), Integer.parseInt(actor.getName().substring(2)) - 1);
                                } else {
                                    getStage().addActor(new VideoDialog(false, "videos/time_not_ok.mp4"));
                                }
                            } else {
                                // Tapping again while a download runs cancels it. Tapping during
                                // an unzip does nothing, because the unzip cannot be cancelled
                                // from here.
                                if (downloadTask != null) {
                                    cancelDownload();
                                    progressBar.setVisible(false);
                                } else if (!unzipping) {
                                    // Too little free space blocks the download with a shake, a
                                    // voice prompt and a message dialog whose close action does
                                    // nothing.
                                    if (AppInfo.getPlatform().getFreeSpace() < 100) {
                                        // The shake runs only when the card has no actions, so
                                        // repeated taps don't stack it. Each cycle rotates -8,
                                        // then +16, then -8 degrees over 0.12 s, ending at the
                                        // starting angle.
                                        if (actor.getActions().size < 1) {
                                            actor.addAction(repeat(3, sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
                                        }
                                        // The prompt starts only when the last prompt is no longer
                                        // in the stage's music list, so repeated taps don't
                                        // overlap voices.
                                        if (!((BaseStage) getStage()).getMusicList().contains(backgroundMusic, true)) {
                                            backgroundMusic = ((BaseStage) getStage()).playMusic("music/voice/lvo_space_lack.mp3", false, 1, 0);
                                        }
                                        new MessageDialog((BaseStage) getStage(), "空间不足",
                                                "系统空间不足，建议您\n\n清理后再来下载", new Runnable() {
                                            @Override
                                            public void run() {

                                            }
                                        });
                                    } else {
                                        confirmDownload();
                                    }
                                }
                            }
                        } else if (state == UnlockItemActor.DownloadState.UNBUY) {
                            if (actor.getActions().size < 1) {
                                actor.addAction(repeat(3, sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
                            }
                            if (!((BaseStage) getStage()).getMusicList().contains(backgroundMusic, true)) {
                                backgroundMusic = ((BaseStage) getStage()).playMusic("music/voice/lvo_unpay.mp3", false, 1, 0);
                            }
                            // The payment dialog's action pauses the stage before handing off to
                            // the platform page.
                            getStage().addActor(new FufeiDialog(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseStage) getStage()).setPaused(true);
                                    AppInfo.getPlatform().openPage(Gdx.app, "1");
                                }
                            }));

                        } else if (state == UnlockItemActor.DownloadState.NOT_CAN_DOWNLOAD) {
                            if (actor.getActions().size < 1) {
                                actor.addAction(repeat(3, sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
                            }
                            if (!((BaseStage) getStage()).getMusicList().contains(backgroundMusic, true)) {
                                backgroundMusic = ((BaseStage) getStage()).playMusic("music/voice/lvo_lock.mp3", false, 1, 0);
                            }
                        } else if (state == UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_LOCK) {
                            if (actor.getActions().size < 1) {
                                actor.addAction(repeat(3, sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
                            }
                            if (!((BaseStage) getStage()).getMusicList().contains(backgroundMusic, true)) {
                                backgroundMusic = ((BaseStage) getStage()).playMusic("music/voice/lvo_lock_4.mp3", false, 1, 0);
                            }
                        }

                    }
                }
            };
        }
    }


    /**
     * Drops the shared prompt reference, cancels any download and stops the voice. The disposed
     * flag stops later progress callbacks from updating the label.
     */
    @Override
    public void dispose() {
        disposed = true;
        if (backgroundMusic != null) {
            backgroundMusic = null;
        }
        cancelDownload();
        if (voiceSound != null) {
            voiceSound.stop();
        }
    }

    /**
     * On Wi-Fi the download starts at once. Otherwise a confirm dialog asks first, and its cancel
     * action just removes the dialog.
     */
    void confirmDownload() {
        if (AppInfo.getPlatform().isWifiAvailable()) {
            downloadCourse(ClassManager.getInstance().getLessons(courseType).get(getName()));
        } else {
            final ConfirmDialog dialog = new ConfirmDialog();
            dialog.setMessage("当前Wifi不可用，继续下载将消耗流量")
                    .build()
                    .show((BaseStage) getStage(), new Runnable() {
                        @Override
                        public void run() {
                            downloadCourse(ClassManager.getInstance().getLessons(courseType).get(getName()));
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
     * downloadTask is cleared after cancel, so the onCancelled callback must accept a null
     * downloadTask to still hide the bar and show its toast.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    /**
     * Cancels any earlier download first, resets the unzipping flag and shows the bar at 0. It
     * fetches only the dex when just the code changed, and the whole zip otherwise.
     */
    private void downloadCourse(final ClassResult.ClassInfo info) {
        cancelDownload();

        unzipping = false;

        progressBar.setProgress(0);
        progressBar.setVisible(true);
        ClassResult.ClassInfo classInfo = info;
        // dexMode needs zip_update != 1 and dex_update == 1. For example, flags 0 and 1 download
        // only the dex, while flags 1 and 1, as set by a delete, download the zip.
        final boolean dexMode = info.getZip_update() != 1 && info.getDex_update() == 1;//仅下载java代码文件
        String url = dexMode ? classInfo.getDex_url() : classInfo.getZip_url();

        final File localTarget;
        if (dexMode) {
            // Files are saved under the platform download folder, in a subfolder named after the
            // lesson, using a file name made from the URL.
            localTarget = new File(AppInfo.getPlatform().getDownloadDir() + getName() + File.separator + FileUtils.toFileName(url) + ".dex");

        } else {
            localTarget = new File(AppInfo.getPlatform().getDownloadDir() + getName() + File.separator + FileUtils.toFileName(url) + ".zip");
        }
        downloadTask = NetClient.download(url, localTarget, new NetClient.DownloadListener() {
            @Override
            public void onComplete(okhttp3.Call task, File file) {
                // Every callback first compares its call with downloadTask, so results from a
                // cancelled or superseded download are dropped.
                if (task.equals(downloadTask)) {
                    downloadTask = null;
                    if (dexMode) {
                        // The dex is moved straight into the lesson folder, which is created if
                        // needed. If creating the folder or renaming the file fails, a failure
                        // toast is shown.
                        File dest = new File(classesDir + getName() + File.separator + getName() + ".dex");
                        if ((dest.getParentFile().exists() || dest.getParentFile().mkdirs()) &&
                                localTarget.renameTo(dest)) {
                            info.setDex_update(0);
                            // The flag change is saved under info.getClass_id(), while the delete
                            // and unzip paths save under getName().
                            ClassManager.getInstance().updateItem(courseType, info.getClass_id(), false);
                            // Work that touches the UI is posted with postRunnable, so the bar and
                            // cards are only changed on the render thread.
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisible(false);
                                    updateStatus(UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST, chapterData, unlockedLevel);
                                }
                            });
                        } else {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisible(false);
                                    StageToast.show(getStage(), "下载失败,请重试");
                                }
                            });
                        }
                    } else {
                        // A zip is not shown as finished here: unzipCourse moves the page to the
                        // latest state once extraction succeeds.
                        unzipCourse(file, getName());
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
                if (downloadTask == null || task.equals(downloadTask)) {
                    downloadTask = null;
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisible(false);
                            StageToast.show(getStage(), "取消下载");
                        }
                    });
                }
            }

            @Override
            public void onProgress(okhttp3.Call task, final float progress) {
                if (task.equals(downloadTask)) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            setProgress(progress);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the bar again as well as setting the value, since progress events can arrive after the
     * bar was hidden.
     */
    private void setProgress(float progress) {
        progressBar.setVisible(true);
        progressBar.setProgress(progress);
    }

    /**
     * Marks the page as unzipping, then extracts the archive into classesDir/<name>. Whatever the
     * result, the whole download subfolder holding the archive is deleted.
     */
    private void unzipCourse(final File archive, final String name) {
        unzipping = true;
        FileUtil.unzip(archive, new File(classesDir + name), true, new FileUtil.UnzipCallback() {
            @Override
            public void onSuccess() {
                try {
                    FileUtil.delete(archive.getParentFile());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A successful extraction clears both update flags and saves them, so bindCourse
                // will later find the lesson downloaded and up to date.
                ClassResult.ClassInfo info = ClassManager.getInstance().getLessons(courseType).get(name);
                info.setZip_update(0);
                info.setDex_update(0);
                ClassManager.getInstance().updateItem(courseType, name, false);

                // unzipping is cleared before the UI update is posted, so the next tap is accepted
                // again.
                unzipping = false;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisible(false);
                        updateStatus(UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST, chapterData, unlockedLevel);
                    }
                });
            }

            @Override
            public void onProgress(final float progress) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(progress);
                    }
                });
            }

            @Override
            public void onError(String msg) {
                try {
                    FileUtil.delete(archive.getParentFile());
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

    @Override
    public void act(float delta) {
        super.act(delta);

        if (active) {
            tmpVector.setZero();
            anchorActor.stageToLocalCoordinates(tmpVector);
            if (bannerActor != null) {
                bannerActor.getColor().a = Math.max(1280 + 143 - Math.abs(tmpVector.x) * 1.3f, 0) / (1280 + 143);
            }

            if (sideActor != null) {
                sideActor.getColor().a = Math.max(1280 + 143 - Math.abs(tmpVector.x) * 1.3f, 0) / (1280 + 143);
            }

            for (LessonCard card : cards) {
                card.getColor().a = Math.max(1280 + 143 - Math.abs(tmpVector.x) * 1.3f, 0) / (1280 + 143);
            }
        }
    }

    static {
        backgroundImages.add("classes/enlish/imgs/rgb4444_bg_scene01.png");
        backgroundImages.add("classes/enlish/imgs/rgb4444_bg_scene02.png");
        backgroundImages.add("classes/enlish/imgs/rgb4444_bg_scene03.png");
        backgroundImages.add("classes/enlish/imgs/rgb4444_bg_scene04.png");

        // The scene order is shuffled, then scene01 is swapped back to index 0, so only the later
        // backgrounds vary between runs.
        backgroundImages.shuffle();
        if (backgroundImages.indexOf("classes/enlish/imgs/rgb4444_bg_scene01.png", true) != 0) {
            backgroundImages.swap(0, backgroundImages.indexOf("classes/enlish/imgs/rgb4444_bg_scene01.png", true));
        }


        positions.add(new Vector2(185, 412));
        positions.add(new Vector2(357, 310));
        positions.add(new Vector2(529, 412));
        positions.add(new Vector2(701, 310));
        positions.add(new Vector2(872, 412));
        positions.add(new Vector2(1044, 310));

        // Six primary animation paths, one for each position slot.
        primaryAnims.add("classes/enlish/anims/1_12_gushishu.json");
        primaryAnims.add("classes/enlish/anims/1_12_xuedanci.json");
        primaryAnims.add("classes/enlish/anims/1_12_jushi.json");
        primaryAnims.add("classes/enlish/anims/1_12_duihua.json");
        primaryAnims.add("classes/enlish/anims/1_12_fuxi.json");
        primaryAnims.add("classes/enlish/anims/1_12_changge.json");

        // Four secondary paths; the last one reuses the final primary animation file.
        secondaryAnims.add("classes/enlish/anims/13_36_tinggushidanci.json");
        secondaryAnims.add("classes/enlish/anims/13_36_jushiduihua.json");
        secondaryAnims.add("classes/enlish/anims/13_36_zimuduxie.json");
        secondaryAnims.add("classes/enlish/anims/1_12_changge.json");
    }
}
