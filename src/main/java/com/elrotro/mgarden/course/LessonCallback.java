/*
 * Builds a strip of 36 numbered lesson options inside a Pager and keeps it in step with the course
 * pages. The constructor lays out the options and the selected-effect image. setName must then
 * run, because clicks report an option's name and loadLesson looks options up by that name.
 * pageChanged moves the effect and scrolls the bar, and loadLesson tints an option from its
 * download state.
 */
package com.elrotro.mgarden.course;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.ui.Pager;
import com.elrotro.mgarden.utils.guide.DisposableImage;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

/**
 * The strip of lesson numbers along the bottom of a lesson screen: one option per course page,
 * named after the strip and the 1-based page number ("l00en001"), 137 wide. Tapping one hands its
 * name to the listener; the option of the page shown carries the selected effect. Options whose
 * lesson can't be opened yet are dimmed.
 */
public class LessonCallback extends Group {
    public interface LessonListener {
        void onLessonSelected(String lesson);
    }

    /**
     * Each option is centred in a slot 137 wide, so slot i starts at i * 137, and the 36 slots
     * make the options group 4932 wide.
     */
    private static final int COUNT = 36, STEP = 137;
    private final Group options = new Group();
    private final Pager bar = new Pager(options);
    private final DisposableImage effect;
    private LessonListener listener;

    public LessonCallback(TextureAtlas atlas, String optionRegion, String effectRegion) {
        effect = new DisposableImage(atlas, effectRegion);
        // Taps over the effect fall through to the option beneath it.
        effect.setTouchable(Touchable.disabled);
        NativeFont font = new NativeFont();
        font.setSize(30);
        for (int i = 0; i < COUNT; i++) {
            final Group option = new Group();
            DisposableImage icon = new DisposableImage(atlas, optionRegion);
            option.setSize(icon.getWidth(), icon.getHeight());
            option.addActor(icon);
            // Labels read 1 to 36, while page indices run 0 to 35.
            NativeLabel number = new NativeLabel(String.valueOf(i + 1), font, Color.WHITE);
            number.setPosition(option.getWidth() / 2, option.getHeight() / 2, Align.center);
            option.addActor(number);
            // Centres the option in its slot: for an option 100 wide, slot 2 puts it at 274 + 18.5
            // = 292.5.
            option.setPosition(i * STEP + (STEP - option.getWidth()) / 2, 0);
            option.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Names stay null until setName runs, so a click before that reports null.
                    if (listener != null) {
                        listener.onLessonSelected(option.getName());
                    }
                }
            });
            options.addActor(option);
        }
        // The height comes from the first option; every option uses the same region, so all
        // options share that height.
        options.setSize(COUNT * STEP, options.getChildren().first().getHeight());
        // The effect is added after the options, so it draws above them and is child 36; lookups
        // by page index reach options only for 0 to 35.
        options.addActor(effect);
        // The bar is 1423 - 376 = 1047 wide, about 7.6 slots.
        bar.setSize(1423 - 2 * 188, options.getHeight());
        setSize(bar.getWidth(), bar.getHeight());
        addActor(bar);
    }

    /** The options take the strip's name and their number, so the name must be set first. */
    @Override
    public void setName(String name) {
        super.setName(name);
        for (int i = 0; i < COUNT; i++) {
            // The format pads to three digits: for the name "strip", option 0 becomes "strip001"
            // and option 35 becomes "strip036". The effect is never renamed.
            options.getChildren().get(i).setName(String.format("%s%03d", name, i + 1));
        }
    }

    public void setListener(LessonListener listener) {
        this.listener = listener;
    }

    public Pager getBar() {
        return bar;
    }

    /** Puts the selected effect on the option of the page. */
    public void setIndex(int page) {
        // The page must be 0 to 35; only pageChanged checks this.
        Actor option = options.getChildren().get(page);
        effect.setPosition(option.getX(Align.center), option.getY(Align.center), Align.center);
    }

    /** The page shown changed: its option is selected and scrolled into view. */
    public void pageChanged(int page) {
        if (page >= 0 && page < COUNT) {
            setIndex(page);
            // Subtracts half of the bar's free width from the slot start; for page 10, endX = 1370
            // - 455 = 915.
            bar.setEndX(page * STEP - (bar.getWidth() - STEP) / 2);
        }
    }

    /** The lesson's state is known: its option is dimmed unless the lesson can be opened. */
    public void loadLesson(String lesson, UnlockItemActor.DownloadState state) {
        // An unknown name, or any name before setName runs, changes nothing.
        Actor option = options.findActor(lesson);
        if (option != null) {
            // Only these three states count as open; any other state, null included, turns the
            // option gray.
            boolean open = state == UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST
                    || state == UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST
                    || state == UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_UNLOCK;
            option.setColor(open ? Color.WHITE : Color.GRAY);
        }
    }
}
