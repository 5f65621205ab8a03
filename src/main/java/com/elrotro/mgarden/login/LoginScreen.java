/*
 * Builds the login stage, lets the user sign in, and hands control to the game once a login
 * succeeds. The constructor and buildContent each test the platform flavor against a list of
 * substrings, each paired with a folder under login/. The constructor uses the first match to pick
 * an asset group, and buildContent uses it to pick a scene. buildContent then adds the animated
 * login button and calls enterGame, which either moves straight to game loading when a stored
 * token exists or creates the login panels. Panels slide in over a dim overlay through showPopup,
 * switchPopup and hidePopup. Login results arrive as JSON strings through LoginObservable, and
 * handleLoginResponse switches to the game stage and then disposes this screen.
 */
package com.elrotro.mgarden.login;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.ad.popup.TextureActor;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.utils.UserHelper;
import com.elrotro.mgarden.utils.classdata.AppState;
import com.elrotro.mgarden.utils.classdata.ExamineState;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.classdata.Session;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.SpineActor;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.ad.login.LoginObservable;
import com.elrotro.mgarden.ad.screen.ConfirmDialog;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Registered as an Observer of LoginObservable from construction until dispose, so any String
 * notification in that window is treated as a login response.
 */
public class LoginScreen extends BaseStage implements Disposable, Observer {
    /**
     * Five flag spots for the bk scene, given from the stage's top-left corner; buildBkScene turns
     * each y into a bottom-up stage y by computing height - y - iconHeight.
     */
    static Vector2[] flagPositions = {
            new Vector2(73, 197),
            new Vector2(372, 428),
            new Vector2(727, 266),
            new Vector2(1055, 406),
            new Vector2(1100, 30)
    };
    /**
     * The last popup passed to showPopup or switchPopup. hidePopup leaves it set, so
     * handleBackPress also checks whether it is still on a stage.
     */
    Group activePopup;
    /**
     * All six panel fields stay null until initPanels runs, which is why dispose and
     * enableAllTouch null-check them.
     */
    RegisterPanel registerPanel;
    SidePanel sideMenu;
    CodeLoginPanel footerPanel;
    PasswordResetPage floatingPanel;
    LoginPanel loginPanel;
    StartPanel menuPanel;
    /**
     * Assigned only by buildPyScene, so it stays null under every other flavor.
     */
    AnimGroup trainAnim;
    /**
     * Seconds accumulated by act until 0.5 is reached; it is then set to -1 so the one-shot sync
     * call never repeats.
     */
    float elapsed = 0;
    int pendingIndex = -1;
    private DisposableImage dimOverlay;
    /**
     * Set on the first dispose call so that later calls, and a login response arriving after
     * disposal, do nothing.
     */
    boolean disposed;
    /**
     * Built in buildContent before bindLoginButton attaches its click listener, so that order must
     * be kept.
     */
    private AnimGroup loginButtonAnim;

