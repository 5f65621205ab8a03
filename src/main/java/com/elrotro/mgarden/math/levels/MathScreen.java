/*
 * Builds the math lesson map screen: a sky background and cloud board, a back button, an option
 * bar, a row of page-break dots with a highlight on the current page, and a MathLevel for each
 * page index. refreshLessonStates reads the stored page mode for this subject and user. It then
 * calls onLayout to rebuild the dots for that mode, sizes the pager and bar, binds every page to
 * the class data and moves the reminder. onPageChanged keeps the pager off pages the mode excludes
 * and moves the highlight onto the dot for the page shown. Assets loaded in the constructor are
 * released in dispose.
 */
package com.elrotro.mgarden.math.levels;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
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

public class MathScreen extends LessonScreen {

    /**
     * One of the three Prefs modes that onLayout, onPageChanged and refreshLessonStates compare
     * against; refreshLessonStates replaces it from preferences each time it runs.
     */
    private int pageMode = Prefs.MODE_DEFAULT;

    public MathScreen() {
        super(ClassManager.Subject.MA);
        AssetLoader.getInstance().load(R.classes.math.class);
        AssetLoader.getInstance().preload("classes/enlish/imgs/rgb4444_bg_cloud.png");
        // Both MathLevel image lists are reshuffled each time a screen is constructed, so their
        // order differs between instances.
        MathLevel.yuanjingImages.shuffle();
        MathLevel.qianjingImages.shuffle();
    }

    @Override
    public void dispose() {
        super.dispose();
        AssetLoader.getInstance().unload(R.music.ma.class);
        AssetLoader.getInstance().unload(R.classes.math.class);
        AssetLoader.getInstance().unload(R.classes.common.class);
        AssetLoader.getInstance().unload("classes/enlish/imgs/rgb4444_bg_cloud.png");
        unloadUnusedTextures();
    }

    @Override
    protected void setupExtras() {
        // A 3x3 pixmap filled with one colour becomes a nine-patch with 1-pixel borders, so it
        // stretches evenly to the 1423x400 band set below; the pixmap is disposed once the Texture
        // has been built from it.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGB888);
        pixmap.setColor(162.0f/255.0f, 227.0f/255.0f, 244.0f/255.0f, 1.0f);
        pixmap.fill();
        DisposableImage background = new DisposableImage(new NinePatchDrawable(new NinePatch(new Texture(pixmap), 1, 1, 1, 1)));
        pixmap.dispose();
        background.setPosition(0, 400);
        background.setSize(1423, 400);
        addActor(background);
        TextureActor board = new TextureActor(new Texture("classes/enlish/imgs/rgb4444_bg_cloud.png"));
        addActor(board);
        // Lifts the cloud board 40 units above the position it was created at.
        board.setPosition(board.getX(), board.getY() + 40);

        focusLatestBuyItem();

    }

    @Override
    public void buildContent() {
        super.buildContent();
        // The atlas field is set here, before addBackButton reads it.
        atlas = (TextureAtlas) AssetLoader.getInstance().load("classes/math/imgs/math.atlas");
        addBackButton(atlas, new Runnable() {
            @Override
            public void run() {
                // Going back disposes this screen, which unloads the assets listed in dispose.
                MathScreen.this.dispose();
            }
        });
        maybeShowToolbar();

        // The option bar is built from the math option atlas, with the region names for its icon
        // and its selected effect.
        lessonListener = new LessonCallback((TextureAtlas) AssetLoader.getInstance().load("classes/math/imgs/option.atlas"), "ic_option_ma", "ic_option_selected_effect");
        lessonListener.setName("l00ma");
        lessonListener.setPosition(188, 0);
        addActor(lessonListener);
        lessonListener.setListener(this);
        lessonListener.setIndex(0);
    }

    @Override
    protected void onLayout() {
        // Dots from an earlier layout are removed from the stage and the list is emptied, so
        // repeated calls do not stack rows.
        if (cells.size > 0) {
            for (Actor cell : cells) {
                cell.remove();
            }
            cells.clear();
        }
        // The highlight is made once and reused by every later layout.
        if(highlight == null){
            highlight = new DisposableImage("classes/math/imgs/ic_page_break_selected.png");
            addActor(highlight);
        }
        if(Prefs.MODE_DEFAULT == pageMode){
            // Dots are spaced by their width plus 20; with a 40-wide dot, dot 0 is centred at x
            // 226 and dot 1 at x 286.
            for (int i = 0; i < 36; i++) {
                DisposableImage cell = new DisposableImage("classes/math/imgs/ic_page_break_unselected.png");
                cell.setPosition(226 - cell.getWidth() / 2 + (cell.getWidth() + 20) * i, 210 - cell.getHeight() / 2);
                addActor(cell);
                cells.add(cell);
                cell.toFront();
            }
        }else if(Prefs.MODE_ALT1 == pageMode){
            // The 24-dot row starts with its first dot centred at x 360, and the 12-dot row below
            // at x 536.
            for (int i = 0; i < 24; i++) {
                DisposableImage cell = new DisposableImage("classes/math/imgs/ic_page_break_unselected.png");
                cell.setPosition(360 - cell.getWidth() / 2 + (cell.getWidth() + 20) * i, 210 - cell.getHeight() / 2);
                addActor(cell);
                cells.add(cell);
                cell.toFront();
            }
        }else if(Prefs.MODE_ALT2 == pageMode){
            for (int i = 0; i < 12; i++) {
                DisposableImage cell = new DisposableImage("classes/math/imgs/ic_page_break_unselected.png");
                cell.setPosition(536 - cell.getWidth() / 2 + (cell.getWidth() + 20) * i, 210 - cell.getHeight() / 2);
                addActor(cell);
                cells.add(cell);
                cell.toFront();
            }
        }
        // Each dot was brought forward as it was added, so the highlight is raised after them to
        // draw on top.
        highlight.toFront();

        // The highlight starts on the first dot, shifted left and down by half of any size
        // difference so the two share a centre.
        Actor c = cells.get(0);
        highlight.setPosition(c.getX() - (highlight.getWidth() - c.getWidth()) / 2, c.getY() - (highlight.getHeight() - c.getHeight()) / 2);
    }

