/*
 * Win overlay: when added to a stage it fills the stage, starts its sounds and builds Spine
 * animations over a dark shade, then plays them on a timed intro. Its two buttons each play a
 * release animation, then ask a VideoOverlay stage to go back or to reset, and fade the panel out.
 * Removal from the stage triggers dispose, which clears the children and frees the shade texture
 * and sounds, so the panel cleans up after itself once closed.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.ad.screen.VideoOverlay;

public class ResultPanel extends Group implements Disposable {
    private Texture shadeTexture;
    private AnimGroup backgroundAnim;
    private AnimGroup lightAnim;
    private AnimGroup dogMascot;
    private AnimGroup foregroundAnim;
    private AnimGroup winAnim;
    private AnimGroup exitButton;
    private AnimGroup againButton;
    private AnimGroup starOne;
    private AnimGroup starTwo;

    /**
     * scene2d calls this with the new stage when the panel is added and with null when it is
     * removed. The null case is where closePanel's removeActor leads to dispose. Each add builds a
     * fresh SoundBank and layout.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            setSize(stage.getWidth(), stage.getHeight());
            soundBank = new SoundBank();
            // Each sound is registered with its path as its key, and playSound uses that key. The
            // voice line is kept back for the dog's entrance.
            soundBank.register("window/sound/sfx_ma_dog.mp3", "window/sound/sfx_ma_dog.mp3");
            soundBank.register("window/sound/sfx_effect.mp3", "window/sound/sfx_effect.mp3");
            soundBank.register("window/sound/svo_dog_win.mp3", "window/sound/svo_dog_win.mp3");
            soundBank.playSound("window/sound/sfx_ma_dog.mp3");
            soundBank.playSound("window/sound/sfx_effect.mp3");
            buildLayout();
        } else {
            dispose();
        }
    }


    /**
     * Actors added here draw back to front in add order: shade, light, both stars, background,
     * foreground. playIntro adds the dog, the win banner and the buttons later; the dog goes just
     * above the background, and the rest go on top.
     */
    private void buildLayout() {
        winAnim = new AnimGroup("window/anim/win.json");
        // y values such as 360 and 220 are in stage units, while x is a fraction of the panel
        // width; the two buttons sit at 45% and 55% of the width.
        winAnim.setPosition(getWidth() * 0.5f, 360, Align.center);

        backgroundAnim = new AnimGroup("window/anim/rz_bg.json");
        backgroundAnim.setPosition(getWidth() * 0.5f, getHeight() * 0.5f, Align.center);

        foregroundAnim = new AnimGroup("window/anim/rz_fg.json");
        foregroundAnim.setPosition(getWidth() * 0.5f, getHeight() * 0.5f, Align.center);

        lightAnim = new AnimGroup("window/anim/light.json");
        lightAnim.setPosition(getWidth() * 0.5f, getHeight() * 0.5f, Align.center);

        exitButton = new AnimGroup("window/anim/exit.json");
        exitButton.setPosition(getWidth() * 0.45f, 220, Align.center);

        againButton = new AnimGroup("window/anim/again.json");
        againButton.setPosition(getWidth() * 0.55f, 220, Align.center);
        starOne = new AnimGroup("window/anim/star.json");
        starOne.setPosition(getWidth() * 0.5f, getHeight() * 0.5f, Align.center);
        starTwo = new AnimGroup("window/anim/star.json");
        starTwo.setPosition(getWidth() * 0.5f, getHeight() * 0.5f, Align.center);
        addDogAnimation();

        shadeImage = new DisposableImage();

        // Opaque black shade, faded in behind the panel
        Pixmap shadePixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        shadePixmap.setColor(new Color(0x000000ff));
        shadePixmap.fill();
        shadeTexture = new Texture(shadePixmap);
        // A 3x3 image with one-pixel borders makes a nine-patch whose centre pixel stretches over
        // the whole shade. The pixmap can go once it is uploaded, but the texture is kept for
        // dispose.
        NinePatch shadeNinePatch = new NinePatch(shadeTexture, 1, 1, 1, 1);
        NinePatchDrawable shadeDrawable = new NinePatchDrawable(shadeNinePatch);
        shadePixmap.dispose();
        shadeImage.setDrawable(shadeDrawable);

        this.addActor(shadeImage);
        this.addActor(lightAnim);
        this.addActor(starOne);
        this.addActor(starTwo);
        this.addActor(backgroundAnim);
        this.addActor(foregroundAnim);

        // A click only starts the release animation; the back request or reset, and the close, run
        // in its completion callback. On a stage other than VideoOverlay, only the panel closes.
        exitButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                exitButton.playAnimationThen("touch_up", false, new Runnable() {
                    @Override
                    public void run() {
                        if (getStage() != null && getStage() instanceof VideoOverlay) {
                            ((VideoOverlay) getStage()).handleBackPress();
                        }
                        closePanel();
                    }
                });
            }
        });
        againButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                againButton.playAnimationThen("touch_up", false, new Runnable() {
                    @Override
                    public void run() {
                        if (getStage() != null && getStage() instanceof VideoOverlay) {
                            ((VideoOverlay) getStage()).reset();
                        }
                        closePanel();
                    }
                });
            }
        });
        playIntro();
    }

    /**
     * After a 0.3 second fade the panel removes itself, which sends setStage(null) and so dispose.
     */
    private void closePanel() {
        this.addAction(Actions.sequence(Actions.fadeOut(.3f), Actions.removeActor()));
    }

    /**
     * The origin sits at the bottom so scaling or rotation pivots there; the dog is added to the
     * panel later, in playIntro.
     */
    private void addDogAnimation() {
        dogMascot = new AnimGroup("window/anim/ma_dog.json");
        dogMascot.setOrigin(Align.bottom);
        dogMascot.setPosition(getWidth() * 0.5f, 560, Align.center);
    }

    /**
     * Timeline from the call: the first star at 0 and the second at 0.8 s; the light, background
     * and foreground play "in", then loop "idle". The shade reaches alpha 0.6 at 0.3 s, and the
     * dog with its voice enters at 0.5 s. The panel's sequence adds the win banner at 0.7 s, the
     * again button at 1.0 s and the exit button at 1.3 s.
     */
    private void playIntro() {
        starOne.playAnimation("idle", true);
        starTwo.addAction(Actions.delay(.8f, Actions.run(new Runnable() {
            @Override
            public void run() {
                starTwo.playAnimation("idle", true);
            }
        })));
        // The time scale is reset to 1 for the entrance and halved for the looping idle in the
        // callback.
        lightAnim.getMainActor().setTimeScale(1.f);
        lightAnim.playAnimationDelayed("in", false, 0f, new Runnable() {
            @Override
            public void run() {
                lightAnim.getMainActor().setTimeScale(0.5f);
                lightAnim.playAnimation("idle", true);
            }
        });
        backgroundAnim.playAnimationDelayed("in", false, 0f, new Runnable() {
            @Override
            public void run() {
                backgroundAnim.playAnimation("idle", true);
            }
        });
        foregroundAnim.playAnimationDelayed("in", false, 0f, new Runnable() {
            @Override
            public void run() {
                foregroundAnim.playAnimation("idle", true);
            }
        });
        shadeImage.addAction(
                Actions.sequence(
                        Actions.alpha(0.6f, 0.3f),
                        Actions.delay(0.2f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // Inserted just above the background, so the foreground still
                                // draws over the dog.
                                addActorAfter(backgroundAnim, dogMascot);
                                dogMascot.playAnimationDelayed("idle", true, 0f, null);
                                soundBank.playSound("window/sound/svo_dog_win.mp3");
                            }
                        }))
                )
        );
        this.addAction(
                Actions.sequence(
                        Actions.delay(0.7f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                addActor(winAnim);
                                winAnim.playAnimation("idle", false);
                            }
                        })),
                        Actions.delay(0.3f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                addActor(againButton);
                                againButton.playAnimation("in", false);
                            }
                        })),
                        Actions.delay(0.3f, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                addActor(exitButton);
                                exitButton.playAnimation("in", false);
                            }
                        }))
                )
        );
    }


    /**
     * clear drops the children, actions and listeners; an error while disposing the shade texture
     * is ignored.
     */
    @Override
    public void dispose() {
        this.clear();
        if (shadeTexture != null) {
            try {
                shadeTexture.dispose();
            } catch (Exception ignored) {

            }
        }
        if (soundBank != null) {
            soundBank.releaseAll();
        }
    }

    /**
     * Package-visible; buildLayout creates the image and setStage creates the sound bank.
     */
    DisposableImage shadeImage;
    SoundBank soundBank;
}
