/*
 * Builds the English lesson screen on top of LessonScreen. The constructor loads the English class
 * asset group and preloads several narration clips. The overridden hooks then add a flat sky and a
 * cloud layer, a back button and an option bar, a scrolling header strip, and a row of page
 * markers with a highlight over the first. createPage turns a zero-based index into a zero-padded
 * page name, which EnglishPage later parses back into a page number. dispose runs the base
 * cleanup, then releases the English class and music groups.
 */
package com.elrotro.mgarden.level.english;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.course.CoursePage;
import com.elrotro.mgarden.course.LessonCallback;
import com.elrotro.mgarden.course.LessonScreen;
import com.elrotro.mgarden.ad.popup.TextureActor;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.DisposableImage;

public class EnglishLevelScene extends LessonScreen {
    public EnglishLevelScene() {
        super(ClassManager.Subject.EN);
        AssetLoader.getInstance().load(R.classes.enlish.class);
        // Info and greeting clips are preloaded one path at a time, while the iam clips are loaded
        // as a whole group.
        AssetLoader.getInstance().preload("music/en/info/svo_1_12_01.mp3");
        AssetLoader.getInstance().preload("music/en/info/svo_1_12_02.mp3");
        AssetLoader.getInstance().preload("music/en/info/svo_1_12_05.mp3");
        AssetLoader.getInstance().preload("music/en/info/svo_1_12_06.mp3");
        AssetLoader.getInstance().preload("music/en/info/svo_13_36_01.mp3");
        AssetLoader.getInstance().load(R.music.en.iam.class);
        AssetLoader.getInstance().preload("music/en/hihello/svo_hihello01.mp3");
        AssetLoader.getInstance().preload("music/en/hihello/svo_hihello02.mp3");
        AssetLoader.getInstance().preload("music/en/hihello/svo_hihello03.mp3");
    }

    @Override
    protected void setupExtras() {
        // A 3x3 pixmap with 1-pixel nine-patch borders is enough for a plain fill. The centre
        // pixel stretches, so the sky can be sized to 1423x400 with no larger image. Each channel
        // is divided by 255 to turn 8-bit colour into the 0..1 floats that setColor takes.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGB888);
        pixmap.setColor(162f / 255, 227f / 255, 244f / 255, 1);
        pixmap.fill();
        NinePatchDrawable drawable = new NinePatchDrawable(new NinePatch(new Texture(pixmap), 1, 1, 1, 1));
        // The Texture is already built from the pixmap, so the CPU-side pixmap can be released
        // here.
        pixmap.dispose();
        DisposableImage sky = new DisposableImage(drawable);
        sky.setPosition(0, 400);
        sky.setSize(1423, 400);
        addActor(sky);
        Texture texture = new Texture("classes/enlish/imgs/rgb4444_bg_cloud.png");
        TextureActor actor = new TextureActor(texture);
        addActor(actor);
        // The position is read after the actor is added, which lifts the cloud layer 40 units
        // above wherever TextureActor first placed it.
        actor.setPosition(actor.getX(), actor.getY() + 40);
        focusLatestBuyItem();
    }

    @Override
    public void buildContent() {
        super.buildContent();

        atlas = (TextureAtlas) AssetLoader.getInstance().load("classes/enlish/imgs/english.atlas");
        // The back action unloads the English class group through the inherited assets field
        // before it calls dispose.
        addBackButton(atlas, new Runnable() {
            @Override
            public void run() {
                assets.unload(R.classes.enlish.class);
                dispose();
            }
        });
        maybeShowToolbar();

        // The option bar uses the "ic_option" regions from the option atlas. It is named with the
        // same "l00en" prefix the pages use, reports to this screen and starts at index 0.
        lessonListener = new LessonCallback((TextureAtlas) AssetLoader.getInstance().load("classes/enlish/imgs/option.atlas"), "ic_option", "ic_option_selected_effect");
        lessonListener.setName("l00en");
        lessonListener.setPosition(188, 0);
        addActor(lessonListener);
        lessonListener.setListener(this);
        lessonListener.setIndex(0);
    }

    @Override
    protected void setupHeader() {
        Table table = new Table();
        scrollPane = new ScrollPane(table);
        scrollPane.setSize(getWidth(), 301);
        scrollPane.setPosition(0, 443);
        scrollPane.setSmoothScrolling(true);
        // Zero fling time and clamping stop the header from coasting or overscrolling past its
        // ends.
        scrollPane.setFlingTime(0);
        scrollPane.setClamp(true);
        table.defaults().expandX();
        // The 23 header images cycle through the shared backgroundImages list by modulo. With 5
        // backgrounds, for example, they repeat 0..4, 0..4 and so on. The list must be non-empty,
        // since a modulo by zero would throw.
        for (int i = 0; i < 23; i++) {
            DisposableImage image = new DisposableImage(EnglishPage.backgroundImages.get(i % EnglishPage.backgroundImages.size));
            image.getColor().a = 0.9f;
            table.add(image);
        }
        addActor(scrollPane);
    }

    @Override
    protected CoursePage createPage(int index) {
        // The page number is padded to three digits: index 0 gives "l00en001", index 9 gives
        // "l00en010" and index 99 gives "l00en100".
        String pageName = "l00en" + (index + 1 < 10 ? "00" + (index + 1) : index + 1 < 100 ? "0" + (index + 1) : (index + 1));
        return new EnglishPage(this, pageName, subject, font);
    }

    @Override
    protected void onLayout() {
        // There are 36 markers, all centred at y=190. The first is centred at x=226 and each next
        // one is one marker width plus 20 further right. They are kept in cells so that page
        // changes can move the highlight onto them.
        for (int i = 0; i < 36; i++) {
            DisposableImage image = new DisposableImage("classes/enlish/imgs/ic_page_break_unselected.png");
            image.setPosition(226 - image.getWidth() / 2 + (20 + image.getWidth()) * i, 190 - image.getHeight() / 2);
            addActor(image);
            cells.add(image);
        }
        highlight = new DisposableImage("classes/enlish/imgs/ic_page_break_selected.png");
        Actor actor = cells.get(0);
        // The highlight is centred over the first marker by offsetting it by half the size
        // difference between the two images.
        highlight.setPosition(actor.getX() - (highlight.getWidth() - actor.getWidth()) / 2, actor.getY() - (highlight.getHeight() - actor.getHeight()) / 2);
        addActor(highlight);
    }

    @Override
    public void dispose() {
        // The base disposal runs first, then the asset groups are unloaded, and any textures left
        // unused are swept last.
        super.dispose();
        AssetLoader.getInstance().unload(R.classes.enlish.class);
        AssetLoader.getInstance().unload(R.music.en.class);
        unloadUnusedTextures();
    }
}
