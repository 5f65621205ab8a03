/*
 * Builds an animated dialog from a background animation, a character animation and a close button,
 * and centres it on any stage it joins. Joining a stage starts the animations and fades the dialog
 * in, with touch disabled until the fade ends. Tapping the character plays a click clip, then
 * fades out, runs the supplied callback and removes the dialog; the close button fades and removes
 * it without the callback. Leaving the stage clears pending actions.
 */
package com.elrotro.mgarden.course;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.DisposableImage;

public class FufeiDialog extends Group implements Disposable {

    /**
     * Plays whichever of idle1 and idle2 is not current, once, and passes itself as the
     * continuation, so the background alternates idle1, idle2, idle1 while it keeps running.
     */
    private Runnable idleLoop = new Runnable() {
        @Override
        public void run() {
            backgroundAnim.playAnimationThen(("idle1".equals(backgroundAnim.getMainActor().getCurrentAnimation()) ? "idle2" : "idle1"), false, idleLoop);
        }
    };

    private ClickListener playClick = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            characterAnim.playAnimationThen("click", false, new Runnable() {
                @Override
                public void run() {
                    characterAnim.setTouchable(Touchable.disabled);
                    addAction(Actions.sequence(
                            Actions.fadeOut(.3f),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // The callback may be null, in which case the dialog just
                                    // fades and removes itself.
                                    if (onFinished != null)
                                        onFinished.run();
                                }
                            }),
                            Actions.removeActor()
                    ));
                }
            });
        }
    };

    private ClickListener closeListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // Disabling the character stops a tap during the fade from starting the callback path.
            characterAnim.setTouchable(Touchable.disabled);
            addAction(Actions.sequence(
                    Actions.fadeOut(.3f),
                    Actions.removeActor()
            ));
        }
    };

    final Runnable onFinished;

    final AnimGroup backgroundAnim;
    final AnimGroup characterAnim;

    public FufeiDialog(Runnable onFinished) {
        this.onFinished = onFinished;
        backgroundAnim = new AnimGroup("classes/common/anims/fufei_a.json");
        addActor(backgroundAnim);
        setSize(backgroundAnim.getWidth(), backgroundAnim.getHeight());
        characterAnim = new AnimGroup("classes/common/anims/fufei_b.json");
        // Centred horizontally in the background-sized group, 20 units above its bottom; e.g.
        // group width 600 and character width 200 give x = 200.
        characterAnim.setPosition((getWidth() - characterAnim.getWidth()) / 2, 20);
        addActor(characterAnim);
        final DisposableImage close = new DisposableImage("classes/common/imgs/ic_close.png");
        close.setPosition(getWidth() - close.getWidth(), getHeight() - close.getHeight());
        addActor(close);
        close.addListener(closeListener);
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            setTouchable(Touchable.disabled);
            backgroundAnim.playAnimationThen("idle1", false, idleLoop);
            characterAnim.playAnimation("idle1", true);
            characterAnim.addListener(playClick);
            // fadeOut(0) drops alpha to zero at once, so the fade-in always starts from
            // transparent.
            addAction(Actions.sequence(
                    Actions.fadeOut(.0f),
                    Actions.fadeIn(.3f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            setTouchable(Touchable.enabled);
                        }
                    })
            ));
            setPosition((stage.getWidth() - getWidth()) / 2, (stage.getHeight() - getHeight()) / 2);
        } else {
            // A null stage means the dialog was detached, including by its own removeActor action.
            dispose();
        }
    }

    @Override
    public void dispose() {
        clearActions();
    }
}
