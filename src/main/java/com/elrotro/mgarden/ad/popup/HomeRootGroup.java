/*
 * A root group that reports when all of its queued actions have finished.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * The root of the home screen. Each time its actions run out, the finish callback runs, until it
 * is cleared.
 */
public class HomeRootGroup extends Group {
    private Runnable onFinish;

    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    @Override
    public void setStage(Stage stage) {
        super.setStage(stage);
    }

    @Override
    public void act(float delta) {
        // Taken before super.act, so onFinish fires only on the frame the last action ends, not on
        // every frame that has no actions.
        boolean running = getActions().size > 0;
        super.act(delta);
        if (running && getActions().size == 0 && onFinish != null) {
            onFinish.run();
        }
    }
}