    @Override
    protected CoursePage createPage(int index) {
        // The name pads index + 1 to three digits: index 0 gives l00ma001, index 9 gives l00ma010,
        // index 99 gives l00ma100.
        return new MathLevel(this
                , "l00" + "ma" + (index + 1 < 10 ? "00" + (index + 1) : (index + 1 < 100 ? "0" + (index + 1) : (index + 1)))
                , subject, font);
    }

    @Override
    public void onPageChanged(int index) {
        // ALT1 skips the first 12 pages and ALT2 the first 24. The PageContainer field "firstPage" is set
        // to the first allowed page and super is not called. A reflection failure is only printed.
        if(Prefs.MODE_ALT1 == pageMode){
            if(index < 12){
                try {
                    Field declaredField = PageContainer.class.getDeclaredField("firstPage");
                    declaredField.setAccessible(true);
                    declaredField.set(pager, 12);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }else if(Prefs.MODE_ALT2 == pageMode){
            if(index < 24){
                try {
                    Field declaredField = PageContainer.class.getDeclaredField("firstPage");
                    declaredField.setAccessible(true);
                    declaredField.set(pager, 24);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        // Only pages the mode allows reach the base class handling.
        super.onPageChanged(index);

        if (null != highlight && null != pager) {
            // Dots are numbered from the first allowed page, so the offset is removed: in ALT1,
            // page 15 maps to dot 3.
            if(Prefs.MODE_ALT1 == pageMode){
                index -= 12;
            }else if(Prefs.MODE_ALT2 == pageMode){
                index -= 24;
            }
            Actor c = cells.get(index);
            if(null != c) {
                highlight.setPosition(c.getX() - (highlight.getWidth() - c.getWidth()) / 2, c.getY() - (highlight.getHeight() - c.getHeight()) / 2);
            }
        }
    }

    @Override
    protected void refreshLessonStates(){
        // The mode is stored under a key built from the subject name and the user id, and defaults
        // to MODE_DEFAULT when nothing is saved.
        final int pm = Prefs.getPreferences().getInteger(Prefs.KEY_PREFIX + subject.name() + UserInfo.get().getUid(), Prefs.MODE_DEFAULT);
        pageMode = pm;
        // onLayout runs after pageMode is updated so the dot row matches the new mode.
        onLayout();
        // The highest lesson index is computed once and shared by every page binding and the
        // reminder below.
        final int index = maxLessonIndex(classData, subject);
        if(Prefs.MODE_ALT1 == pageMode){
            // ALT1 gives the pager twelve screen widths and twelve pages; ALT2 doubles both, and
            // the bar width doubles too, from 1644 to 3288.
            pager.setContentWidth(12 * getWidth());
            lessonListener.getBar().setContentWidth(1644);
            ((PageContainer) pager).setPageCount(12);
        }else if(Prefs.MODE_ALT2 == pageMode){
            pager.setContentWidth(24 * getWidth());
            lessonListener.getBar().setContentWidth(3288);
            ((PageContainer) pager).setPageCount(24);
        }else{
            // Any other mode sets both content widths and the page count to zero.
            pager.setContentWidth(0);
            lessonListener.getBar().setContentWidth(0);
            ((PageContainer) pager).setPageCount(0);
        }
        for (CoursePage page : pages.values()) {
            page.bindCourse(subject, classData, index);
        }
        // The LessonScreen field "pageLoaded" is forced false only while moveRemindTo runs, then set back
        // to the value read.
        try {
            Field declaredField = LessonScreen.class.getDeclaredField("pageLoaded");
            declaredField.setAccessible(true);
            final boolean f = (Boolean) declaredField.get(MathScreen.this);
            if (f) {
                declaredField.set(MathScreen.this, false);
            }
            moveRemindTo(findUnlockedCharacter(index));
            declaredField.set(MathScreen.this, f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
