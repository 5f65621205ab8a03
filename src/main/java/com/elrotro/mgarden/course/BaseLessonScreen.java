/*
 * Serves as the shared base stage for one subject's list of lessons or videos: it loads the
 * subject's content, builds a scrolling pager of page images, and keeps the unlock items in step
 * with class records and payments. enableAllTouch is the entry point each time the stage becomes
 * active; it starts music, registers this stage as an observer of payment and database notices,
 * loads data once, builds lesson states once and shows the first-run guide halos. Data fetched on
 * ClassManager.executor lands in classData and is applied to the items on the render thread, after
 * which the remind marker moves to the latest bought item. dispose undoes the asset loads and
 * observer registrations.
 */
package com.elrotro.mgarden.course;

import com.elrotro.mgarden.ad.popup.UpdateDialog;

import cn.mirato.algorithm.SqljetDatabaseOpenHelper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.SnapshotArray;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.chinese.level.ChineseLevelScreen;
import com.elrotro.mgarden.level.english.EnglishLevelScene;
import com.elrotro.mgarden.level.logic.LogicLevelScene;
import com.elrotro.mgarden.math.levels.MathScreen;
import com.elrotro.mgarden.ad.screen.ConfirmDialog;
import com.elrotro.mgarden.ad.popup.GuideWindow;
import com.elrotro.mgarden.ad.settings.ParentPasswordDialog;
import com.elrotro.mgarden.ui.Pager;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.classdata.ExamineState;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.classdata.SubjectTracker;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.GuideGroup;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.mwplay.nativefont.NativeFont;

import static com.elrotro.mgarden.utils.classdata.Prefs.getPreferences;

/**
 * Implements Observer so that PayObservable and SqljetDatabaseOpenHelper can reach it through
 * update. buildPager, addBackButton and showRemind are building helpers that nothing in this class
 * calls itself.
 */
public class BaseLessonScreen extends BaseStage implements Observer {

