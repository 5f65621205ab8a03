/*
 * Represents one English lesson page. onInit lays a scenic background and a road, and onLayout
 * places the lesson cards. onEnter drops a title banner, plays a landing sound and then the spoken
 * title, and onResume slides a content panel in from the right. The page number comes from the
 * last three characters of the name, so "l00en013" gives 13. That number picks the card layout,
 * the atlas regions and, above 12, an extra letter clip. activate preloads the title clip and, for
 * pages above 12, the letter clip, and deactivate unloads the same paths, so the two must build
 * identical names.
 */
package com.elrotro.mgarden.level.english;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.course.CoursePage;
import com.elrotro.mgarden.course.LessonCard;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;

import java.util.Iterator;

import net.mwplay.nativefont.NativeFont;

public class EnglishPage extends CoursePage implements Disposable {
    public EnglishPage(BaseStage stage, String name, ClassManager.Subject subject, NativeFont font) {
        super(stage, name, subject, font);
    }

    @Override
    public void onInit() {
        DisposableImage prospect = new DisposableImage("classes/enlish/imgs/rgb4444_bg_prospect.png");
        addActor(prospect);

        DisposableImage road = new DisposableImage("classes/enlish/imgs/rgb888_bg_road.png");
        // The road is placed so that its top edge sits 370 units below the page top.
        road.setY(getHeight() - 370 - road.getHeight());
        addActor(road);

    }

    @Override
    protected void onLayout() {
        String pageName = getName();
        // The name must end in three digits, or parseInt throws NumberFormatException.
        int id = Integer.parseInt(pageName.substring(pageName.length() - 3));
        if (id < 13) {
            // Pages 1 to 12 use the positions table with the primary animations. Table y values
            // count down from the top, so each is turned into a bottom-up y by subtracting it and
            // the card height from the page height.
            for (int i = 0; i < positions.size; i++) {
                LessonCard card = new LessonCard(primaryAnims.get(i), getName());
                card.setName("ch" + (i + 1));
                card.setPosition(positions.get(i).x, getHeight() - positions.get(i).y - card.getHeight());
                cards.add(card);
                addActor(card);
            }
        } else {
            // Pages 13 and up get a fixed row of four cards that use secondaryAnims entries 0 to
            // 3. The row starts at x=244, and cards are spaced by card width plus 52, with their
            // top 371 below the page top.
            for (int i = 0; i < 4; i++) {
                LessonCard card = new LessonCard(secondaryAnims.get(i), getName());
                card.setName("ch" + (i + 1));
                card.setPosition(244 + (52 + card.getWidth()) * i, getHeight() - 371 - card.getHeight());
                cards.add(card);
                addActor(card);
            }
        }
        // The gesture listener must exist before the loop below attaches it to each card. Each
        // card also receives the page's current download status.
        startLoops();
        ensureGestureListener();
        for (LessonCard card : cards) {
            card.setDownloadState(status);
            card.addListener(gestureListener);
        }
    }

    @Override
    protected void onEnter() {
        // The banner is built once, from the "title" region indexed by the page number, and reused
        // on later entries.
        if (bannerActor == null) {
            String pageName = getName();
            int id = Integer.parseInt(pageName.substring(pageName.length() - 3));
            TextureAtlas textureAtlas = AssetLoader.getInstance().load("classes/enlish/imgs/title.atlas");
            bannerActor = new DisposableImage(textureAtlas.findRegion("title", id));
            addActor(bannerActor);
        }
        bannerActor.setVisible(true);
        bannerActor.getColor().a = 1;
        bannerActor.clearActions();
        // The banner starts fully above the page. After 0.7s the drop sound plays, the banner
        // slides down over 0.4s until its top meets the page top, and then the title voice plays.
        bannerActor.setPosition(266, getHeight() + bannerActor.getHeight());
        bannerActor.addAction(Actions.sequence(Actions.delay(0.7f, Actions.run(new Runnable() {
            @Override
            public void run() {
                Sound sound = AssetLoader.getInstance().load("classes/common/sound/sfx_paizidiaoxialai.mp3");
                if (sound != null) sound.play();
            }
        })), Actions.moveTo(bannerActor.getX(), getHeight() - bannerActor.getHeight(), 0.4f), Actions.run(new Runnable() {
            @Override
            public void run() {
                // The clip uses the last two name characters: "l00en013" gives "svo_title_13.mp3"
                // and page 1 gives "svo_title_01.mp3". This matches the path preloaded in activate
                // and unloaded in deactivate.
                voiceSound = (Sound) AssetLoader.getInstance().load("music/en/svo_title_" + getName().substring(getName().length() - 2) + ".mp3");
                if (voiceSound != null) voiceSound.play();
            }
        })));
    }

    @Override
    protected void onResume() {
        // The content panel is built once, hidden, and sent to the back so that cards and banner
        // draw over it.
        if (sideActor == null) {
            String pageName = getName();
            int id = Integer.parseInt(pageName.substring(pageName.length() - 3));
            TextureAtlas textureAtlas = AssetLoader.getInstance().load("classes/enlish/imgs/content.atlas");
            sideActor = new DisposableImage(textureAtlas.findRegion("content", id));
            sideActor.setVisible(false);
            addActor(sideActor);
            sideActor.toBack();
        }
        sideActor.getColor().a = 1;
        sideActor.clearActions();
        // On each resume the panel is reset just past the right edge, 4 units below the top. It
        // becomes visible after 1s and slides to x=754 over 0.4s.
        sideActor.setPosition(getWidth() + sideActor.getWidth(), getHeight() - 4 - sideActor.getHeight());
        sideActor.addAction(Actions.sequence(Actions.delay(1f, Actions.run(new Runnable() {
            @Override
            public void run() {
                sideActor.setVisible(true);
            }
        })), Actions.moveTo(754, sideActor.getY(), 0.4f)));
    }

    @Override
    public void activate() {
        AssetLoader.getInstance().preload("music/en/svo_title_" + getName().substring(getName().length() - 2) + ".mp3");
        int id = Integer.parseInt(getName().substring(getName().length() - 3));
        if (id > 12) {
            // The letter clip number is offset by 12, so page 13 preloads "svo_letter_1.mp3".
            AssetLoader.getInstance().preload("music/en/svo_letter_" + (id - 12) + ".mp3");
        }
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Card alpha is reset to 1 after a 0.2s delay on this page's own action queue, while the
        // clips below are unloaded at once.
        addAction(Actions.delay(.2f, Actions.run(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = cards.iterator();

                while (iterator.hasNext()) {
                    LessonCard card = (LessonCard) iterator.next();
                    card.getColor().a = 1f;
                }
            }
        })));
        AssetLoader.getInstance().unload("music/en/svo_title_" + getName().substring(getName().length() - 2) + ".mp3");
        int id = Integer.parseInt(getName().substring(getName().length() - 3));
        if (id > 12) {
            AssetLoader.getInstance().unload("music/en/svo_letter_" + (id - 12) + ".mp3");
        }
    }
}
