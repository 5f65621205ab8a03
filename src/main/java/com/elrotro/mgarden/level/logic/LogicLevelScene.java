/*
 * Builds the logic lesson screen with the same structure as the English one, plus three page-count
 * modes read from preferences per subject and user. refreshLessonStates reads the mode and
 * rebuilds the markers through onLayout. It then sets the pager's content width and page count,
 * binds course data to every page, and moves the reminder to the first unlocked character.
 * onPageChanged keeps the pager from going before the first page of the current mode. Private
 * fields of PageContainer and LessonScreen are reached by reflection under fixed names, and a
 * failed lookup is only printed.
 */
package com.elrotro.mgarden.level.logic;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.course.CoursePage;
import com.elrotro.mgarden.course.LessonCallback;
import com.elrotro.mgarden.course.LessonScreen;
import com.elrotro.mgarden.ad.popup.TextureActor;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.PageContainer;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import java.lang.reflect.Field;

public class LogicLevelScene extends LessonScreen {
    /**
     * Only refreshLessonStates changes this value. onLayout and onPageChanged read it to choose
     * the marker count and the index offset.
     */
    private int pageMode = Prefs.MODE_DEFAULT;

    public LogicLevelScene(){
        super(ClassManager.Subject.LO);
        AssetLoader.getInstance().load(R.classes.logic.class);
    }

    @Override
    public void dispose(){
        // Three groups are released here: logic classes, logic music and common classes.
        super.dispose();
        AssetLoader.getInstance().unload(R.classes.logic.class);
        AssetLoader.getInstance().unload(R.music.lo.class);
        AssetLoader.getInstance().unload(R.classes.common.class);
        unloadUnusedTextures();
    }

    @Override
    protected void setupExtras() {
        DisposableImage sky = new DisposableImage("classes/logic/imgs/bg/bg_sky.png");
        sky.setPosition(0, 488);
        addActor(sky);
        Texture texture = new Texture("classes/logic/imgs/bg/bg_cloud.png");
        TextureActor actor = new TextureActor(texture);
        addActor(actor);
        actor.setPosition(actor.getX(), actor.getY() + 40);
    }

    @Override
    public void buildContent() {
        super.buildContent();
        atlas = (TextureAtlas) AssetLoader.getInstance().load("classes/logic/imgs/logic.atlas");
        addBackButton(atlas, new Runnable() {
            @Override
            public void run() {
                // Unlike the English back action, this one only calls dispose, which does all the
                // unloading.
                dispose();
            }
        });
        maybeShowToolbar();

        lessonListener = new LessonCallback((TextureAtlas) AssetLoader.getInstance().load("classes/logic/imgs/ic_option_lo.atlas"), "ic_option_lo", "ic_option_selected_effect");
        lessonListener.setName("l00lo");
        lessonListener.setPosition(188, 0);
        addActor(lessonListener);
        lessonListener.setListener(this);
        lessonListener.setIndex(0);
    }

    @Override
    protected CoursePage createPage(int index) {
        // Names are padded the same way as the English pages: index 0 gives "l00lo001" and index
        // 23 gives "l00lo024".
        String pageName = "l00lo" + (index + 1 < 10 ? "00" + (index + 1) : index + 1 < 100 ? "0" + (index + 1) : (index + 1));
        return new LogicLevelScreen(this, pageName, subject, font);
    }

    @Override
    protected void onLayout() {

        // onLayout runs again on every refreshLessonStates, so old markers are removed and the
        // list cleared before the new set is built. The highlight is created once and reused.
        if (cells.size > 0) {
            for (Actor a : cells) {
                a.remove();
            }
            cells.clear();
        }
        if (highlight == null) {
            highlight = new DisposableImage("classes/math/imgs/ic_page_break_selected.png");
            addActor(highlight);
        }

        // The marker rows hold 36, 24 or 12 markers, with the first centred at x=226, 360 or 536
        // and steps of marker width plus 20. Each marker is brought to front, and then the
        // highlight is brought above them all.
        if (pageMode == Prefs.MODE_DEFAULT) {
            for (int i = 0; i < 36; i++) {
                DisposableImage image = new DisposableImage("classes/math/imgs/ic_page_break_unselected.png");
                image.setPosition(226 - image.getWidth() / 2 + (20 + image.getWidth()) * i, 180 - image.getHeight() / 2);
                addActor(image);
                cells.add(image);
                image.toFront();
            }
        } else if (pageMode == Prefs.MODE_MEDIUM) {
            for (int i = 0; i < 24; i++) {
                DisposableImage image = new DisposableImage("classes/math/imgs/ic_page_break_unselected.png");
                image.setPosition(360 - image.getWidth() / 2 + (20 + image.getWidth()) * i, 180 - image.getHeight() / 2);
                addActor(image);
                cells.add(image);
                image.toFront();
            }
        } else if (pageMode == Prefs.MODE_SMALL) {
            for (int i = 0; i < 12; i++) {
                DisposableImage image = new DisposableImage("classes/math/imgs/ic_page_break_unselected.png");
                image.setPosition(536 - image.getWidth() / 2 + (20 + image.getWidth()) * i, 180 - image.getHeight() / 2);
                addActor(image);
                cells.add(image);
                image.toFront();
            }
        }
        highlight.toFront();
        Actor actor = cells.get(0);
        // The highlight is centred over the first marker by offsetting it by half the size
        // difference.
        highlight.setPosition(actor.getX() - (highlight.getWidth() - actor.getWidth()) / 2, actor.getY() - (highlight.getHeight() - actor.getHeight()) / 2);
    }