    /**
     * These defaults are shared by all instances, and showHalo writes into them, so after the
     * first halo they hold the last computed position rather than these literals.
     */
    static Vector2 pinyinPosition = new Vector2(200, 218);
    static Vector2 enPosition = new Vector2(110, 310);
    /**
     * Evaluated when the class is first loaded, so Gdx.app must already be set by then or this
     * line throws. On iOS the x is 109, and showHalo leaves it unadjusted there for RZ.
     */
    static Vector2 defaultPosition = new Vector2(Gdx.app.getType() == Application.ApplicationType.iOS ? 109 : 110, 310);
    static Vector2 logicPosition = new Vector2(219, 95);
    static Vector2 mathPosition = new Vector2(186, 528);
    /**
     * Created only by setupHeader, so it stays null when maybeShowToolbar finds an unofficial
     * platform or an examine-blocked iOS screen.
     */
    private HorizontalGroup toolbar;
    /**
     * Kept so that a second isResourceReady call raises the dialog already on the stage instead of
     * stacking another; dispose disposes it.
     */
    private UpdateDialog popup;
    /**
     * Reused while attached to a stage; once removed, showGuide builds a fresh window.
     */
    GuideWindow guideWindow;
    protected Pager pager;
    protected GuideGroup halo;
    protected ClassManager.Subject subject;
    /**
     * The unlock items walked by reloadClassData, update and focusLatestBuyItem. Nothing in this
     * class adds to it, and dispose clears it.
     */
    protected SnapshotArray<UnlockItemActor> items = new SnapshotArray<>();
    protected TextureAtlas atlas;
    /**
     * Set by buildPager to the table of page images; showRemind adds into it, so it must be
     * non-null by then.
     */
    protected Group contentGroup;
    protected ClassResult.CommonInfo commonInfo;
    /**
     * Keyed by table name; maxLessonIndex reads only its "cls" rows. It is replaced on
     * ClassManager.executor and read in the runnable posted back to the render thread.
     */
    protected Map<String, List<Map<String, String>>> classData;
    /**
     * Cleared only by an iOS "update_class" notice in update, which makes the next enableAllTouch
     * load again.
     */
    protected boolean dataReady;
    /**
     * Set by the first moveRemindTo call that finds a pager, even when that call skips the move
     * itself.
     */
    private boolean pagerMoved;
    protected HashMap<String, ClassResult.VideoInfo> videoInfos;
    /**
     * Makes enableAllTouch call refreshLessonStates on its first run only; later activations rely
     * on the notices and refreshTask instead.
     */
    boolean rootBuilt;
    private HaloMode haloMode = HaloMode.NORMAL;
    /**
     * This is the completion callback for loadLessons and loadVideos. Setting dataReady stops
     * enableAllTouch from loading again.
     */
    Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            dataReady = true;
            // reloadClassData does its own hand-off to the executor and the render thread, so this
            // callback does not need to run on any particular thread.
            reloadClassData();
        }
    };
    /**
     * Queues the subject's guide animation, with MA and EN sharing hu.json. The guide voices are
     * queued only while their guides are still unseen.
     */
    public BaseLessonScreen(ClassManager.Subject subject) {
        this.subject = subject;
        // Any subject other than MA, LO, RZ and EN, PINYIN included, falls through to tu.json.
        String anims = subject == ClassManager.Subject.MA? "classes/common/anims/hu.json"
                :subject == ClassManager.Subject.LO? "classes/common/anims/mao.json"
                :subject == ClassManager.Subject.RZ? "classes/common/anims/gou.json"
                :subject == ClassManager.Subject.EN? "classes/common/anims/hu.json"
                :"classes/common/anims/tu.json";
        AssetLoader.getInstance().load(anims);
        // Preferences.getBoolean returns false for a missing key, so a fresh install queues both
        // guide voices.
        if (!Prefs.getPreferences().getBoolean(Prefs.KEY_BACK)) {
            AssetLoader.getInstance().load("music/voice/lvo_guide_back.mp3");
        }
        if (!Prefs.getPreferences().getBoolean(Prefs.KEY_CLASS)) {
            AssetLoader.getInstance().load("music/voice/lvo_guide_class.mp3");
        }
    }

    /**
     * A halo removed from its stage leaves the field set but reads as not showing, which lets the
     * next halo be shown.
     */
    protected boolean isHaloShowing() {
        return halo != null && halo.getStage() != null;
    }

    /**
     * The lock only covers scheduling. The class data query runs later on ClassManager.executor,
     * and all actor updates are posted back to the render thread. With no user, classData keeps
     * its previous value. Only lesson subjects do anything here.
     */
    synchronized protected void reloadClassData(){
        try{
            // Video subjects skip the reload entirely, so for them refreshTask only sets
            // dataReady.
            if(subject.type == ClassManager.ContentType.lesson) {
                ClassManager.executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (UserInfo.get()!= null) {
                            classData = AppInfo.getPlatform().queryClassData(UserInfo.get().getUid());
                        }
                        Gdx.app.postRunnable(new Runnable() {

                            @Override
                            public void run() {
                                // The return value is ignored here. It is called for its side
                                // effect of showing or raising the update dialog.
                                isResourceReady();
                                // Computed once per refresh and shared by every item, so all items
                                // see the same highest lesson.
                                int index = maxLessonIndex(classData, subject);
                                for (UnlockItemActor item : items) {
                                    item.refresh(subject ,classData, index);
                                }
                                // Runs after every item is refreshed because it reads the download
                                // states the refresh has just set.
                                focusLatestBuyItem();
                            };
                        });
                    }
                });
            }
        }catch (Exception e){
            // Only exceptions raised while scheduling are caught; failures inside the executor
            // task or the posted runnable escape this handler.
            e.printStackTrace();
        }
    }

    /**
     * Returns the highest completed lesson number for the subject, or 0. For MA and LO the stored
     * state sets a floor of 12 or 24; with no user the state is read as none.
     */
    public static int maxLessonIndex(Map<String, List<Map<String, String>>> classData, ClassManager.Subject subject) {
        int maxId = 0;
        if(subject == ClassManager.Subject.MA || subject== ClassManager.Subject.LO) {
            // The pref key is KEY_PREFIX, the subject name and the user id, so the part reached is
            // kept per user; with no user the key ends at the subject name.
            if (Prefs.STATE_MID == getPreferences().getInteger(Prefs.KEY_PREFIX+subject.name()+ (UserInfo.get() != null ? UserInfo.get().getUid() : ""), Prefs.STATE_NONE)) {
                maxId = 12;
            } else if (Prefs.STATE_END == getPreferences().getInteger(Prefs.KEY_PREFIX+subject.name()+(UserInfo.get() != null ? UserInfo.get().getUid() : ""), Prefs.STATE_NONE)) {
                maxId = 24;
            }
        }
        if (classData != null) {
            // Only the "cls" list is read; any other keys in classData are ignored, and a missing
            // list leaves the floor as the result.
            List<Map<String, String>> list = classData.get("cls");
            if (list != null) {
                for (Map<String, String> cls : list) {
                    String id = cls.get("u_cls_id");
                    // A row counts only if its id, compared in upper case, does not start with
                    // "S01SO" and contains "PY" for PINYIN or the subject name otherwise. It must
                    // also carry u_cls_is_comp.
                    if (id != null && !id.toUpperCase().startsWith("S01SO") && id.toUpperCase().contains(subject == ClassManager.Subject.PINYIN ? "PY" : subject.name().toUpperCase())) {
                        if (cls.get("u_cls_is_comp").equalsIgnoreCase("1")) {
                            try {
                                // The number comes from the last three characters, so an id ending
                                // in "015" gives 15. A tail that is not a number skips the row.
                                String cid = id.substring(id.length() - 3);
                                int nid = Integer.parseInt(cid);
                                // The stored-state floor survives unless a completed row is
                                // higher, so state MID with completed "005" still gives 12, while
                                // completed "015" gives 15.
                                if (nid > maxId) {
                                    maxId = nid;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // fixed progress for this account
        if (UserInfo.get() != null && UserInfo.get().getUid() != null && UserInfo.get().getUid().equals("100000018")) {
            // For this account the result is set last and replaces everything computed above.
            if(ExamineState.getInstance().isLocalOnly()){
                maxId = 0;
            }else {
                maxId = 36;
            }
        }
        return maxId;
    }

    /**
     * Of the bought, unlocked items, picks the one whose name holds the highest number from index
     * 5 on, so "l00ma013" gives 13. Names that do not parse keep the earlier pick. With no match,
     * latest is null and moveRemindTo does nothing.
     */
    private void focusLatestBuyItem() {
		// While examine-blocked nothing is chosen, so the remind and the pager end stay where they
		// are.
		if(!isExamineBlocked()){
	        UnlockItemActor latest = null;
	        for (UnlockItemActor item : items) {
	            UnlockItemActor.DownloadState state = item.getState();
	            // Only the three bought-and-unlocked states qualify; unbought or locked items
	            // never take the focus.
	            if ((state == UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST || state == UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST || state == UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_UNLOCK)) {
	                if (latest == null) {
	                    latest = item;
	                } else {
	                    try {
	                        int idx1 = Integer.parseInt(item.getName().substring(5));
	                        int idx2 = Integer.parseInt(latest.getName().substring(5));
	                        // Only a strictly higher number replaces the pick, so on a tie the
	                        // item met first in items wins.
	                        if (idx1 > idx2) {
	                            latest = item;
	                        }
	                    } catch (NumberFormatException e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        }
	        moveRemindTo(latest);
		}
    }

    /**
     * Returns false and shows the update dialog, or brings an attached one to the front, when
     * common.dex is missing or a zip or dex update is flagged. A null commonInfo always returns
     * true.
     */
    public boolean isResourceReady() {
        // Refreshes the cached commonInfo on every call, so later reads of the field see the
        // latest value.
        commonInfo = ClassManager.getInstance().getCommonInfo();
        File file = new File(AppInfo.getPlatform().getRootPath() + "classes" + File.separator + "common" + File.separator + "common.dex");
        if (commonInfo != null && (!file.exists() || commonInfo.getZip_update() == 1 || commonInfo.getDex_update() == 1)) {
            // A dialog that was closed and removed from its stage is replaced by a new one rather
            // than raised.
            if (popup != null && popup.getStage() != null) {
                popup.toFront();
            } else {
                popup = new UpdateDialog(this);
            }
            return false;
        }
        return true;
    }

    protected void maybeShowToolbar() {
        // Unofficial platforms never get the toolbar, and iOS screens do not get it while
        // examine-blocked.
        if (AppInfo.getPlatform().isOfficial() && !isExamineBlocked()) {
            setupHeader();
        }
    }

    /**
     * Shows the class guide halo once per install over the first lesson card, for lesson subjects
     * only and only when no halo is already up. The position starts from the subject's shared
     * default and is then recomputed from the laid-out items, so those items must already be on
     * the stage when this runs.
     */
    protected void showHalo() {
        final Preferences prefs = getPreferences();
        if(!isHaloShowing() && subject.type == ClassManager.ContentType.lesson){
            // The flag is written only by the halo's click, so leaving the screen without tapping
            // the halo shows it again next time.
            boolean shown = prefs.getBoolean(Prefs.KEY_CLASS, false);
            if (!shown) {
                // pos is one of the shared static vectors, not a copy, so every adjustment below
                // is written into it and persists for later screens of any subject that use the
                // same default.
                Vector2 pos = subject == ClassManager.Subject.EN? enPosition : subject == ClassManager.Subject.MA? mathPosition : subject == ClassManager.Subject.LO? logicPosition: subject == ClassManager.Subject.PINYIN? pinyinPosition : defaultPosition;
	            // On iOS these subjects keep their default position as it is.
	            if (Gdx.app.getType() != Application.ApplicationType.iOS && (subject == ClassManager.Subject.RZ || subject == ClassManager.Subject.EN || subject == ClassManager.Subject.PINYIN)) {
                    // This assumes the first item is already a built Group under this name; a
                    // missing item throws here, because only ch1 is null-checked.
                    Group unlockItem = getRoot().findActor("l00"+(subject == ClassManager.Subject.PINYIN ? "py" : subject.name().toLowerCase())+"001");
                    // PINYIN cards are named by index, "0" for the first, while the other subjects
                    // name theirs "ch1".
                    Actor ch1 = unlockItem.findActor(subject == ClassManager.Subject.PINYIN ? "0" : "ch1");
                    if (ch1 != null) {
                        Vector2 vector2 = ch1.localToParentCoordinates(new Vector2(0, 0));
                        // This turns a bottom-up y into the top-down distance from the stage top
                        // to the card's top edge: y 100 and height 80 on a 720-high stage give
                        // 540.
                        vector2.y = getHeight() - (vector2.y + ch1.getHeight());
                        // The halo is centred on ch1 with y measured from the top. For example,
                        // ch1 at x 400 and width 100 gives 400 - (358 - 100) / 2 = 271, which the
                        // next lines turn into 270.
                        pos.x = (int) (vector2.x - (358 - ch1.getWidth()) / 2);
                        pos.y = (int) (vector2.y - (358 - ch1.getHeight()) / 2);
                        // Truncated coordinates are forced even: an odd value steps down by one,
                        // so 271 becomes 270 and -3 becomes -4.
                        if ((int) pos.x % 2 != 0) pos.x = (int) pos.x - 1;
                        if ((int) pos.y % 2 != 0) pos.y = (int) pos.y - 1;
                    }
                }
                // MA and LO never enter the block above, so for any subject at most one of the two
                // computations applies.
                if (subject == ClassManager.Subject.MA || subject == ClassManager.Subject.LO) {
                    int state = getPreferences().getInteger(Prefs.KEY_PREFIX + subject.name() + (UserInfo.get() != null ? UserInfo.get().getUid() : ""), Prefs.STATE_NONE);
                    if (subject == ClassManager.Subject.MA) {
                        // The stored state picks the first item of the current part: none gives
                        // "l00ma001", middle "l00ma013" and end "l00ma025".
                        Group unlockItem = getRoot().findActor("l00" + subject.name().toLowerCase() + (Prefs.STATE_NONE == state ? "001" : (Prefs.STATE_MID == state ? "013" : "025")));
                        Actor ch1 = unlockItem.findActor("ch1");
                        if (ch1 != null) {
                            Vector2 vector2 = ch1.localToParentCoordinates(new Vector2(0, 0));
	                        vector2.y = getHeight() - (vector2.y + ch1.getHeight());
	                        pos.x = (int) (vector2.x - (358 - ch1.getWidth()) / 2);
	                        pos.y = (int) (vector2.y - (358 - ch1.getHeight()) / 2);
	                        if ((int) pos.x % 2 != 0) pos.x = (int) pos.x - 1;
	                        if ((int) pos.y % 2 != 0) pos.y = (int) pos.y - 1;
                        }
                    } else {
                        // In state none LO keeps its default position unchanged.
                        if (Prefs.STATE_MID == state) {
                            Actor middle = getRoot().findActor("l00" + subject.name().toLowerCase()+"012");
                            Actor mid = getRoot().findActor("l00" + subject.name().toLowerCase()+"013");

                            // This takes half the stage x gap between items 012 and 013, shifts it
                            // by -120 and the left inset, and flips y to top-down. Both items must
                            // exist.
                            pos.x = (int)(((mid.localToStageCoordinates(new Vector2(0, 0))).x - (middle.localToStageCoordinates(new Vector2(0, 0))).x)/2 - 120 + getLeftInset());
                            // In top-down terms the y is the distance from the stage top to the
                            // bottom of item 013, less 220.
                            pos.y = (int)getHeight() - (int)mid.localToStageCoordinates(new Vector2(0, 0)).y - 220;
                            if ((int) pos.x % 2 != 0) pos.x = (int) pos.x - 1;
                            if ((int) pos.y % 2 != 0) pos.y = (int) pos.y - 1;
                        } else if (Prefs.STATE_END == state) {
                            // The end state uses the boundary between items 024 and 025 with the
                            // same offsets as the middle state.
                            Actor mid = getRoot().findActor("l00" + subject.name().toLowerCase()+"024");
                            Actor end = getRoot().findActor("l00" + subject.name().toLowerCase()+"025");

                            pos.x = (int)(((end.localToStageCoordinates(new Vector2(0, 0))).x - (mid.localToStageCoordinates(new Vector2(0, 0))).x)/2 - 120 + getLeftInset());
                            pos.y = (int)getHeight() - (int)end.localToStageCoordinates(new Vector2(0, 0)).y - 220;
                            if ((int) pos.x % 2 != 0) pos.x = (int) pos.x - 1;
                            if ((int) pos.y % 2 != 0) pos.y = (int) pos.y - 1;
                        }
                    }
                }

                // Once the halo is on the stage, isHaloShowing is true, so the showBackHalo call
                // that follows in enableAllTouch adds nothing. The class guide takes precedence.
                halo = new GuideGroup(pos, (Texture) assets.load("main/imgs/halo_small.png"), GuideGroup.GuideType.CLASS, null);
                addActor(halo);
                // The callback runs when the halo is tapped and forwards that tap to the first
                // lesson card's gesture listeners, so one tap both dismisses the guide and reaches
                // the card.
                halo.setCallback(new GuideGroup.ClickHandler() {
                    @Override
                    public void onGuideClick(InputEvent event, float x, float y) {
                        // The flag is stored and flushed before the tap is forwarded, so the guide
                        // stays dismissed even if the forwarded tap leaves this screen.
                        prefs.putBoolean(Prefs.KEY_CLASS, true);
                        prefs.flush();
                        // The branches are checked in order: PINYIN by subject, then the English
                        // and Chinese screens by type, then LO by subject, then every other
                        // subject.
                        if (subject == ClassManager.Subject.PINYIN) {
                            Group unlockItem = getRoot().findActor("l00py001");
                            if (unlockItem != null) {
                                Actor ch1 = unlockItem.findActor("0");
                                if (ch1 != null) {
                                    // Every ActorGestureListener on the card receives the tap, not
                                    // only the first one found.
                                    for (EventListener listener : ch1.getListeners()) {
                                        if (listener instanceof ActorGestureListener) {
                                            // The gesture listener of ch1 is called directly with
                                            // count 0 and button 0, with no hit test, and the
                                            // listener actor is set to ch1 first.
                                            event.setListenerActor(ch1);
                                            ((ActorGestureListener) listener).tap(event, x, y, 0, 0);
                                        }
                                    }
                                }
                            }
                        } else if (BaseLessonScreen.this instanceof EnglishLevelScene) {
	                        // English always taps "l00en001", whatever the stored state.
	                        Group unlockItem = getRoot().findActor("l00en001");
	                        if (unlockItem != null) {
                                Actor ch1 = unlockItem.findActor("ch1");
	                            if (ch1 != null) {
	                                for (EventListener listener : ch1.getListeners()) {
	                                    if (listener instanceof ActorGestureListener) {
	                                        event.setListenerActor(ch1);
	                                        ((ActorGestureListener) listener).tap(event, x, y, 0, 0);
	                                    }
	                                }
	                            }
	                        }
                        } else if (BaseLessonScreen.this instanceof ChineseLevelScreen) {
	                        Group unlockItem = getRoot().findActor("l00rz001");
	                        if (unlockItem != null) {
                                Actor ch1 = unlockItem.findActor("ch1");
	                            if (ch1 != null) {
	                                for (EventListener listener : ch1.getListeners()) {
	                                    if (listener instanceof ActorGestureListener) {
	                                        event.setListenerActor(ch1);
	                                        ((ActorGestureListener) listener).tap(event, x, y, 0, 0);
	                                    }
	                                }
	                            }
	                        }
	                    } else if (ClassManager.Subject.LO == subject) {
                            // For LO the state picks item 001, 013 or 025, the same first-of-part
                            // rule used for the MA halo position.
                            int state = getPreferences().getInteger(Prefs.KEY_PREFIX + subject.name() + (UserInfo.get() != null ? UserInfo.get().getUid() : ""), Prefs.STATE_NONE);
                            Actor tap = getRoot().findActor(subject == ClassManager.Subject.MA? (Prefs.STATE_NONE == state ? "l00ma001" : (Prefs.STATE_MID == state ? "l00ma013" : "l00ma025")): subject == ClassManager.Subject.EN? "l00en001" : subject == ClassManager.Subject.LO? (Prefs.STATE_NONE == state ? "l00lo001" : (Prefs.STATE_MID == state ? "l00lo013" : "l00lo025")):"l00rz001");
                            // Unlike the other branches, the tap goes to the item itself rather
                            // than its ch1 card, and the listener actor is left unchanged.
                            if (tap != null) {
                                for (EventListener listener : tap.getListeners()) {
                                    if (listener instanceof ActorGestureListener) {
                                        ((ActorGestureListener) listener).tap(event, x, y, 0, 0);
                                    }
                                }
                            }
                        } else {
	                        // Remaining subjects, MA among them, tap ch1 inside the first item of
	                        // their current part.
	                        int state = getPreferences().getInteger(Prefs.KEY_PREFIX+subject.name()+ (UserInfo.get() != null ? UserInfo.get().getUid() : ""), Prefs.STATE_NONE);
	                        Group unlockItem = getRoot().findActor("l00" + subject.name().toLowerCase() + (Prefs.STATE_NONE == state? "001" : (Prefs.STATE_MID == state ?"013" : "025")));
	                        Actor ch1 = unlockItem.findActor("ch1");
                            if (ch1 != null) {
                                for (EventListener listener : ch1.getListeners()) {
                                    if (listener instanceof ActorGestureListener) {
                                        event.setListenerActor(ch1);
                                        ((ActorGestureListener) listener).tap(event, x, y, 0, 0);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * True only on iOS while ExamineState reports examine. This hides the toolbar, the focus on
     * bought items and the pager move.
     */
    protected boolean isExamineBlocked() {
		return Gdx.app.getType() == Application.ApplicationType.iOS && ExamineState.getInstance().isExamine();
	}

    /**
     * LO and MA get an extra change icon in front. The width is the sum of the icon widths plus 45
     * for each gap, which matches space(45). Two 80-wide icons give 205.
     */
    private void setupHeader() {
        toolbar = new HorizontalGroup();
        final DisposableImage activity = new DisposableImage("main/imgs/ic_activity.png");
        final DisposableImage curriculum = new DisposableImage("main/imgs/ic_curriculum.png");
        if (subject != ClassManager.Subject.LO && subject != ClassManager.Subject.MA) {
            toolbar.addActor(activity);
            toolbar.addActor(curriculum);
            // The height is the tallest icon, so icons 80 and 90 high give 90.
            toolbar.setSize(activity.getWidth() + curriculum.getWidth() + 45, Math.max(activity.getHeight(), curriculum.getHeight()));
        } else {
            final DisposableImage change = new DisposableImage("main/imgs/ic_change.png");
            toolbar.addActor(change);
            toolbar.addActor(activity);
            toolbar.addActor(curriculum);
            toolbar.setSize(activity.getWidth() + curriculum.getWidth() + 45 + change.getWidth() + 45, Math.max(Math.max(activity.getHeight(), curriculum.getHeight()), change.getHeight()));
	        // The change icon has no separate tap handler: touchUp calls showGuide directly, and
	        // because touchDown returned true, a release outside the icon still opens the guide.
	        change.addListener(new ClickListener() {

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 1f;
                    showGuide();
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer,
                        int button) {
                    // Returning true from touchDown is what makes touchUp arrive, so the 0.8 red
                    // tint is always undone.
                    event.getListenerActor().getColor().r = 0.8f;
                    return true;
                }
            });
        }
        // Added with its size already set, since the position below is computed from that width
        // and height.
        addActor(toolbar);
        // The toolbar sits 30 left of getRightInset and at the top. Its top-right origin makes
        // scales below 0.8 shrink it toward that corner.
        toolbar.setPosition(getRightInset() - toolbar.getWidth() - 30 /* 右边间距 */,
                getHeight() - toolbar.getHeight());
        toolbar.setOrigin(Align.right | Align.top);
        toolbar.space(45);
        // Scales of 0.8 or more leave the toolbar at full size, so a large UI scale never enlarges
        // it.
        if (getUiScale() < 0.8f) {
            toolbar.setScale(getUiScale());
        }

        // This ClickListener only tints the icon while pressed; the ActorGestureListener added
        // below handles the tap itself.
        activity.addListener(new ClickListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1f;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 0.8f;
                return true;
            }
        });
        activity.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                openActivity();
            }
        });
        activity.setOrigin(Align.center);
        // The icon pulses forever. Over 2 s it scales 1.05 then 0.95 while fading coral then
        // white.
        activity.addAction(Actions.repeat(RepeatAction.FOREVER, Actions.parallel(Actions.sequence(Actions.scaleTo(1.05f, 1.05f, 1f), Actions.scaleTo(0.95f, 0.95f, 1f)), Actions.sequence(Actions.color(Color.CORAL, 1f), Actions.color(Color.WHITE, 1f)))));

        curriculum.addListener(new ClickListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1f;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 0.8f;
                return true;
            }
        });
        // Unlike activity, the curriculum tap goes through runAfterParentCheck before anything
        // opens.
        curriculum.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                showCurriculum();
            }
        });
    }

    void showCurriculum() {
        // The event upload, the page open and the pause all happen inside the runnable, so none of
        // them runs until the parent check lets it through.
        runAfterParentCheck(new Runnable() {

            @Override
            public void run() {
                PayCodes.upload(PayCodes.EVENT_CURRICULUM+"");
                AppInfo.getPlatform().openPage(Gdx.app, "1");
                setPaused(true);
            }
        });

    }

    protected void showGuide() {
        // A guide window still on the stage is left alone, so repeated page changes do not stack
        // windows.
        if (guideWindow == null || guideWindow.getStage() == null) {
            guideWindow = new GuideWindow(subject);
            // Closing the guide rebuilds the MA and LO pager bounds and item states, since the
            // stored part may have changed.
            guideWindow.setOnClose(new Runnable() {

                @Override
                public void run() {
                    refreshLessonStates();
                }
            });
            addActor(guideWindow);
        }
    }

    void openActivity() {
        AppInfo.getPlatform().openActivityPage(Gdx.app);
        // Unlike showCurriculum, there is no parent check and no event upload here; the stage is
        // paused until setPaused(false) on return.
        setPaused(true);
    }

    /**
     * The password dialog is shown when both prefs are at their defaults, so a fresh install
     * always asks. Otherwise the runnable runs at once.
     */
    private void runAfterParentCheck(final Runnable runnable) {
        // The dialog appears only when the keyboard pref is on and PARENT_PASSWORD_STATUS is 1;
        // turning either off runs the action at once.
        if (getPreferences().getBoolean("sp_parent_pwd_keyboard_enable", true) && 1 == getPreferences().getInteger("PARENT_PASSWORD_STATUS", 1)) {
            Window.WindowStyle style = new Window.WindowStyle();
            style.titleFont = new NativeFont();
            ParentPasswordDialog dialog = new ParentPasswordDialog("", style, runnable);
            dialog.show(this);
        } else {
            runnable.run();
        }
    }

    @Override
    public void buildContent() {
        // Builds nothing in this class; it only uploads the content event code.
        PayCodes.upload(PayCodes.EVENT_CONTENT+"");
    }

    /**
     * The order matters here. Observers are registered before loading, because
     * java.util.Observable ignores duplicate observers, so registering again on each call is
     * harmless. The lesson states are built once, guarded by rootBuilt. The class halo is tried
     * before the back halo.
     */
    @Override
    public void enableAllTouch() {
        super.enableAllTouch();

        // Video subjects start no background music here.
        if(subject.type == ClassManager.ContentType.lesson) {
            // Music is on unless the pref has been stored as false.
            if (getPreferences().getBoolean("sp_bg_music_enable", true)) {
                // The checks go by screen type in this order, so a subclass of one of these
                // screens gets that screen's track and volume.
                if (this instanceof EnglishLevelScene) {
                    playMusic("music/bgm/bgm_english.mp3", true, 1f, 1f);
                } else if (this instanceof ChineseLevelScreen) {
                    playMusic("music/bgm/bgm_renzi_2jicaidan.mp3", true, 0.5f, 1f);
                } else if (this instanceof MathScreen) {
                    playMusic("music/bgm/bgm_math.mp3", true, 0.5f, 1f);
                } else if (this instanceof LogicLevelScene) {
                    playMusic("music/bgm/bgm_logic.mp3", true, 0.5f, 1f);
                } else {
                    playMusic("music/bgm/bgm_class.mp3", true, 1f, 1f);
                }
            }
        }

        PayObservable.getInstance().addObserver(this);
        SqljetDatabaseOpenHelper.getInstance().addObserver(this);
        // Subjects that are neither lesson nor video load nothing here, and neither does any
        // subject once dataReady is set.
        if(!dataReady) {
            if (subject.type == ClassManager.ContentType.lesson) {
                ClassManager.getInstance().loadLessons(subject, refreshTask);
            } else if (subject.type == ClassManager.ContentType.video) {
                ClassManager.getInstance().loadVideos(subject, refreshTask);
            }
        }
        showLoginIfNeeded();
        if (!rootBuilt) {
            rootBuilt = true;
            // On this first run classData may still be null, so maxLessonIndex falls back to the
            // stored-state floor alone.
            refreshLessonStates();
        }
        showHalo();
        showBackHalo();
        SubjectTracker.getInstance().setCurrent(subject);
        try {
            com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
            sb.append("00");
            // The tracking code is "00", then the subject code padded to three digits, then "12".
            // Code 5 gives "0000512" and code 42 gives "0004212". Failures are swallowed so that
            // tracking never blocks entry.
            sb.append(subject.code < 10 ? "00" : subject.code < 100 ? "0" : "").append(subject.code);
            sb.append(12);
            PayCodes.upload(sb.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Only MA and LO are handled. This needs a built pager; with no user the state is none. In the
     * middle and end states the pager start and end are both set to one x, the midpoint of the two
     * boundary items minus the left inset. For example, items at 2000 and 2400 with an inset of 40 give 2160.
     */
    protected void refreshLessonStates() {
        if (subject == ClassManager.Subject.MA || subject == ClassManager.Subject.LO) {
            int state = getPreferences().getInteger(Prefs.KEY_PREFIX + subject.name() + (UserInfo.get() != null ? UserInfo.get().getUid() : ""), Prefs.STATE_NONE);
            int lesson = maxLessonIndex(classData, subject);
            if (Prefs.STATE_MID == state) {
                Actor middle = getRoot().findActor("l00" + subject.name().toLowerCase() + "012");
                Actor mid = getRoot().findActor("l00" + subject.name().toLowerCase() + "013");
                // If either boundary item is missing, the pager bounds keep their previous values
                // while the items are still refreshed.
                if (middle != null && mid != null) {
                    pager.setStartX((middle.localToParentCoordinates(new Vector2(0, 0)).x + mid.localToParentCoordinates(new Vector2(0, 0)).x) / 2 - getLeftInset());
                    pager.setEndX((mid.localToParentCoordinates(new Vector2(0, 0)).x + middle.localToParentCoordinates(new Vector2(0, 0)).x) / 2 - getLeftInset());
                }
                // Only items from 13 on are refreshed in the middle state. i of 10 or more gives a
                // three-digit name, such as "l00ma013".
                for (int i = 13; i <= 36; i++) {
                    Actor unlockItem = getRoot().findActor("l00" + subject.name().toLowerCase() + "0" + i);
                    if (unlockItem != null && unlockItem instanceof UnlockItemActor) {
                        ((UnlockItemActor)unlockItem).refresh(subject, classData, lesson);
                    }
                }
            } else if (Prefs.STATE_END == state) {
                Actor middle = getRoot().findActor("l00" + subject.name().toLowerCase() + "024");
                Actor mid = getRoot().findActor("l00" + subject.name().toLowerCase() + "025");
                if (middle != null && mid != null) {
                    pager.setStartX((mid.localToParentCoordinates(new Vector2(0, 0)).x + middle.localToParentCoordinates(new Vector2(0, 0)).x) / 2 - getLeftInset());
                    pager.setEndX((mid.localToParentCoordinates(new Vector2(0, 0)).x + middle.localToParentCoordinates(new Vector2(0, 0)).x) / 2 - getLeftInset());
                }
                // In the end state only items 25 to 36 are refreshed; earlier items keep whatever
                // state they had.
                for (int i = 25; i <= 36; i++) {
                    Actor unlockItem = getRoot().findActor("l00" + subject.name().toLowerCase() + "0" + i);
                    if (unlockItem != null && unlockItem instanceof UnlockItemActor) {
                        ((UnlockItemActor)unlockItem).refresh(subject, classData, lesson);
                    }
                }
            } else {
                pager.setStartX(0);
                pager.setEndX(0);
                // Missing names and actors that are not UnlockItemActor are skipped, so subjects
                // with fewer than 36 items are handled.
                for (int i = 1; i <= 36; i++) {
                    // Names are padded to three digits: 7 becomes "007" and 12 becomes "012".
                    Actor unlockItem = getRoot().findActor("l00" + subject.name().toLowerCase() + (i < 10 ? "00" : "0") + i);
                    if (unlockItem != null && unlockItem instanceof UnlockItemActor) {
                        ((UnlockItemActor)unlockItem).refresh(subject, classData, lesson);
                    }
                }
            }
            // This walks the items list, not the actors found above, so only items registered in
            // that list can take the focus.
            focusLatestBuyItem();
        }
    }

    /**
     * Pages whose width differs from the stage by more than 10 are stretched to the stage size
     * inside their own Group. Pages within 10 are added as they are.
     */
    protected void buildPager(String... pagerImages) {
        Table pageImages = new Table();
        // Each cell expands across spare horizontal space in the table.
        pageImages.defaults().expandX();
        for (String path : pagerImages) {
	        DisposableImage image = new DisposableImage(path);
	        // On a 1280-wide stage, a 1275-wide image is added as it is, while a 1000-wide image
	        // is stretched to 1280 by the stage height.
	        if (Math.abs(getWidth() - image.getWidth()) > 10) {
		        image.setSize(getWidth(), getHeight());
		        // The wrapping Group gives the cell the full stage size around the stretched
		        // image.
		        Group g = new Group();
		        g.setSize(getWidth(), getHeight());
		        g.addActor(image);
		        pageImages.add(g);
	        } else {
		        pageImages.add(image);
	        }
        }
        contentGroup = pageImages;
        pager = new Pager(pageImages);
        pager.setZoom(1);
        pager.setLayout(getLeftInset(), 30, 200);
        pager.setSize(getWidth(), getHeight());
        addActor(pager);
        // Every page change opens the guide window, unless one is already on the stage.
        pager.setOnPageChanged(new Runnable() {

            @Override
            public void run() {
                showGuide();
            }
        });
    }

    /**
     * The button is named "backButton" so that showBackHalo can find it, which means it must be
     * added before that call. Clicking it closes a ConfirmDialog on top before any exit dialog
     * opens.
     */
    protected void addBackButton(TextureAtlas atlas, final Runnable onBack) {
        // The button exists only for this flavor or official builds; elsewhere showBackHalo finds
        // no "backButton" and shows no halo.
        if("com.elrotro.mgarden".equals(AppInfo.getPlatform().getFlavor()) || AppInfo.getPlatform().isOfficial()) {
            AtlasButton backButton = new AtlasButton(atlas.findRegion("ic_back"));
            backButton.setName("backButton");
            backButton.setOrigin(Align.center);
            // VideoClassStage keeps the button at full size; every other screen scales it to 0.6
            // around its centre.
            if (!(this instanceof VideoClassStage)) {
                backButton.setScale(0.6f);
            }
            backButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // peek returns the last actor added to the stage, the one drawn on top; a
                    // ConfirmDialog there is closed and the click ends.
                    Actor curDialog = getActors().peek();
                    if (curDialog instanceof ConfirmDialog) {
                        ((ConfirmDialog) curDialog).close();
                    } else {
                        ScreenEvents.reset();
                        // onBack is handed to the exit dialog rather than called here.
                        StageSwitcher.showExitDialog(BaseLessonScreen.this, GameApp.getInstance().overlayStage, onBack);
                    }
                }
            });
            // Anchored by its top-left corner, 20 in from the left inset and 20 below the stage
            // top.
            backButton.setPosition(getLeftInset() + 20, getHeight() - 20, Align.topLeft);
            addActor(backButton);
        }
    }

    /**
     * Does nothing while any halo is showing or without a "backButton" actor. The halo is centred
     * on the button, then shifted 25 to the left and 25 down in top-down coordinates.
     */
    protected void showBackHalo() {
        final Preferences prefs = getPreferences();
        if (!isHaloShowing()) {
            boolean shown = prefs.getBoolean(Prefs.KEY_BACK, false);
            if (!shown) {
                final Actor backButton = getRoot().findActor("backButton");
                if (backButton != null) {
                    Vector2 pos;
                    Vector2 vector2 = backButton.localToParentCoordinates(new Vector2(0, 0));
                    vector2.y = getHeight() - (vector2.y + backButton.getHeight());
                    // A button at x 60 and width 100 gives 60 - (358 - 100) / 2 - 25 = -94 for x.
                    pos = new Vector2((int) (vector2.x - (358 - backButton.getWidth()) / 2) - 25, (int) (vector2.y - (358 - backButton.getHeight()) / 2) + 25);

                    // This replaces the halo field, so isHaloShowing then tracks the back halo.
                    halo = new GuideGroup(pos, (Texture) assets.load("main/imgs/halo_small.png"), GuideGroup.GuideType.BACK, null);
                    addActor(halo);
                    halo.setCallback(new GuideGroup.ClickHandler() {
                        @Override
                        public void onGuideClick(InputEvent event, float x, float y) {
                            // KEY_BACK is saved before the click is forwarded, so the back halo
                            // does not return even if the exit dialog leaves the screen.
                            prefs.putBoolean(Prefs.KEY_BACK, true);
                            prefs.flush();

                            // The halo click is forwarded as a plain clicked call on the button's
                            // ClickListener, with the listener actor set to the button.
                            for (EventListener listener : backButton.getListeners()) {
                                if (listener instanceof ClickListener) {
                                    event.setListenerActor(backButton);
                                    ((ClickListener) listener).clicked(event, x, y);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Places the right edge of the remind at the actor's scaled horizontal centre and its bottom
     * at the actor's scaled mid-height. For example, x 500, width 200 and scale 0.5 give 550 minus
     * the remind width. Pending moves are cleared so that calls do not stack.
     */
    protected void moveRemindTo(Actor actor) {
        Actor remind = getRoot().findActor("remind");
        if(remind != null && actor != null) {
            remind.clearActions();
            float tX = actor.getX() + actor.getWidth() * actor.getScaleX() / 2 - remind.getWidth();
            float tY = actor.getY() + actor.getHeight() * actor.getScaleY() * 0.5f;
            // The pager end is moved at most once per screen, and only when no halo is showing and
            // the screen is not examine-blocked.
            if (!pagerMoved && pager != null) {
                // The flag is set before the halo and examine checks, so a call made while a halo
                // shows uses up the one move.
                pagerMoved = true;
                if (!isHaloShowing() && !isExamineBlocked()) {
                    // The pager end is placed 100 to the left of the remind's target x.
                    pager.setEndX(tX - 100);
                }
            }
            // The remind glides to its target over 0.5 s with circleOut easing, which slows it
            // near the end.
            remind.addAction(Actions.moveTo(tX, tY, 0.5f, Interpolation.circleOut));
        }
    }

    /**
     * Reuses the remind named "remind" if one exists. It is added to contentGroup, so buildPager
     * must run first, and the remind scrolls with the pages.
     */
    protected void showRemind(String path, Actor actor) {
        if (actor != null) {
            // findActor searches the whole stage, so a remind already anywhere on it is reused
            // rather than duplicated.
            AnimGroup remind = getRoot().findActor("remind");
            if (remind == null) {
                remind = new AnimGroup(path);
                remind.setName("remind");
                // The idle loop starts only for a newly created remind; a reused one keeps its
                // current animation.
                remind.playAnimation("idle", true);
            }
            remind.setPosition(actor.getX() + actor.getWidth() * actor.getScaleX() / 2 - remind.getWidth(), actor.getY() + actor.getHeight() * actor.getScaleY() * 0.5f);
            // Touch is disabled so the remind never blocks taps on the items beneath it.
            remind.setTouchable(Touchable.disabled);
            // Adding a remind that already has a parent moves it into contentGroup, because a
            // scene2d actor has only one parent.
            contentGroup.addActor(remind);
        }
    }

    /**
     * This starts at 0, so a first back press only records the time.
     */
    private long lastBackPressTime;

    @Override
    public void handleBackPress() {
        // Back is ignored while a halo is showing, so the guide has to be tapped first.
        if (!isHaloShowing()) {
            // Uses the same flavor rule as addBackButton, so these builds get the exit dialog and
            // others get double-press exit.
            if ("com.elrotro.mgarden".equals(AppInfo.getPlatform().getFlavor()) || AppInfo.getPlatform().isOfficial()) {
                ScreenEvents.reset();
                // A ConfirmDialog on top is closed and the press ends there; otherwise the exit
                // dialog opens with dispose as its action.
                if (getActors().size > 0) {
                    Actor backButton = getActors().peek();
                    if (backButton instanceof ConfirmDialog) {
                        ((ConfirmDialog) backButton).close();
                        return;
                    }
                }
                StageSwitcher.showExitDialog(this, GameApp.getInstance().overlayStage, new Runnable() {

                    @Override
                    public void run() {
                        dispose();
                    }
                });
            } else {
                // a second back press within 2.5 s exits the app
                long now = System.currentTimeMillis();
                // Presses at 1000 ms and 3000 ms are 2000 apart, so the app exits; presses at 1000
                // and 4000 are not, and 4000 becomes the new reference.
                if (now - lastBackPressTime < 2500) {
                    ScreenEvents.reset();
                    Gdx.app.exit();
                }
                // Updated on every press, so only the gap to the previous press counts.
                lastBackPressTime = now;
            }
        }
    }

    @Override
    public void setPaused(boolean paused) {
        super.setPaused(paused);
        // Resuming from an external page resets ScreenEvents.
        if (!paused) {
            ScreenEvents.reset();
        }
    }
    @Override
    public void dispose() {
        // The voices are unloaded here whether or not they were queued. RZ and any other subject
        // have no group of their own.
        AssetLoader.getInstance().unload("music/voice/lvo_guide_class.mp3");
        AssetLoader.getInstance().unload("music/voice/lvo_guide_back.mp3");
        // The common asset group is always unloaded, then the subject's own group after it.
        AssetLoader.getInstance().unload(R.classes.common.class);
        switch (subject){
            case EN: assets.unload(R.classes.enlish.class); break;
            case MA: assets.unload(R.classes.math.class); break;
            case LO: assets.unload(R.classes.logic.class); break;
            case PINYIN: assets.unload(R.classes.pinyin.class); break;
            default: break;
        }
        if(popup != null) {
            popup.dispose();
        }
        super.dispose();
        PayObservable.getInstance().deleteObserver(this);
        SqljetDatabaseOpenHelper.getInstance().deleteObserver(this);
        // Cleared last, so a refresh posted earlier that runs after dispose finds an empty list;
        // the refresh in update skips empty lists.
        items.clear();
    }

    /**
     * A payment change reloads lessons or videos. On "update_class", iOS only clears dataReady, so
     * the next enableAllTouch reloads. Other platforms query again in the background and refresh
     * the items on the render thread.
     */
    @Override
    public void update(Observable observable, Object data) {
        if(observable instanceof PayObservable){
            if(subject.type == ClassManager.ContentType.lesson) {
                // refreshTask sets dataReady and reloads, so a payment refreshes the items even
                // when data was already loaded.
                ClassManager.getInstance().loadLessons(subject, refreshTask);
            }else if(subject.type == ClassManager.ContentType.video){
                ClassManager.getInstance().loadVideos(subject, refreshTask);
            }
        }else if(observable instanceof SqljetDatabaseOpenHelper){
            // Locks on the SqljetDatabaseOpenHelper class, so this check does not overlap other
            // code holding that lock; the query itself runs later on the executor, outside the
            // lock.
            synchronized (SqljetDatabaseOpenHelper.class) {
                // Notices without a String payload, or with any text other than "update_class",
                // are ignored.
                if(data != null && data instanceof String){
                    if(((String) data).equalsIgnoreCase("update_class")){
                        if(Gdx.app.getType() == Application.ApplicationType.iOS){
                            if(dataReady){
                                dataReady = false;
                            }
                        }else {
                            ClassManager.executor.execute(new Runnable() {

                                @Override
                                public void run() {
                                    if (UserInfo.get() != null) {
                                        // With no user, classData keeps its previous value and the
                                        // items are refreshed against it.
                                        classData = AppInfo.getPlatform().queryClassData(UserInfo.get().getUid());
                                    }
                                    Gdx.app.postRunnable(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Unlike reloadClassData, this path does not call
                                            // isResourceReady, so no update dialog is shown or
                                            // raised from here.
                                            int index = maxLessonIndex(classData, subject);
                                            // The refresh is skipped while no items have been
                                            // built yet.
                                            if(items != null && items.size != 0) {
                                                for (UnlockItemActor item : items) {
                                                    item.refresh(subject, classData, index);
                                                }
                                                focusLatestBuyItem();
                                            }
                                        };
                                    });
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
