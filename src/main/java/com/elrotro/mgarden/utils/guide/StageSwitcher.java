/*
 * Runs a debounced stage switch, faded when there is an old stage. load records the time and the
 * source and disables touch on the old stage while it fades. The show step then restores that
 * stage's touch and alpha, links the new stage back to it and hands the new stage to GameApp.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.elrotro.mgarden.ad.screen.ConfirmDialog;
import com.elrotro.mgarden.launch.GameApp;

/**
 * Switches the game from one stage to another through GameApp.setScreen: the old stage fades
 * out, the new one is told it is shown (enableAllTouch) and keeps the old one as its previous
 * stage, then onDone runs. A switch away from the same stage within MIN_INTERVAL of the last one
 * is dropped, so a double tap does not switch twice; callers that must switch set lastLoadTime to
 * 0 first.
 */
public class StageSwitcher {
    static final long MIN_INTERVAL = 500;
    static final float DEFAULT_FADE = 0.2f;
    public static long lastLoadTime;
    private static BaseStage lastFrom;
    /** The fade of the next switch, in seconds; it returns to the default after each switch. */
    public static float fadeDuration = DEFAULT_FADE;

    public static void load(final BaseStage from, final BaseStage to, final Runnable onDone) {
        long now = System.currentTimeMillis();
        // Example: a second load from the same stage 300 ms after the first is dropped; a load
        // from a different stage goes ahead.
        if (now - lastLoadTime < MIN_INTERVAL && from == lastFrom) {
            return;
        }
        lastLoadTime = now;
        lastFrom = from;
        // Read and reset together, so a fade set before one call applies to that call only.
        float fade = fadeDuration;
        fadeDuration = DEFAULT_FADE;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (from != null) {
                    // The old stage is made touchable and opaque again so it works when it is
                    // shown later.
                    from.getRoot().setTouchable(Touchable.enabled);
                    from.getRoot().getColor().a = 1;
                }
                // A stage switching to itself keeps its previous link.
                if (to != from) {
                    to.previous = from;
                }
                GameApp.getInstance().setScreen(to);
                to.enableAllTouch();
                if (onDone != null) {
                    onDone.run();
                }
            }
        };
        // With no old stage, or a fade of 0 or less, the switch happens within this call.
        if (from == null || fade <= 0) {
            show.run();
        } else {
            from.getRoot().setTouchable(Touchable.disabled);
            from.getRoot().addAction(Actions.sequence(Actions.fadeOut(fade), Actions.run(show)));
        }
    }

    /** Asks on from whether to leave; yes switches to to and then runs onDone. */
    public static void showExitDialog(final BaseStage from, final BaseStage to, final Runnable onDone) {
        new ConfirmDialog().setMessage("确定要退出吗？").build().show(from, new Runnable() {
            @Override
            public void run() {
                // Clears the debounce so the confirmed switch is never dropped as a repeat.
                lastLoadTime = 0;
                load(from, to, onDone);
            }
        }, null);
    }
}
