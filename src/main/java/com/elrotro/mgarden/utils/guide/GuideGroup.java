/*
 * Shows a tutorial overlay: a full-stage tinted image with a clear hole where a target texture
 * sits, a pointing hand animation over that target, and a voice prompt chosen by guide type. The
 * constructor only records the position and type. The overlay is built when the group is added to
 * a stage, and the voice and delayed tap listeners follow half a second later. Tapping the target
 * fades the group out, runs the ClickHandler and removes the group. Removal passes a null stage
 * back into setStage, which disposes resources and runs the finish Runnable. GUIDEPOST and BACK
 * also let a tap on the tinted area dismiss the group and save a preference flag.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.classdata.Prefs;

public class GuideGroup extends Group implements Disposable {

    /**
     * Created on the first showGoat call and reused on later calls.
     */
    private AnimGroup goatAnim;

    /**
     * Selects the voice lines, listener timing, background shape and which assets dispose unloads.
     */
    public enum GuideType {
        HOUSE,//指引，点击家
        GUIDEPOST,//指引，点击路标
        CLASS,//指引，点击班级
        BACK,//指引，点击返回图标
        MAIN_SLIDE//指引，滑动
    }

    GuideType guideType = GuideType.HOUSE;

    //点击回调
    ClickHandler callback;

    Image handImage;

    Sound voice;

    //点击回调接口
    public interface ClickHandler {

        /**
         * Receives the original tap event and coordinates after the 0.3 s fade has finished and
         * just before the group is removed.
         */
        void onGuideClick(InputEvent event, float x, float y);

    }

    //点击提示的点击事件
    ClickListener clickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {

            // Fade, then callback, then removal; the removal triggers setStage(null), which
            // disposes textures and runs onFinish, so the handler always runs before cleanup. Each
            // type attaches this listener only after its delay, so earlier taps on the target do
            // nothing.
            GuideGroup.this.addAction(
                    Actions.sequence(
                            Actions.fadeOut(0.3f),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onGuideClick(event, x, y);
                                    }
                                }
                            }),
                            Actions.removeActor()
                    )
            );

        }
    };
    /**
     * Supplies both the size of the clear hole in the overlay and the image drawn in it; it must
     * be non-null before the group joins a stage.
     */
    Texture targetTexture;
    /**
     * Built in setStage from a Pixmap and released in dispose.
     */
    Texture backgroundTexture;
    /**
     * Run after dispose when the group leaves its stage; may be null.
     */
    Runnable onFinish;

    /**
     * Top-left corner of the target in y-down pixel coordinates, rounded to an even integer.
     */
    Vector2 position;


    /**
     * Only stores state; nothing is drawn or loaded until setStage. The MAIN_SLIDE overlay gets a
     * name that findActor can locate.
     */
    public GuideGroup(Vector2 pos, Texture texture, GuideType type, Runnable finish) {
        if (type == GuideType.MAIN_SLIDE) {
            setName("GuideGroup");
        }
        position = new Vector2();
        // Each coordinate is truncated toward zero and, if odd, reduced by one: 37.6 becomes 37
        // and then 36, while 40.2 becomes 40.
        if ((int) (pos.x) % 2 != 0) {
            position.x = (int) (pos.x) - 1;
        } else {
            position.x = (int) (pos.x);
        }

        if ((int) (pos.y) % 2 != 0) {
            position.y = (int) (pos.y) - 1;
        } else {
            position.y = (int) (pos.y);
        }
        this.targetTexture = texture;
        this.guideType = type;
        this.onFinish = finish;
    }

    public GuideType getGuideType() {
        return this.guideType;
    }

    public boolean isHouse() {
        return this.guideType == GuideType.HOUSE;
    }


    /**
     * Runs both when the group is added to a stage and, with null, when it is removed; the null
     * branch is the group's teardown path.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            // The group spans the whole stage so the overlay and its background listener cover
            // every pixel.
            setSize(stage.getWidth(), stage.getHeight());

            //生成不规则图像
            Pixmap pixes = new Pixmap((int) stage.getWidth(), (int) stage.getHeight(), Pixmap.Format.RGBA4444);

            // Every pixel outside the target rectangle is painted and the rectangle stays
            // transparent, forming the hole. Pixmap rows run top-down, which is why position acts
            // as a top-left corner here. A 1280x720 stage means 921,600 per-pixel checks.
            if (guideType != GuideType.MAIN_SLIDE) {
                pixes.setColor(new Color(153));

                for (int i = 0; i < pixes.getWidth(); i++) {
                    for (int j = 0; j < pixes.getHeight(); j++) {
                        if (!(i >= position.x && i < position.x + targetTexture.getWidth() && j >= position.y && j < position.y + targetTexture.getHeight())) {
                            pixes.drawPixel(i, j);
                        }
                    }
                }
            } else {
                // MAIN_SLIDE has no target hole, so the whole overlay is filled.
                pixes.setColor(new Color(153));
                pixes.fill();
            }
            backgroundTexture = new Texture(pixes);

            Image bg = new Image(new TextureRegion(backgroundTexture));
            bg.setSize(stage.getWidth(), stage.getHeight());
            // playGuideVoice looks up the name "background" to attach its dismiss listener.
            if (guideType == GuideType.MAIN_SLIDE) {
                bg.setName("backgroundSlide");
            } else {
                bg.setName("background");
            }
            // The texture already holds the uploaded pixel data, so the Pixmap can be freed here.
            pixes.dispose();
            // Added first so the hand image and animation, added after it, sit above it and
            // receive taps on the target before the background does.
            addActor(bg);

            handImage = new Image(new TextureRegion(targetTexture));
            handImage.setSize(targetTexture.getWidth(), targetTexture.getHeight());
            // Converts the y-down Pixmap position to scene2d's y-up coordinates so the image
            // covers the hole exactly: stage height 720, y 100 and image height 80 give a bottom
            // edge at 540.
            handImage.setPosition(position.x, getHeight() - position.y - handImage.getHeight());
            addActor(handImage);
            //手指动画
            handAnim = new AnimGroup("main/anims/others/hand.json");
            addActor(handAnim);
            if (guideType == GuideType.HOUSE) {
                // HOUSE keeps the hand hidden until its third voice line.
                handAnim.setVisible(false);
            }

            // Places the animation 20 px right of the target's centre, with its top edge at the
            // target's vertical centre.
            handAnim.setPosition(handImage.getX() + handImage.getWidth() / 2 + 20, handImage.getY() + handImage.getHeight() / 2 - handAnim.getHeight());

            float x = handAnim.getX();
            float y = handAnim.getY();
            if (guideType == GuideType.MAIN_SLIDE) {

                // Moves 100 px left, back, 100 px right and back, one second per leg, forever (a 4
                // s cycle). The start point is captured first so every leg targets absolute
                // positions.
                handAnim.addAction(Actions.repeat(-1, Actions.sequence(Actions.moveTo(x - 100, y, 1), Actions.moveTo(x, y, 1), Actions.moveTo(x + 100, y, 1), Actions.moveTo(x, y, 1))));
            } else {
                handAnim.playAnimation("idle", true);
            }

            // Voice and listener setup start 0.5 s after the group joins the stage.
            addAction(Actions.delay(0.5f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    playGuideVoice();

                }
            })));

        } else {
            // The stage is null once the group is removed, as the removeActor step at the end of
            // each fade sequence does. Cleanup runs before onFinish, so whatever follows starts
            // after this guide's texture, voice and assets are released.
            dispose();
            if (onFinish != null) {
                onFinish.run();
            }
        }
    }

    /**
     * Loads and plays the prompt for the current type, then after a per-type delay makes the
     * target clickable. Delays count from this call, which itself runs 0.5 s after the group joins
     * the stage. MAIN_SLIDE adds no listeners, so it ends only through completeGuide or removal by
     * other code.
     */
    void playGuideVoice() {
        if (GuideType.GUIDEPOST == guideType) {
            voice = (Sound) AssetLoader.getInstance().load("music/voice/lvo_guide_guidepost.mp3");
            voice.play();

            // Three seconds after the prompt starts, the target becomes clickable.
            addAction(Actions.delay(3, Actions.run(new Runnable() {
                @Override
                public void run() {
                    handAnim.addListener(clickListener);
                    handImage.addListener(clickListener);

                    // A tap anywhere else on the overlay also dismisses it, without calling the
                    // ClickHandler, and stores KEY_GUIDEPOST as true.
                    Actor bg = findActor("background");
                    if (bg != null) {
                        bg.addListener(new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                addAction(Actions.sequence(
                                        Actions.fadeOut(0.3f),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                Preferences prefs = Prefs.getPreferences();
                                                prefs.putBoolean(Prefs.KEY_GUIDEPOST, true);
                                                prefs.flush();

                                            }
                                        }),
                                        Actions.removeActor())
                                );
                            }
                        });
                    }
                }
            })));
        } else if (GuideType.CLASS == guideType) {
            voice = (Sound) AssetLoader.getInstance().load("music/voice/lvo_guide_class.mp3");
            voice.play();

            // CLASS has no background dismissal; only a tap on the target ends it.
            addAction(Actions.delay(3, Actions.run(new Runnable() {
                @Override
                public void run() {
                    handAnim.addListener(clickListener);
                    handImage.addListener(clickListener);
                }
            })));

        } else if (GuideType.HOUSE == guideType) {
            voice = (Sound) AssetLoader.getInstance().load("music/voice/lvo_guide_house_1.mp3");
            voice.play();

            // Inside a sequence each delay starts when the previous step ends. The second line
            // plays 2.2 s in, the hand and third line appear at 4.9 s, and the target becomes
            // clickable at 8.7 s after the first line starts.
            addAction(Actions.sequence(
                    Actions.delay(2.2f, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // voice holds only the latest Sound, so dispose stops just the most
                            // recent line.
                            voice = (Sound) AssetLoader.getInstance().load("music/voice/lvo_guide_house_2.mp3");
                            voice.play();
                        }
                    })),
                    Actions.delay(2.7f, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            handAnim.setVisible(true);
                            voice = (Sound) AssetLoader.getInstance().load("music/voice/lvo_guide_house_3.mp3");
                            voice.play();
                        }
                    })),
                    Actions.delay(3.8f, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            handAnim.addListener(clickListener);
                            handImage.addListener(clickListener);
                        }
                    }))
            ));
        } else if (GuideType.BACK == guideType) {

            voice = (Sound) AssetLoader.getInstance().load("music/voice/lvo_guide_back.mp3");
            voice.play();

            // BACK waits only one second before the target and the dismissing background become
            // active; a background tap stores KEY_BACK.
            addAction(Actions.delay(1, Actions.run(new Runnable() {
                @Override
                public void run() {
                    handAnim.addListener(clickListener);
                    handImage.addListener(clickListener);

                    Actor bg = findActor("background");
                    if (bg != null) {
                        bg.addListener(new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                addAction(Actions.sequence(
                                        Actions.fadeOut(0.3f),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                Preferences prefs = Prefs.getPreferences();
                                                prefs.putBoolean(Prefs.KEY_BACK, true);
                                                prefs.flush();
                                            }
                                        }),
                                        Actions.removeActor())
                                );
                            }
                        });
                    }
                }
            })));
        } else if (GuideType.MAIN_SLIDE == guideType) {
            voice = (Sound) AssetLoader.getInstance().load("music/voice/lvo_guide_main_slide.mp3");
            voice.play();

        }
    }
    //手指


    AnimGroup handAnim;


    //完成指引
    public void completeGuide() {
        // Ends the guide without calling the ClickHandler: it fades out over 0.3 s, stores
        // GUIDE_COMPLETED and removes the group, which triggers the teardown in setStage.
        addAction(Actions.sequence(Actions.fadeOut(0.3f), Actions.run(new Runnable() {
            @Override
            public void run() {
                Preferences prefs = Prefs.getPreferences();
                prefs.putBoolean(Prefs.GUIDE_COMPLETED, true);
                prefs.flush();
            }
        }),
                Actions.removeActor()));
    }


    /**
     * Reached from setStage on removal. It stops the last voice and clears pending actions so
     * delayed voice or listener steps do not run after teardown. It then releases by path the
     * assets for this type, including image paths not loaded in this class.
     */
    @Override
    public void dispose() {
        //销毁背景图
        try {
            if (backgroundTexture != null) {
                backgroundTexture.dispose();
            }
        } catch (Exception error) {

        }
        if (voice != null) {
            voice.stop();
        }
        clearActions();
        if (guideType == GuideType.HOUSE) {
            AssetLoader.getInstance().unload("music/voice/lvo_guide_house_1.mp3");
            AssetLoader.getInstance().unload("music/voice/lvo_guide_house_2.mp3");
            AssetLoader.getInstance().unload("music/voice/lvo_guide_house_3.mp3");
            AssetLoader.getInstance().unload("main/imgs/halo_big.png");
        } else if (guideType == GuideType.GUIDEPOST) {
            AssetLoader.getInstance().unload("music/voice/lvo_guide_guidepost.mp3");
        } else if (guideType == GuideType.MAIN_SLIDE) {
            AssetLoader.getInstance().unload("music/voice/lvo_guide_main_slide.mp3");
            AssetLoader.getInstance().unload("main/imgs/slide_guide.png");
        } else if (guideType == GuideType.BACK) {
            AssetLoader.getInstance().unload("music/voice/lvo_guide_back.mp3");
        } else if (guideType == GuideType.CLASS) {
            AssetLoader.getInstance().unload("music/voice/lvo_guide_class.mp3");
        }
    }

    public void setCallback(ClickHandler callback) {
        this.callback = callback;
    }

    /**
     * Starts the goat just above the top edge and transparent, then drops it to (829, 65) over 0.5
     * s while fading it in. Repeated calls reuse the same actor and restart from the top.
     */
    public void showGoat() {
        if (goatAnim == null) {
            goatAnim = new AnimGroup("main/anims/others/gou.json");
            addActor(goatAnim);
        }
        goatAnim.setPosition(829f, getHeight() + goatAnim.getHeight());
        goatAnim.getColor().a = 0;
        goatAnim.playAnimation("jump_a", false);

        goatAnim.addAction(Actions.parallel(
                Actions.sequence(
                        Actions.moveTo(829f, 65f, 0.5f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                goatAnim.playAnimationThen("jump_b", false, new Runnable() {
                                    @Override
                                    public void run() {
                                        goatAnim.addAction(Actions.sequence(
                                                Actions.delay(8.7f),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        goatAnim.getMainActor().getAnimationState().addAnimation(0, "idle", true, 0);
                                                    }
                                                })
                                        ));
                                        // After jump_b, a looping "mouth" is queued on track 0
                                        // while "hello" plays, then "idle" follows "hello"; the
                                        // action above queues another looping idle on track 0 8.7
                                        // s later.
                                        goatAnim.getMainActor().getAnimationState().addAnimation(0, "mouth", true, 0);
                                        goatAnim.playAnimationThen("hello", false, new Runnable() {
                                            @Override
                                            public void run() {
                                                goatAnim.playAnimation("idle", true);
                                            }
                                        });
                                    }
                                });
                            }
                        })
                ),
                Actions.fadeIn(0.5f)
        ));
    }
}