    @Override
    public void onPageChanged(int index) {
        // Medium mode skips pages 0 to 11 and small mode skips pages 0 to 23. A lower index sets
        // PageContainer's field "firstPage" and returns without calling super, so the marker stays where
        // it is.
        if (Prefs.MODE_MEDIUM == pageMode) {
            if (index < 12) { // put the pager back on the first page of this mode
                try {
                    Field f = PageContainer.class.getDeclaredField("firstPage");
                    f.setAccessible(true);
                    f.set(pager, 12);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        } else if (Prefs.MODE_SMALL == pageMode) {
            if (index < 24) { // put the pager back on the first page of this mode
                try {
                    Field f = PageContainer.class.getDeclaredField("firstPage");
                    f.setAccessible(true);
                    f.set(pager, 24);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        super.onPageChanged(index);

        if (highlight != null && pager != null) {
            // Shifts the page index into a marker index, so page 12 in medium mode and page 24 in
            // small mode both land on marker 0.
            if (Prefs.MODE_MEDIUM == pageMode) index -= 12;
            else if (Prefs.MODE_SMALL == pageMode) index -= 24;
            Actor actor = cells.get(index);
            if (actor != null)
                highlight.setPosition(actor.getX() - (highlight.getWidth() - actor.getWidth()) / 2, actor.getY() - (highlight.getHeight() - actor.getHeight()) / 2);
        }
    }

    @Override
    protected void refreshLessonStates() {
        // The key joins KEY_PREFIX, the subject name and the user id. MODE_DEFAULT applies when
        // nothing is stored.
        int mode = Prefs.getPreferences().getInteger(Prefs.KEY_PREFIX + subject.name() + UserInfo.get().getUid(), Prefs.MODE_DEFAULT);
        pageMode = mode;
        onLayout();
        // This index is computed once and shared by every page binding and the reminder target
        // below.
        int maxLessonIndex = maxLessonIndex(classData, subject);
        if (Prefs.MODE_MEDIUM == mode) {
            // Medium mode gives 12 screen widths and a bar width of 1644. Small mode gives 24
            // widths and exactly double the bar width, 3288. Default mode sets both widths and the
            // page count to 0.
            pager.setContentWidth(12 * getWidth());
            lessonListener.getBar().setContentWidth(1644);
            ((PageContainer) pager).setPageCount(12);
        } else if (Prefs.MODE_SMALL == mode) {
            pager.setContentWidth(24 * getWidth());
            lessonListener.getBar().setContentWidth(3288);
            ((PageContainer) pager).setPageCount(24);
        } else {
            pager.setContentWidth(0);
            lessonListener.getBar().setContentWidth(0);
            ((PageContainer) pager).setPageCount(0);
        }
        for (CoursePage entry : pages.values()) {
            entry.bindCourse(subject, classData, maxLessonIndex);
        }
        // LessonScreen's field "pageLoaded" is read and written through reflection. If the lookup fails,
        // moveRemindTo is skipped and the error is only printed.
        try {
            Field f = LessonScreen.class.getDeclaredField("pageLoaded");
            f.setAccessible(true);
            boolean preValue = (boolean) f.get(this);
            if (preValue) f.set(this, false); // cleared while moving, restored afterwards
            // The reminder moves to the actor of the first unlocked character for the highest
            // unlocked lesson.
            Actor movePageTo = findUnlockedCharacter(maxLessonIndex);
            moveRemindTo(movePageTo);
            f.set(this, preValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