    /**
     * The flavor tests run in a fixed order and the first match wins, so a flavor containing both
     * ".en" and ".ma" loads the en group. A match also requires the matching internal folder; note
     * that ".pinyin" maps to the folder py. This chain must stay in the same order as the one in
     * buildContent, so that each scene finds the asset group that was loaded for it.
     */
    public LoginScreen() {
        // Registered before any assets load; dispose removes this observer again.
        LoginObservable.getInstance().addObserver(this);
        if ((AppInfo.getPlatform().getFlavor().contains(".rz")) && Gdx.files.internal("login/rz").exists()) {
            assets.load(R.login.rz.class);
            loadLoginAssets();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".en")) && Gdx.files.internal("login/en").exists()) {
            assets.load(R.login.en.class);
            loadLoginAssets();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".pinyin")) && Gdx.files.internal("login/py").exists()) {
            assets.load(R.login.py.class);
            loadLoginAssets();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".ma")) && Gdx.files.internal("login/ma").exists()) {
            assets.load(R.login.ma.class);
            loadLoginAssets();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".lo")) && Gdx.files.internal("login/lo").exists()) {
            assets.load(R.login.lo.class);
            loadLoginAssets();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".bk")) && Gdx.files.internal("login/bk").exists()) {
            assets.load(R.login.bk.class);
            loadLoginAssets();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".gx")) && Gdx.files.internal("login/gx").exists()) {
            assets.load(R.login.gx.class);
            loadLoginAssets();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".ls")) && Gdx.files.internal("login/ls").exists()) {
            assets.load(R.login.ls.class);
            loadLoginAssets();
        } else {
            // With no usable flavor folder, the whole anim and img groups are loaded;
            // loadLoginAssets is skipped here because those groups already cover login/anim and
            // login/img.
            assets.load(R.login.anim.class);
            assets.load(R.login.img.class);
        }


    }

    /**
     * The flavored branches load only their own group, so single files from login/anim and
     * login/img are queued here. anniu1052.json is the animation buildContent uses for the login
     * button in every scene.
     */
    private void loadLoginAssets() {
        assets.preload("login/anim/anniu1052.json");
        assets.preload("login/img/ic_login_weixin.png");
        assets.preload("login/img/ic_register.png");
        assets.preload("login/img/ic_enter.png");
        assets.preload("login/img/ic_phone_huawei_sign.png");
        assets.preload("login/img/huawei_direct_login.png");
        assets.preload("login/img/huawei_direct_login_press.png");
        assets.preload("login/img/ic_huawei_font.png");
        assets.preload("login/img/ic_huawei_register.png");
        assets.preload("login/img/ic_login.png");
    }

    /**
     * When true and the app is not H5, buildContent opens the login panel and enableAllTouch also
     * shows a warning dialog; set it before those run.
     */
    private boolean fromOtherDevice;

    public void setFromOtherDevice(boolean fromOtherDevice) {
        this.fromOtherDevice = fromOtherDevice;
    }

    /**
     * 创建默认场景。所有角色和装饰元素
     */
    void buildDefaultScene() {
        DisposableImage sky = new DisposableImage("login/img/sky.png");
        DisposableImage ground = new DisposableImage("login/img/ground.png");
        DisposableImage rooter = new DisposableImage("login/img/rooter.png");
        TextureActor cloud = new TextureActor((Texture) AssetLoader.getInstance().load("login/img/cloud.png"));
        SpineActor dc = new SpineActor("login/anim/dc.json");

        sky.setPosition(0, getHeight(), Align.topLeft);
        rooter.setPosition(254, 137);
        dc.setPosition(1032, 402);
        SpineActor cao1 = new SpineActor("login/anim/cao1.json");
        SpineActor cao2 = new SpineActor("login/anim/cao2.json");
        SpineActor cao3 = new SpineActor("login/anim/cao3.json");
        SpineActor cao4 = new SpineActor("login/anim/cao4.json");
        SpineActor shu1 = new SpineActor("login/anim/shu1.json");
        cao1.setPosition(242, 400);
        cao2.setPosition(1188, 405);
        cao3.setPosition(360, 385);
        cao4.setPosition(65, 333);
        shu1.setPosition(745, 368);
        SpineActor maogou = new SpineActor("login/anim/maogou.json");
        SpineActor xiong1 = new SpineActor("login/anim/xiong1.json");
        SpineActor tuzi = new SpineActor("login/anim/tuzi_22052.json");
        SpineActor huli = new SpineActor("login/anim/huli_22052.json");

        maogou.setPosition(713, 401);
        xiong1.setPosition(503, 258);
        tuzi.setPosition(408, 115);
        huli.setPosition(960, 110);
        tuzi.playAnimation("idle1", true);
        SpineActor maitian = new SpineActor("login/anim/maitian052.json");
        // maitian is centred horizontally and placed 330 below the stage top.
        maitian.setPosition(getWidth() * 0.5f, getHeight() - 330);
        addActors(sky, cloud, cao1, cao2, dc, ground, cao3, cao4, shu1, rooter, maogou, xiong1, tuzi, huli, maitian);

        playIdleAnims(dc, cao1, cao2, cao3, cao4, shu1, maogou, xiong1, huli, maitian);
    }

    /**
     * The title is centred horizontally and 61 below the top. For example, a 600-wide title on a
     * 1280-wide stage sits at x = 340.
     */
    void buildLoScene() {
        addActor(new DisposableImage("login/lo/imgs/rgb888_background.png"));

        AnimGroup title = new AnimGroup("login/lo/anims/biaoti.json");
        title.setPosition((getWidth() - title.getWidth()) / 2, getHeight() - title.getHeight() - 61);
        addActor(title);
        title.playAnimation("idle1", true);

        AnimGroup cat = new AnimGroup("login/lo/anims/cat.json");
        cat.setPosition(312, -10);
        addActor(cat);
        cat.playAnimation("idle1", true);

        AnimGroup wxr = new AnimGroup("login/lo/anims/wxr.json");
        wxr.setPosition(812, -20);
        addActor(wxr);
        wxr.playAnimation("idle2", true);
        // Repeat count -1 means forever. Every 3 seconds wxr plays "idle1" once and its completion
        // callback returns it to looping "idle2". The timer does not wait for "idle1" to finish.
        wxr.addAction(Actions.repeat(-1, Actions.delay(3, Actions.run(new Runnable() {
            @Override
            public void run() {
                wxr.playAnimationThen("idle1", false, new Runnable() {
                    @Override
                    public void run() {
                        wxr.playAnimation("idle2", true);
                    }
                });
            }
        }))));
    }


    /**
     * 创建bk版本的登录场景。所有角色和装饰元素
     */
    void buildBkScene() {
        addActor(new DisposableImage("login/bk/imgs/bg_baike.png"));

        for (int i = 1; i < 6; i++) {
            AnimGroup icon = new AnimGroup("login/bk/anims/FMtubiao.json");
            icon.getMainActor().setSkin(i + "");
            icon.playAnimation("idle", true);
            // For the first icon with height h this gives (73, getHeight() - 197 - h).
            icon.setPosition(flagPositions[i - 1].x, getHeight() - flagPositions[i - 1].y - icon.getHeight());
            addActor(icon);
            // Each listener captures its own icon from the loop body, so a tap animates only the
            // flag that was touched.
            icon.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    icon.playAnimationThen("click", false, new Runnable() {
                        @Override
                        public void run() {
                            icon.playAnimation("idle", true);
                        }
                    });
                }
            });
        }

        DisposableImage titleImage = new DisposableImage("login/bk/imgs/ic_title_bk.png");
        titleImage.setPosition(425, getHeight() - 96 - titleImage.getHeight());
        addActor(titleImage);
    }

    /**
     * 创建pinyin版本的登录场景。所有角色和装饰元素
     */
    void buildPyScene() {
        addActor(new DisposableImage("login/py/imgs/rgb888_bg_py.png"));

        AnimGroup lipao = new AnimGroup("login/py/anims/lipao.json");
        lipao.setPosition(165, getHeight() - lipao.getHeight() - 280);
        addActor(lipao);
        // Flipping the skeleton mirrors only the drawn figure; the group's own position and size
        // are unchanged.
        lipao.getMainActor().getSkeleton().setFlipX(true);
        lipao.playAnimation("idle", true);
        lipao.addAction(Actions.repeat(-1, Actions.delay(3, Actions.run(new Runnable() {
            @Override
            public void run() {
                lipao.playAnimationThen("atk", false, new Runnable() {
                    @Override
                    public void run() {
                        lipao.playAnimation("idle", true);
                    }
                });
            }
        }))));

        AnimGroup zhimua2 = new AnimGroup("login/py/anims/zhimua.json");
        zhimua2.getMainActor().setSkin("a2");
        // The origin is set to the centre before the rotation, so the -15 degree tilt pivots
        // around the middle rather than the bottom-left corner; zhimua4 does the same with +15.
        zhimua2.setOrigin(Align.center);
        zhimua2.setPosition(261, getHeight() - 287 - zhimua2.getHeight());
        addActor(zhimua2);
        zhimua2.playAnimation("idle", true);
        zhimua2.setRotation(-15);

        AnimGroup zhimua4 = new AnimGroup("login/py/anims/zhimua.json");
        zhimua4.getMainActor().setSkin("a4");
        zhimua4.setOrigin(Align.center);
        zhimua4.setPosition(1081, getHeight() - 252 - zhimua4.getHeight());
        addActor(zhimua4);
        zhimua4.playAnimation("idle", true);
        zhimua4.setRotation(15);

        AnimGroup huochegou = new AnimGroup("login/py/anims/huochegou.json");
        huochegou.setPosition(330, getHeight() - 614);
        addActor(huochegou);
        huochegou.playAnimation("idle", true);
        trainAnim = huochegou;

        // gaizi is declared before kaiguan because the kaiguan callback below plays gaizi's "kai"
        // animation.
        AnimGroup gaizi = new AnimGroup("login/py/anims/gaizi.json");
        gaizi.setPosition(685, getHeight() - 417);
        addActor(gaizi);
        gaizi.playAnimation("idle", true);

        AnimGroup zhimua1 = new AnimGroup("login/py/anims/zhimua.json");
        zhimua1.getMainActor().setSkin("a1");
        zhimua1.setPosition(181, getHeight() - 489 - zhimua1.getHeight());
        addActor(zhimua1);
        zhimua1.playAnimation("idle", true);

        AnimGroup zhimua3 = new AnimGroup("login/py/anims/zhimua.json");
        zhimua3.getMainActor().setSkin("a3");
        zhimua3.setPosition(1049, getHeight() - 445 - zhimua3.getHeight());
        addActor(zhimua3);
        zhimua3.playAnimation("idle", true);

        AnimGroup kaiguan = new AnimGroup("login/py/anims/kaiguan.json");
        kaiguan.setPosition(1186, getHeight() - 662);
        addActor(kaiguan);
        kaiguan.playAnimation("idle", true);
        // Every 3 seconds kaiguan plays "kai" once, then gaizi plays "kai" once, and only after
        // gaizi ends do both return to looping "idle".
        kaiguan.addAction(Actions.repeat(-1, Actions.delay(3, Actions.run(new Runnable() {
            @Override
            public void run() {
                kaiguan.playAnimationThen("kai", false, new Runnable() {
                    @Override
                    public void run() {
                        gaizi.playAnimationThen("kai", false, new Runnable() {
                            @Override
                            public void run() {
                                kaiguan.playAnimation("idle", true);
                                gaizi.playAnimation("idle", true);

                            }
                        });
                    }
                });
            }
        }))));

        AnimGroup title = new AnimGroup("login/py/anims/biaoti.json");
        title.setPosition((getWidth() - title.getWidth()) / 2, getHeight() - title.getHeight() - 61);
        addActor(title);
        title.playAnimation("idle", true);
    }

    /**
     * 创建ma版本的登录场景。所有角色和装饰元素
     */
    void buildMaScene() {
        AnimGroup jiem = new AnimGroup("login/ma/anims/jiem.json");
        addActor(jiem);
        jiem.playAnimation("idle", true);

        AnimGroup maimaiz = new AnimGroup("login/ma/anims/maimaiz.json");
        addActor(maimaiz);
        maimaiz.setPosition(512, getHeight() - 404 - maimaiz.getHeight());
        maimaiz.playAnimation("idle", true);
        maimaiz.addAction(Actions.repeat(-1, Actions.delay(3, Actions.run(new Runnable() {
            @Override
            public void run() {
                maimaiz.playAnimationThen("happy", false, new Runnable() {
                    @Override
                    public void run() {
                        maimaiz.playAnimation("idle", true);
                    }
                });
            }
        }))));


        AnimGroup tuzi = new AnimGroup("login/ma/anims/tuzi.json");
        addActor(tuzi);
        tuzi.setPosition(728, getHeight() - 380 - tuzi.getHeight());
        tuzi.playAnimation("idle", true);
        tuzi.addAction(Actions.repeat(-1, Actions.delay(3, Actions.run(new Runnable() {
            @Override
            public void run() {
                tuzi.playAnimationThen("right1", false, new Runnable() {
                    @Override
                    public void run() {
                        tuzi.playAnimation("idle", true);
                    }
                });
            }
        }))));

        AnimGroup shuzi = new AnimGroup("login/ma/anims/shuzi.json");
        addActor(shuzi);
        shuzi.playAnimation("idle1", true);
    }

    /**
     * 创建rz版本的登录场景。所有角色和装饰元素
     */

    void buildRzScene() {
        DisposableImage rgbBg = new DisposableImage("login/rz/imgs/rgb888_background.png");
        rgbBg.setPosition(0, getHeight() - rgbBg.getHeight());
        addActor(rgbBg);
        // The cloud texture comes from AssetLoader and is cast to Texture, so the loaded asset
        // must be a texture.
        addActor(new TextureActor((Texture) AssetLoader.getInstance().load("login/rz/imgs/rgb4444_bg_cloud.png")));
        addActor(new DisposableImage("login/rz/imgs/rgb4444_bg_scene.png"));

        AnimGroup maimai = new AnimGroup("login/rz/anims/maimai.json");
        maimai.setPosition(483, getHeight() - maimai.getHeight() - 344);
        maimai.setFlipX(true);
        addActor(maimai);
        maimai.addAction(Actions.delay(ThreadLocalRandom.current().nextFloat() * 0.5f, Actions.run(new Runnable() {
            @Override
            public void run() {
                maimai.playAnimation("idle", true);
            }
        })));
        AnimGroup duoduo = new AnimGroup("login/rz/anims/duoduo.json");
        duoduo.setPosition(420, getHeight() - duoduo.getHeight() - 400);
        duoduo.setFlipX(true);
        addActor(duoduo);
        duoduo.addAction(Actions.delay(ThreadLocalRandom.current().nextFloat() * 0.5f, Actions.run(new Runnable() {
            @Override
            public void run() {
                duoduo.playAnimation("idle", true);
            }
        })));
        AnimGroup nanlaoshi = new AnimGroup("login/rz/anims/nanlaoshi.json");
        nanlaoshi.setPosition(723, getHeight() - nanlaoshi.getHeight() - 202);
        addActor(nanlaoshi);
        nanlaoshi.playAnimation("idle", true);
        nanlaoshi.addAction(Actions.delay(ThreadLocalRandom.current().nextFloat() * 0.5f, Actions.run(new Runnable() {
            @Override
            public void run() {
                nanlaoshi.playAnimation("idle", true);
            }
        })));
        AnimGroup nvlaoshi = new AnimGroup("login/rz/anims/nvlaoshi.json");
        nvlaoshi.setPosition(845, getHeight() - nvlaoshi.getHeight() - 215);
        addActor(nvlaoshi);
        nvlaoshi.playAnimation("idle", true);
        nvlaoshi.addAction(Actions.delay(ThreadLocalRandom.current().nextFloat() * 0.5f, Actions.run(new Runnable() {
            @Override
            public void run() {
                nvlaoshi.playAnimation("idle", true);
            }
        })));
        // The repeating action belongs to the screen rather than to one actor. Every 4 seconds all
        // four characters play "hello" once together, and each returns to "idle" when its own clip
        // ends.
        addAction(Actions.repeat(-1, Actions.delay(4, Actions.run(new Runnable() {
            @Override
            public void run() {
                maimai.playAnimationThen("hello", false, new Runnable() {
                    @Override
                    public void run() {
                        maimai.playAnimation("idle", true);
                    }
                });
                duoduo.playAnimationThen("hello", false, new Runnable() {
                    @Override
                    public void run() {
                        duoduo.playAnimation("idle", true);
                    }
                });
                nanlaoshi.playAnimationThen("hello", false, new Runnable() {
                    @Override
                    public void run() {
                        nanlaoshi.playAnimation("idle", true);
                    }
                });
                nvlaoshi.playAnimationThen("hello", false, new Runnable() {
                    @Override
                    public void run() {
                        nvlaoshi.playAnimation("idle", true);
                    }
                });
            }
        }))));

        AnimGroup myrz = new AnimGroup("login/rz/anims/myrz.json");
        myrz.setScale(0.52f);
        // The layout uses the scaled size. For example, with a 1000-wide animation the scaled
        // width is 520, so on a 1280-wide stage x = (1280 - 520) / 2 - 30 = 350.
        myrz.setPosition((getWidth() - myrz.getWidth() * myrz.getScaleX()) / 2 - 30, getHeight() - myrz.getHeight() * myrz.getScaleY() - 61);
        myrz.playAnimation("idle", true);
        addActor(myrz);

        AnimGroup qianj = new AnimGroup("login/rz/anims/qianj.json");
        qianj.setPosition(200, 0);
        addActor(qianj);
        qianj.playAnimation("idle2", true);

    }

    /**
     * 创建en版本的登录场景。所有角色和装饰元素
     */

    void buildEnScene() {
        DisposableImage skyBg = new DisposableImage("login/en/imgs/rgb888_bg_sky.png");
        skyBg.setPosition(0, getHeight() - skyBg.getHeight());
        addActor(skyBg);
        addActor(new TextureActor((Texture) AssetLoader.getInstance().load("login/en/imgs/bg_cloud.png")));
        addActor(new DisposableImage("login/en/imgs/bg.png"));

        AnimGroup maimai = new AnimGroup("login/en/anims/maimai.json");
        maimai.setPosition(474, getHeight() - 645);
        addActor(maimai);
        maimai.getMainActor().getSkeleton().setFlipX(true);
        maimai.playAnimation("idle", true);

        AnimGroup huli = new AnimGroup("login/en/anims/huli.json");
        huli.setPosition(240, getHeight() - 646);
        addActor(huli);
        // In libGDX alignment bits, 5 is centre plus bottom, so the origin is the bottom-centre
        // and the 0.52 scale shrinks huli toward its feet.
        huli.setOrigin(5);
        huli.setScale(0.52f);
        huli.playAnimation("idle", true);

        AnimGroup children = new AnimGroup("login/en/anims/children.json");
        children.setPosition(737, getHeight() - 650);
        addActor(children);
        children.playAnimation("idle", true);

        AnimGroup gAnim = new AnimGroup("login/en/anims/g.json");
        gAnim.setPosition(913, getHeight() - 653);
        addActor(gAnim);
        gAnim.playAnimation("idle", true);

        // Every 3 seconds children plays "hello". A separate 0.8-second delay, added to the screen
        // on each cycle, then makes maimai play "hello", so the two greetings are staggered.
        addAction(Actions.repeat(-1, Actions.delay(3, Actions.run(new Runnable() {
            @Override
            public void run() {
                children.playAnimationThen("hello", false, new Runnable() {
                    @Override
                    public void run() {
                        children.playAnimation("idle", true);
                    }
                });
                addAction(Actions.delay(0.8f, Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        maimai.playAnimationThen("hello", false, new Runnable() {
                            @Override
                            public void run() {
                                maimai.playAnimation("idle", true);
                            }
                        });
                    }
                })));
            }
        }))));

        AnimGroup title = new AnimGroup("login/en/anims/biaoti.json");
        title.setPosition((getWidth() - title.getWidth() * title.getScaleX()) / 2 - 30, getHeight() - title.getHeight() * title.getScaleY() - 61);
        // The title plays "idle1" once as an intro and then loops "idle2".
        title.playAnimationThen("idle1", false, new Runnable() {
            @Override
            public void run() {
                title.playAnimation("idle2", true);
            }
        });
        addActor(title);

    }

    /**
     * Adds only a background image, with no animated actors.
     */
    void buildGxScene() {
        addActor(new DisposableImage("login/gx/imgs/gxBg.png"));
    }

    /**
     * 创建ls版本的登录场景
     */
    void buildLsScene() {
        addActor(new DisposableImage("login/ls/imgs/lsBg.png"));
    }

    /**
     * The examine flag is copied from the server-side value before any layout choice, because it
     * decides between the visitor layout and the normal one. Scene selection repeats the
     * constructor's flavor order exactly.
     */
    @Override
    public void buildContent() {
        ExamineState.getInstance().setExamine(ExamineState.getInstance().isServerExamine());

        if ((AppInfo.getPlatform().getFlavor().contains(".rz")) && Gdx.files.internal("login/rz").exists()) {
            buildRzScene();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".en")) && Gdx.files.internal("login/en").exists()) {
            buildEnScene();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".pinyin")) && Gdx.files.internal("login/py").exists()) {
            buildPyScene();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".ma")) && Gdx.files.internal("login/ma").exists()) {
            buildMaScene();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".lo")) && Gdx.files.internal("login/lo").exists()) {
            buildLoScene();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".bk")) && Gdx.files.internal("login/bk").exists()) {
            buildBkScene();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".gx")) && Gdx.files.internal("login/gx").exists()) {
            buildGxScene();
        } else if ((AppInfo.getPlatform().getFlavor().contains(".ls")) && Gdx.files.internal("login/ls").exists()) {
            buildLsScene();
        } else {
            buildDefaultScene();
        }
        // Built from the anniu1052.json file that loadLoginAssets or the anim group made
        // available.
        loginButtonAnim = new AnimGroup("login/anim/anniu1052.json");
        loginButtonAnim.playAnimation("idle", true);
        // In examine mode the login button and the visitor button share a baseline 50 above the
        // bottom, centred at one third and two thirds of the width. On a 1280-wide stage those
        // centres are about 426.7 and 853.3.
        if (ExamineState.getInstance().isExamine()) {
            loginButtonAnim.setPosition((getWidth()) * 0.33333334f, 50, Align.bottom);
            AtlasButton visitorButton = new AtlasButton("login/img/button_login_visitor.png");
            visitorButton.setPosition(getWidth() * 0.6666667f, loginButtonAnim.getY(), Align.bottom);
            visitorButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // visitorLogin sets a token synchronously only on iOS in examine mode, so
                    // enterGame then sees a non-empty token and goes to game loading. On other
                    // platforms no token is set and enterGame builds the panels instead.
                    ExamineState.getInstance().setLocalOnly(true);
                    visitorLogin();
                    enterGame();
                }
            });
            visitorButton.setSize(255, 85);
            addActor(visitorButton);
        } else if (((AppInfo.getPlatform().getFlavor().contains(".rz")) && Gdx.files.internal("login/rz").exists())
                || ((AppInfo.getPlatform().getFlavor().contains(".ma")) && Gdx.files.internal("login/ma").exists())
                || ((AppInfo.getPlatform().getFlavor().contains(".lo")) && Gdx.files.internal("login/lo").exists())
                || ((AppInfo.getPlatform().getFlavor().contains(".pinyin")) && Gdx.files.internal("login/py").exists())
                || ((AppInfo.getPlatform().getFlavor().contains(".en")) && Gdx.files.internal("login/en").exists())) {
            // For these five flavors the button is centred horizontally, with its top edge 656
            // below the stage top.
            loginButtonAnim.setPosition((getWidth() - loginButtonAnim.getWidth()) / 2, getHeight() - loginButtonAnim.getHeight() - 656);
        } else {
            // For the bk, gx and ls flavors and the default scene, the button's bottom-centre sits
            // 100 above the stage bottom.
            loginButtonAnim.setPosition(getWidth() * 0.5f, 100, Align.bottom);
        }
        addActor(loginButtonAnim);
        // The listener reads menuPanel only at click time, and enterGame creates it when there is
        // no token, so binding first is fine.
        bindLoginButton();
        enterGame();
        if (fromOtherDevice && !AppInfo.getPlatform().isH5(Gdx.app)) {
            // loginPanel exists only once initPanels has run inside enterGame.
            showPopup(loginPanel);
        }
        // Any exception from SDK initialisation is caught and dropped, so the rest of the screen
        // setup is not affected.
        try {
            AppInfo.getPlatform().initSdk(Gdx.app);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless the app runs on iOS in examine mode. It seeds UserInfo with a fixed
     * token and uid, turns on offline mode, and then starts a login request. A success replaces
     * UserInfo with the server's token and uid; a failure is ignored.
     */
    private void visitorLogin() {
        if (Gdx.app.getType() == Application.ApplicationType.iOS && ExamineState.getInstance().isExamine()) {
            UserInfo.init(new UserInfo());
            UserInfo.get().setToken("<VISITOR_TOKEN>");
            UserInfo.get().setUid("100000018");
            ExamineState.getInstance().setOfflineMode(true);
            UserApi.login("10000000000", "<VISITOR_PASSWORD>", new NetClient.ResultCallback<UserResult.LoginResult>() {
                @Override
                public void success(UserResult.LoginResult result) {
                    onLoginSuccess((UserResult.LoginResult) result);
                }

                // Creates a fresh UserInfo rather than editing the seeded one, then saves it
                // through the platform together with the channel fields from the response.
                public void onLoginSuccess(UserResult.LoginResult result) {
                    UserInfo.init(new UserInfo());
                    UserInfo.get().setToken(result.getInfo().getToken());
                    UserInfo.get().setUid(result.getInfo().getUid());
                    AppInfo.getPlatform().saveUserInfo(UserInfo.get());
                    AppInfo.getPlatform().setChannelInfo(result.getCh(), result.getCls());
                }

                @Override
                public void fail(NetResult result) {

                }
            });
        }
    }

    /**
     * A null UserInfo, a null token and an empty token all count as not logged in. With a token,
     * the user's game stage is prepared as overlayStage, shown inside resourceLoader, and loaded
     * from the current screen; the loading screen is disposed afterwards. Without a token, the
     * login panels are built, and if the loading screen is current, this screen is loaded in its
     * place.
     */
    private void enterGame() {
        if (UserInfo.get() != null && (UserInfo.get().getToken() != null) && (UserInfo.get().getToken().length() > 0)) {
            GameApp.getInstance().overlayStage = UserHelper.prepareUser(AppInfo.getPlatform().getFlavor());
            GameApp.getInstance().resourceLoader.show(GameApp.getInstance().overlayStage);
            StageSwitcher.load(GameApp.getInstance().getScreen(), GameApp.getInstance().resourceLoader, new Runnable() {
                @Override
                public void run() {
                    if (GameApp.getInstance().loadingScreen != null) {
                        GameApp.getInstance().loadingScreen.dispose();
                        GameApp.getInstance().loadingScreen = null;
                    }
                }
            });
        } else {

            // Only when the loading screen is current does this stage need to be switched in;
            // otherwise only the panels are created.
            if (GameApp.getInstance().getScreen() == GameApp.getInstance().loadingScreen) {
                initPanels();
                StageSwitcher.load(GameApp.getInstance().getScreen(), this, new Runnable() {
                    @Override
                    public void run() {
                        if (GameApp.getInstance().loadingScreen != null) {
                            GameApp.getInstance().loadingScreen.dispose();
                            GameApp.getInstance().loadingScreen = null;
                        }
                    }
                });
            } else {
                initPanels();
            }
        }
    }

    /**
     * Creates all six panels with this screen as owner; each call makes new instances. When
     * getUiScale() is below 0.8, each panel is scaled about its centre by that factor, so at 0.7
     * each is drawn at 70 percent. At 0.8 or above they keep scale 1.
     */
    private void initPanels() {
        menuPanel = new StartPanel(this) ;
        registerPanel = new RegisterPanel(this);
        loginPanel = new LoginPanel(this);
        sideMenu = new SidePanel(this,"");
        footerPanel = new CodeLoginPanel(this);
        floatingPanel = new PasswordResetPage(this);
        if (getUiScale() < 0.8f) {
            menuPanel.setOrigin(Align.center);
            menuPanel.setScale(getUiScale());
            registerPanel.setOrigin(Align.center);
            registerPanel.setScale(getUiScale());
            loginPanel.setOrigin(Align.center);
            loginPanel.setScale(getUiScale());
            sideMenu.setOrigin(Align.center);
            sideMenu.setScale(getUiScale());
            footerPanel.setOrigin(Align.center);
            footerPanel.setScale(getUiScale());
            floatingPanel.setOrigin(Align.center);
            floatingPanel.setScale(getUiScale());
        }
    }

    /**
     * After the base behaviour runs, the GameApp's requested-resource list is cleared. On non-H5
     * platforms the login panel opens when the user came from another device, together with a
     * warning that the account was signed in elsewhere. Otherwise it opens only when a phone
     * number is stored. The login music then starts looping, and any leftover overlay stage is
     * disposed.
     */
    @Override
    public void enableAllTouch() {
        super.enableAllTouch();
        if (Gdx.app != null) {
            ApplicationListener applicationListener = Gdx.app.getApplicationListener();
            if (applicationListener != null && applicationListener instanceof GameApp) {
                ((GameApp) applicationListener).getRequestedResources().clear();
            }
        }
        if (AppInfo.getPlatform().isH5(Gdx.app)) {

        } else {
            if (fromOtherDevice) {
                new ConfirmDialog().setMessage("您的账号在其他设备登录，如非您本人所为，\n\n可能密码已经泄露，请及时修改密码")
                        .build().show(this, null, null);
                if (loginPanel != null) {
                    showPopup(loginPanel);
                }
            } else {
                // A missing "phone" entry and an empty one are treated alike, and the panel is not
                // opened for either.
                if (Prefs.getUserPrefs().getString("phone", null) != null && Prefs.getUserPrefs().getString("phone", null).length() != 0) {
                    if (loginPanel != null) {
                        showPopup(loginPanel);
                    }
                }
            }
        }
        playMusic("music/bgm/bgm_login.mp3", true, 1, 1);

        // Clearing overlayStage here means a later handleLoginResponse takes its branch that
        // prepares a fresh user stage.
        if (GameApp.getInstance().overlayStage != null) {
            GameApp.getInstance().overlayStage.dispose();
            GameApp.getInstance().overlayStage = null;
        }
        // Resets the local-only flag that the visitor button sets to true.
        ExamineState.getInstance().setLocalOnly(false);
    }

    /**
     * Requires loginButtonAnim to exist. On H5 a click opens the web login page; everywhere else
     * it shows menuPanel, which initPanels must already have created.
     */
    private void bindLoginButton() {
        ClickListener listener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (AppInfo.getPlatform().isH5(Gdx.app)) {
                    openH5Login();
                } else {
                    showPopup(menuPanel);
                }
            }
        };

        loginButtonAnim.addListener(listener);
    }

    /**
     * The overlay is created lazily as a 1x1 clear image, resized to the stage on each call, and
     * faded to alpha 0.6 over 0.5 seconds. The popup starts with its bottom edge at the stage top,
     * just out of view, and slides to the centre over 0.5 seconds. On a 1280x720 stage it moves
     * from bottom-centre (640, 720) to centre (640, 360).
     */
    public void showPopup(Group popup) {
        if (dimOverlay == null) {
            dimOverlay = new DisposableImage(1, 1);
            dimOverlay.setColor(Color.CLEAR);
        }
        dimOverlay.setSize(getWidth(), getHeight());
        dimOverlay.addAction(Actions.alpha(0.6f, 0.5f));
        popup.setPosition(getWidth() * 0.5f, getHeight(), Align.bottom);
        popup.addAction(Actions.moveToAligned(getWidth() * 0.5f, getHeight() * 0.5f, Align.center, 0.5f, Interpolation.circleOut));
        // The overlay is added before the popup so the popup draws above it; a libGDX addActor on
        // an actor already present moves it to the top of the order.
        addActors(dimOverlay, popup);
        activePopup = popup;
    }

    /**
     * Hides the on-screen keyboard, then slides the old popup up and removes it over 0.5 seconds.
     * The new popup waits 0.48 seconds, so it starts entering just before the old one finishes
     * leaving. The dim overlay is left in place.
     */
    public void switchPopup(Group oldPopup, Group newPopup) {
        Gdx.app.getInput().setOnscreenKeyboardVisible(false);
        oldPopup.addAction(Actions.sequence(
                Actions.moveToAligned(getWidth() * 0.5f, getHeight(), Align.bottom, 0.5f, Interpolation.circleIn),
                Actions.removeActor()));
        newPopup.setPosition(getWidth() * 0.5f, getHeight(), Align.bottom);
        newPopup.addAction(Actions.delay(0.48f, Actions.moveToAligned(getWidth() * 0.5f, getHeight() * 0.5f, Align.center, 0.5f, Interpolation.circleOut)));
        addActor(newPopup);
        activePopup = newPopup;
    }

    /**
     * Relies on a prior showPopup having created dimOverlay. The overlay fades out and is removed
     * while the popup slides up and is removed, both over 0.5 seconds.
     */
    public void hidePopup(Group popup) {
        Gdx.app.getInput().setOnscreenKeyboardVisible(false);
        dimOverlay.addAction(Actions.sequence(Actions.alpha(0, 0.5f), Actions.removeActor()));
        popup.addAction(Actions.sequence(
                Actions.moveToAligned(getWidth() * 0.5f, getHeight(), Align.bottom, 0.5f, Interpolation.circleIn),
                Actions.removeActor()));
    }

    /**
     * Starts the looping "idle" animation on each actor given.
     */
    private void playIdleAnims(SpineActor... actors) {
        for (SpineActor actor : actors) {
            actor.playAnimation("idle", true);
        }
    }

    /**
     * Once elapsed is -1, the first test fails and the sum is no longer updated. With 0.016-second
     * frames, 31 frames give 0.496 and the 32nd gives 0.512, which fires the platform sync once;
     * any exception from that call is dropped.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        // runs once, half a second after the screen starts acting
        if (0 <= elapsed && 0.5f <= (elapsed += delta)) {
            elapsed = -1;
            try {
                AppInfo.getPlatform().startSync(Gdx.app);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The disposed flag makes repeat calls harmless; dispose can be reached from a StageSwitcher
     * callback as well as elsewhere. The observer is removed first so no login response reaches a
     * disposed screen. Every flavor group is unloaded whichever one was loaded, along with the
     * default images listed one by one. GameApp.gameScreen is then cleared, and unused textures
     * are released last.
     */
    @Override
    public void dispose() {
        if (!disposed) {
            disposed = true;
            LoginObservable.getInstance().deleteObserver(this);
            super.dispose();
            if (menuPanel != null)
                menuPanel.dispose();
            if (registerPanel != null)
                registerPanel.dispose();
            if (loginPanel != null)
                loginPanel.dispose();
            if (sideMenu != null)
                sideMenu.dispose();
            if (footerPanel != null)
                footerPanel.dispose();
            if (floatingPanel != null)
                floatingPanel.dispose();
            if (dimOverlay != null)
                dimOverlay.dispose();
            assets.unload(R.login.anim.class);
            assets.unload(R.login.rz.class);
            assets.unload(R.login.ma.class);
            assets.unload(R.login.lo.class);
            assets.unload(R.login.py.class);
            assets.unload(R.login.en.class);
            assets.unload(R.login.bk.class);
            assets.unload(R.login.gx.class);
            assets.unload(R.login.ls.class);
            assets.unload("login/img/cloud.png");
            assets.unload("login/img/ground.png");
            assets.unload("login/img/huawei_direct_login.png");
            assets.unload("login/img/huawei_direct_login_press.png");
            assets.unload("login/img/ic_enter.png");
            assets.unload("login/img/ic_huawei_font.png");
            assets.unload("login/img/ic_huawei_register.png");
            assets.unload("login/img/ic_login.png");
            assets.unload("login/img/ic_login_weixin.png");
            assets.unload("login/img/ic_phone_huawei_sign.png");
            assets.unload("login/img/ic_register.png");
            assets.unload("login/img/rooter.png");
            assets.unload("login/img/sky.png");
            GameApp.getInstance().gameScreen = null;
            unloadUnusedTextures();
        }
    }

    /**
     * A popup still attached to a stage is hidden; otherwise the press goes to the base handling.
     */
    @Override
    public void handleBackPress() {
        if ((activePopup != null) && (activePopup.getStage() != null)) {
            hidePopup(activePopup);
        } else {
            super.handleBackPress();
        }
    }

    /**
     * The JSON is parsed with fastjson, and only result 1 is acted on; other values do nothing and
     * parse errors are only printed. Success work is posted to the render thread. There UserInfo
     * is set, and the session and channel info are saved on AppState.executor. Unless this screen
     * is disposed, the game stage is then loaded and this screen disposes itself when the switch
     * completes.
     */
    public void handleLoginResponse(String json) {
        try {
            final UserResult.LoginResult result = JSONObject.parseObject(json, UserResult.LoginResult.class);
            if (result.getResult() == 1) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo.init(result.getInfo());
                        AppState.executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                Session.getInstance().saveLogin(result);
                                AppInfo.getPlatform().setChannelInfo(result.getCh(),result.getCls());
                            }
                        });
                        if (!disposed) {
                            // With no overlay stage, the user's stage is prepared and shown inside
                            // resourceLoader, which is loaded. An existing overlay stage is loaded
                            // directly. Both branches reset StageSwitcher.lastLoadTime to 0 first.
                            if (GameApp.getInstance().overlayStage == null) {
                                GameApp.getInstance().overlayStage = UserHelper.prepareUser(AppInfo.getPlatform().getFlavor());
                                GameApp.getInstance().resourceLoader.show(GameApp.getInstance().overlayStage);
                                StageSwitcher.lastLoadTime = 0;
                                StageSwitcher.load(LoginScreen.this, GameApp.getInstance().resourceLoader, new Runnable() {
                                    @Override
                                    public void run() {
                                        dispose();
                                    }
                                });
                            } else {
                                StageSwitcher.lastLoadTime = 0;
                                StageSwitcher.load(LoginScreen.this, GameApp.getInstance().overlayStage, new Runnable() {
                                    @Override
                                    public void run() {
                                        dispose();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only String notifications from LoginObservable are handled; any other source or argument
     * type is ignored.
     */
    @Override
    public void update(Observable observable, Object arg) {
        if ((observable instanceof LoginObservable) && (arg != null) && (arg instanceof String)) {
            handleLoginResponse((String) arg);
        }
    }

    /**
     * initBaseUrl runs first, then the H5 login page path is appended to NetClient.baseUrl and
     * opened through the platform.
     */
    public void openH5Login() {
        NetClient.initBaseUrl();
        AppInfo.getPlatform().openWebUrl(Gdx.app, NetClient.baseUrl + "myt_market/h5LoginView/html/index.html");
    }
}
