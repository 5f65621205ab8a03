/*
 * Sets up the subject-RZ lesson menu. The constructor loads and preloads the subject's assets and
 * reshuffles the shared page and hint lists. setupExtras paints flat-colour backdrops, and
 * buildContent adds the option selector and back button. onLayout lays out 36 page dots with a
 * highlight over the first. createPage names each page from its zero-based index, and dispose
 * releases the asset groups loaded for the subject.
 */
package com.elrotro.mgarden.chinese.level;

import com.badlogic.gdx.graphics.Color;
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
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.DisposableImage;

public class ChineseLevelScreen extends LessonScreen {

    public ChineseLevelScreen() {
        super(ClassManager.Subject.RZ);
        AssetLoader.getInstance().load(R.classes.chinese.class);
        AssetLoader.getInstance().preload("music/chinese/svo_erge.mp3");
        AssetLoader.getInstance().preload("music/chinese/sfx_neirongx_chuxian2.mp3");
        AssetLoader.getInstance().preload("music/chinese/sfx_neirongx_chuxian.mp3");
        // The lists are static, so shuffling them here reorders them for every page built
        // afterwards, and again each time a new screen is made.
        ChineseLevelPage.pages.shuffle();
        ChineseLevelPage.hints.shuffle();
    }

    @Override
    protected void setupExtras() {
        if (isExamineBlocked()) {
            // A 3x3 pixmap with 1-pixel borders gives a nine-patch whose single centre pixel
            // stretches, so one tiny texture fills any size; this white layer is added first and
            // so sits behind everything added after it.
            Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGB888);
            pixmap.setColor(new Color(1f, 1f, 1f, 1f));
            pixmap.fill();
            NinePatch ninePatch = new NinePatch(new Texture(pixmap), 1, 1, 1, 1);
            // The pixmap is no longer needed once the Texture has been built from it, so it can be
            // disposed here.
            pixmap.dispose();
            DisposableImage ninePatchActor = new DisposableImage(new NinePatchDrawable(ninePatch));
            ninePatchActor.setSize(getWidth(), getHeight());
            addActor(ninePatchActor);
        }
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGB888);
        pixmap.setColor(162f / 255f, 227f / 255f, 244f / 255f, 1f);
        pixmap.fill();
        NinePatch ninePatch = new NinePatch(new Texture(pixmap), 1, 1, 1, 1);
        DisposableImage ninePatchActor = new DisposableImage(new NinePatchDrawable(ninePatch));
        pixmap.dispose();
        // Light-blue band covering y 400 to 800 across the 1423-wide layout; the cloud image added
        // next is nudged 20 up from its own position.
        ninePatchActor.setPosition(0, 400);
        ninePatchActor.setSize(1423, 400);
        addActor(ninePatchActor);
        TextureActor textureActor = new TextureActor(new Texture("classes/chinese/imgs/rgb4444_bg_cloud.png"));
        addActor(textureActor);
        textureActor.setPosition(textureActor.getX(), textureActor.getY() + 20);
        focusLatestBuyItem();
    }

    @Override
    public void buildContent() {
        super.buildContent();
        lessonListener = new LessonCallback(AssetLoader.getInstance().<TextureAtlas>load("classes/chinese/imgs/option.atlas"), "ic_option_rz", "ic_option_selected_effect");
        lessonListener.setName("l00rz");
        // Centres a 1047-wide selector in the 1423-wide stage: (1423 - 1047) / 2 = 188.
        lessonListener.setPosition((1423 - 1047) / 2, 0);
        lessonListener.setListener(this);
        addActor(lessonListener);
        lessonListener.setIndex(0);
        addBackButton(AssetLoader.getInstance().<TextureAtlas>load("classes/chinese/imgs/sinology.atlas"), new Runnable() {
            @Override
            public void run() {
                dispose();
            }
        });
        maybeShowToolbar();
    }

    @Override
    protected void onLayout() {
        //创建分页指示点
        for (int i = 0; i < 36; i++) {
            DisposableImage ic = new DisposableImage("classes/chinese/imgs/ic_page_break_unselected.png");
            // Each dot is centred on y 210, and dots step by their own width plus 20, with the
            // first one centred at x 226.
            ic.setPosition(226 - ic.getWidth() / 2 + i * (ic.getWidth() + 20), 210 - ic.getHeight() / 2);
            addActor(ic);
            cells.add(ic);
        }
        highlight = new DisposableImage("classes/chinese/imgs/ic_page_break_selected.png");
        Actor cell = cells.get(0);
        // Centres the selected dot over the first cell whatever the size difference between the
        // two images.
        highlight.setPosition(cell.getX() - (highlight.getWidth() - cell.getWidth()) / 2, cell.getY() - (highlight.getHeight() - cell.getHeight()) / 2);
        addActor(highlight);
    }

    @Override
    protected CoursePage createPage(int index) {
        // Pads index + 1 to three digits: index 0 gives l00rz001, 9 gives l00rz010, and 99 gives
        // l00rz100.
        return new ChineseLevelPage(this, "l00rz" + ((index + 1) < 10 ? "00" + (index + 1) : ((index + 1) < 100 ? "0" + (index + 1) : (index + 1))), subject, font);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Releases the chinese, common and chinese-music asset groups after the parent teardown
        // has run.
        AssetLoader.getInstance().unload(R.classes.chinese.class);
        AssetLoader.getInstance().unload(R.classes.common.class);
        AssetLoader.getInstance().unload(R.music.chinese.class);
        unloadUnusedTextures();
    }


}
