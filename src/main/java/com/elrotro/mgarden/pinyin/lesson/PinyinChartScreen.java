/*
 * Shows the pinyin course as 18 horizontally paged lesson groups built from the static table of
 * tap targets, with a row of page dots, a page-selection book widget, a flying plane and star
 * particles on touch. buildContent creates everything in a fixed order, and the page container's
 * adapter fills lessonGroups, which later calls rely on. Class progress is fetched on a background
 * executor, then applied to every lesson group on the render thread. After that, the "remind"
 * guide actor is moved to the highest unlocked button. Page changes, book selections and the
 * remind position are kept in step through onPageChanged, onSelect and moveRemindTo.
 */
package com.elrotro.mgarden.pinyin.lesson;

import cn.mirato.algorithm.SqljetDatabaseOpenHelper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.ad.popup.TextureActor;
import com.elrotro.mgarden.course.BaseLessonScreen;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.particle.Particle;
import com.elrotro.mgarden.utils.particle.ParticlePool;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.PageContainer;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.util.Iterator;
import java.util.Observable;

import net.mwplay.nativefont.NativeFont;

public class PinyinChartScreen extends BaseLessonScreen implements BookWidget.Callback, PageContainer.PagedListener {

    private NativeFont font;
    /**
     * Filled only by the page adapter, one group per page as views are created, so the list index
     * equals the page index when pages are built in order.
     */
    private Array<PinyinLessonGroup> lessonGroups = new Array<PinyinLessonGroup>(18);
    /**
     * One array of tap targets per page, shared by every instance because it is static and built
     * once in the static block; the page count of the pager comes from its size.
     */
    private static Array<NavTarget[]> navTargets = new Array<NavTarget[]>(18);
    private BookWidget bookWidget;
    private DisposableImage selectedIndicator;
    /**
     * Set by the first moveRemindTo call that sees a PageContainer, so the automatic page jump
     * happens at most once per screen.
     */
    private boolean hasJumpedToPage;
    private Array<Actor> pageIndicators = new Array<Actor>(18);
    private AnimGroup plane;
    /**
     * 1 moves the plane left by one unit per frame and -1 moves it right; updatePlanPosition flips
     * it at either off-screen edge.
     */
    private int moveDirection = 1;
    /**
     * Reused for every touch so that no vector is allocated per input event.
     */
    private Vector2 touchPoint = new Vector2();
    /**
     * Created lazily on the first touch by spawnParticle.
     */
    private ParticlePool particlePool;

    static {
        // Page 1: three syllable targets and an exercises target at the far right; the positions
        // are in the page's local coordinates.
        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(288, 284), NavTarget.Destination.course, "a", 1),
                new NavTarget(new Vector2(491, 284), NavTarget.Destination.course, "o", 2),
                new NavTarget(new Vector2(695, 284), NavTarget.Destination.course, "e", 3),
                new NavTarget(new Vector2(931, 279), NavTarget.Destination.exercises, 4)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(288, 284), NavTarget.Destination.course, "i", 5),
                new NavTarget(new Vector2(491, 284), NavTarget.Destination.course, "u", 6),
                new NavTarget(new Vector2(695, 284), NavTarget.Destination.course, "v", 7),
                new NavTarget(new Vector2(931, 279), NavTarget.Destination.exercises, 8)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(200, 278), NavTarget.Destination.course, "b", 9),
                new NavTarget(new Vector2(409, 278), NavTarget.Destination.course, "p", 10),
                new NavTarget(new Vector2(614, 278), NavTarget.Destination.course, "m", 11),
                new NavTarget(new Vector2(818, 278), NavTarget.Destination.course, "f", 12),
                new NavTarget(new Vector2(1029, 284), NavTarget.Destination.exercises, 13)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(200, 278), NavTarget.Destination.course, "d", 14),
                new NavTarget(new Vector2(409, 278), NavTarget.Destination.course, "t", 15),
                new NavTarget(new Vector2(614, 278), NavTarget.Destination.course, "n", 16),
                new NavTarget(new Vector2(818, 278), NavTarget.Destination.course, "l", 17),
                new NavTarget(new Vector2(1029, 284), NavTarget.Destination.exercises, 18)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(200, 278), NavTarget.Destination.course, "g", 19),
                new NavTarget(new Vector2(409, 278), NavTarget.Destination.course, "k", 20),
                new NavTarget(new Vector2(614, 278), NavTarget.Destination.course, "h", 21),
                new NavTarget(new Vector2(818, 278), NavTarget.Destination.course, "j", 22),
                new NavTarget(new Vector2(1029, 284), NavTarget.Destination.exercises, 23)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(200, 278), NavTarget.Destination.course, "q", 24),
                new NavTarget(new Vector2(409, 278), NavTarget.Destination.course, "x", 25),
                new NavTarget(new Vector2(614, 278), NavTarget.Destination.course, "zh", 26),
                new NavTarget(new Vector2(818, 278), NavTarget.Destination.course, "ch", 27),
                new NavTarget(new Vector2(1029, 284), NavTarget.Destination.exercises, 28)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(200, 278), NavTarget.Destination.course, "sh", 29),
                new NavTarget(new Vector2(409, 278), NavTarget.Destination.course, "r", 30),
                new NavTarget(new Vector2(614, 278), NavTarget.Destination.course, "z", 31),
                new NavTarget(new Vector2(818, 278), NavTarget.Destination.course, "c", 32),
                new NavTarget(new Vector2(1029, 284), NavTarget.Destination.exercises, 33)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(288, 284), NavTarget.Destination.course, "s", 34),
                new NavTarget(new Vector2(491, 284), NavTarget.Destination.course, "y", 35),
                new NavTarget(new Vector2(695, 284), NavTarget.Destination.course, "w", 36),
                new NavTarget(new Vector2(931, 279), NavTarget.Destination.exercises, 37)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(288, 284), NavTarget.Destination.course, "ai", 38),
                new NavTarget(new Vector2(491, 284), NavTarget.Destination.course, "ei", 39),
                new NavTarget(new Vector2(695, 284), NavTarget.Destination.course, "ui", 40),
                new NavTarget(new Vector2(931, 279), NavTarget.Destination.exercises, 41)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(288, 284), NavTarget.Destination.course, "ao", 42),
                new NavTarget(new Vector2(491, 284), NavTarget.Destination.course, "ou", 43),
                new NavTarget(new Vector2(695, 284), NavTarget.Destination.course, "iu", 44),
                new NavTarget(new Vector2(931, 279), NavTarget.Destination.exercises, 45)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(288, 284), NavTarget.Destination.course, "ie", 46),
                new NavTarget(new Vector2(491, 284), NavTarget.Destination.course, "ue", 47),
                new NavTarget(new Vector2(695, 284), NavTarget.Destination.course, "er", 48),
                new NavTarget(new Vector2(931, 279), NavTarget.Destination.exercises, 49)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(288, 284), NavTarget.Destination.course, "an", 50),
                new NavTarget(new Vector2(491, 284), NavTarget.Destination.course, "en", 51),
                new NavTarget(new Vector2(695, 284), NavTarget.Destination.course, "in", 52),
                new NavTarget(new Vector2(931, 279), NavTarget.Destination.exercises, 53)
        });

        // This page holds only two syllables, so it has three targets with wider spacing.
        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(334, 283), NavTarget.Destination.course, "un", 54),
                new NavTarget(new Vector2(613, 283), NavTarget.Destination.course, "vn", 55),
                new NavTarget(new Vector2(916, 278), NavTarget.Destination.exercises, 56)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(200, 278), NavTarget.Destination.course, "ang", 57),
                new NavTarget(new Vector2(409, 278), NavTarget.Destination.course, "eng", 58),
                new NavTarget(new Vector2(614, 278), NavTarget.Destination.course, "ing", 59),
                new NavTarget(new Vector2(818, 278), NavTarget.Destination.course, "ong", 60),
                new NavTarget(new Vector2(1029, 284), NavTarget.Destination.exercises, 61)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(200, 278), NavTarget.Destination.course, "zhi", 62),
                new NavTarget(new Vector2(409, 278), NavTarget.Destination.course, "chi", 63),
                new NavTarget(new Vector2(614, 278), NavTarget.Destination.course, "shi", 64),
                new NavTarget(new Vector2(818, 278), NavTarget.Destination.course, "ri", 65),
                new NavTarget(new Vector2(1029, 284), NavTarget.Destination.exercises, 67)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(200, 278), NavTarget.Destination.course, "zi", 68),
                new NavTarget(new Vector2(409, 278), NavTarget.Destination.course, "ci", 69),
                new NavTarget(new Vector2(614, 278), NavTarget.Destination.course, "si", 70),
                new NavTarget(new Vector2(818, 278), NavTarget.Destination.course, "yi", 71),
                new NavTarget(new Vector2(1029, 284), NavTarget.Destination.exercises, 72)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(200, 278), NavTarget.Destination.course, "wu", 73),
                new NavTarget(new Vector2(409, 278), NavTarget.Destination.course, "ye", 74),
                new NavTarget(new Vector2(614, 278), NavTarget.Destination.course, "yu", 75),
                new NavTarget(new Vector2(818, 278), NavTarget.Destination.course, "yue", 76),
                new NavTarget(new Vector2(1029, 284), NavTarget.Destination.exercises, 77)
        });

        navTargets.add(new NavTarget[]{
                new NavTarget(new Vector2(200, 278), NavTarget.Destination.course, "yuan", 78),
                new NavTarget(new Vector2(409, 278), NavTarget.Destination.course, "yin", 79),
                new NavTarget(new Vector2(614, 278), NavTarget.Destination.course, "yun", 80),
                new NavTarget(new Vector2(818, 278), NavTarget.Destination.course, "ying", 81),
                new NavTarget(new Vector2(1029, 284), NavTarget.Destination.exercises, 82)
        });

        // Number all targets consecutively across every page
        int flatIndex = 1;
        // The counter runs through pages in list order, so page 1 takes 1 to 4, page 2 takes 5 to
        // 8 and the first target of page 3 gets 9.
        for (NavTarget[] targets : navTargets) {
            for (NavTarget target : targets) {
                target.index = flatIndex++;
            }
        }
    }

    /**
     * Queues the pinyin and shared image and sound assets, plus two animation files, before any
     * content is built.
     */
    public PinyinChartScreen() {
        super(ClassManager.Subject.PINYIN);
        AssetLoader.getInstance().load(R.classes.pinyin.class);
        AssetLoader.getInstance().load(R.classes.common.imgs.class);
        AssetLoader.getInstance().load(R.classes.common.sound.class);
        AssetLoader.getInstance().preload("classes/common/anims/fufei_a.json");
        AssetLoader.getInstance().preload("classes/common/anims/fufei_b.json");
    }

    /**
     * Places the remind actor centred horizontally over the target, with its base 70% of the way
     * up the target's scaled height. The target's corner is mapped through its parent into the
     * grandparent's coordinates.
     */
    @Override
    protected void showRemind(String hint, Actor target) {
        super.showRemind(hint, target);
        final AnimGroup remind = getRoot().findActor("remind");
        if (remind != null) {
            // localToParentCoordinates on the parent maps the target's position from the lesson
            // group's space into the space the remind actor uses.
            Vector2 end = target.getParent().localToParentCoordinates(new Vector2(target.getX(), target.getY()));
            remind.setPosition(end.x + (target.getWidth() * target.getScaleX() - remind.getWidth()) / 2, end.y + target.getHeight() * target.getScaleY() * .7f);
            remind.setTouchable(Touchable.enabled);
            // A tap plays "idle3" once, then returns to the looping "idle" animation.
            remind.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    remind.playAnimationThen("idle3", false, new Runnable() {
                        @Override
                        public void run() {
                            remind.playAnimation("idle", true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the pager whose adapter turns each position into a PinyinLessonGroup. It then stores
     * the container and its content group in the inherited pager and contentGroup fields that
     * other methods read.
     */
    private void buildPageContainer() {
        PageContainer container = new PageContainer();
        addActor(container);
        container.setPagedListener(this);
        container.setAdapter(new PageContainer.PageAdapter() {
            @Override
            public Actor getView(int position, Group parent) {
                // Names are zero-padded to three digits from the 1-based page number: position 0
                // gives "l00py001" and position 9 gives "l00py010". findUnlockedButton and
                // buildContent look pages up by these names.
                PinyinLessonGroup l = new PinyinLessonGroup(font, "classes/pinyin/imgs/rgb565_bg1_" + (position + 1) + ".png", position + 1 < 10 ? "l00py00" + (position + 1) : "l00py0" + (position + 1), PinyinChartScreen.navTargets.get(position));
                lessonGroups.add(l);
                // The group is read back by position, so it is the one just created only if each
                // position is requested once, in ascending order.
                return lessonGroups.get(position);
            }

            @Override
            public int getCount() {
                // Always 18, the number of arrays added in the static block.
                return navTargets.size;
            }
        });
        pager = container;
        contentGroup = container.getContent();
    }

    /**
     * Adds the background layers first so that everything added later draws above them.
     */
    void buildScene() {
        // A tiny single-colour pixmap is enough because the nine-patch with 1-pixel borders
        // stretches the centre pixel to fill the whole screen.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGB888);
        pixmap.setColor(new Color(-1562118913));
        pixmap.fill();

        DisposableImage bg = new DisposableImage(new NinePatchDrawable(new NinePatch(new Texture(pixmap), 1, 1, 1, 1)));
        // The Texture has already taken the pixel data, so the pixmap can be freed here.
        pixmap.dispose();
        bg.setSize(getWidth(), getHeight());
        addActor(bg);

        addActor(new TextureActor(new Texture("classes/pinyin/imgs/bg_cloud.png")));

        // The plane starts at (400, 600) with moveDirection 1, so it first drifts left.
        plane = new AnimGroup("main/anims/others/plan.json");
        plane.setPosition(400, 600);
        addActor(plane);
        plane.setScale(1.5f);
        plane.playAnimation("idle", true);
    }

    /**
     * The order matters: the scene goes in first as background, the font must exist before the
     * pager creates lesson groups, and the grass is added after the pages so it draws on top of
     * them.
     */
    @Override
    public void buildContent() {
        super.buildContent();
        buildScene();
        font = new NativeFont();
        font.setColor(Color.WHITE);
        font.setSize(16);

        buildPageContainer();
        buildPageIndicators();

        DisposableImage grass = new DisposableImage("classes/pinyin/imgs/bg_grass.png");
        grass.setPosition((getWidth() - grass.getWidth()) / 2, 0);
        grass.setName("grass");
        addActor(grass);

        bookWidget = new BookWidget();
        bookWidget.setName("menu");
        bookWidget.setPosition(187, 6);
        bookWidget.scrollToPage(0);
        bookWidget.setListener(this);
        addActor(bookWidget);

        // The back button disposes this screen.
        addBackButton((TextureAtlas) AssetLoader.getInstance().load("classes/pinyin/imgs/pinyin.atlas"), new Runnable() {
            @Override
            public void run() {
                dispose();
            }
        });

        maybeShowToolbar();

        // Assumes the pager created page 1 ("l00py001") synchronously while buildPageContainer
        // ran, and that this page has a child named "0".
        Actor firstButton = ((Group) getRoot().findActor("l00py001")).findActor("0");
        showRemind("classes/common/anims/tu.json", firstButton);
    }

    /**
     * Lays out 18 unselected page dots in a row spaced 32 units apart, then overlays the larger
     * selected dot on the first one.
     */
    private void buildPageIndicators() {
        for (int i = 0; i < 18; i++) {
            DisposableImage indicator = new DisposableImage("classes/pinyin/imgs/ic_page_break_unselected.png");
            // Each dot's centre is at x = 312 + (width + 32) * i and y = 228; with a 20-wide dot,
            // dot 1 is centred at x 364.
            indicator.setPosition(312 - indicator.getWidth() / 2 + (indicator.getWidth() + 32) * i, 228 - indicator.getHeight() / 2);
            addActor(indicator);
            pageIndicators.add(indicator);
        }

        selectedIndicator = new DisposableImage("classes/pinyin/imgs/ic_page_break_selected.png");
        Actor firstIndicator = pageIndicators.get(0);
        // Centres the selected image on the first dot, whatever the size difference between the
        // two images.
        selectedIndicator.setPosition(firstIndicator.getX() - (selectedIndicator.getWidth() - firstIndicator.getWidth()) / 2, firstIndicator.getY() - (selectedIndicator.getHeight() - firstIndicator.getHeight()) / 2);
        addActor(selectedIndicator);
    }

    @Override
    public void act(float delta) {
        // The plane moves once per frame after the stage has acted.
        super.act(delta);
        updatePlanPosition();
    }

    /**
     * Moves the plane one unit per frame, not scaled by delta. The direction reverses once the
     * plane is two of its own widths past either screen edge, and the skeleton is flipped to face
     * the new direction.
     */
    private void updatePlanPosition() {
        if (plane != null && plane.getX() <= -plane.getWidth() * 2) {
            plane.getMainActor().getSkeleton().setFlipX(true);
            moveDirection = -1;
        } else if (plane != null && plane.getX() >= getWidth() + plane.getWidth() * 2) {
            plane.getMainActor().getSkeleton().setFlipX(false);
            moveDirection = 1;
        }
        plane.setX(plane.getX() - moveDirection);
    }

    /**
     * Queries class progress off the render thread and applies it on the render thread. Nothing
     * happens when no user is logged in.
     */
    @Override
    protected synchronized void reloadClassData() {

        ClassManager.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (UserInfo.get() != null) {
                    // classData is written from the executor thread and read in the posted
                    // runnable, which runs later on the render thread.
                    classData = AppInfo.getPlatform().queryClassData(UserInfo.get().getUid());

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            isResourceReady();
                            // The highest lesson index reached is passed to every group so each
                            // can set its buttons' lock states, and is then used to find the
                            // button the remind actor should point at.
                            int lessonCount = maxLessonIndex(classData, subject);
                            if (lessonGroups != null && lessonGroups.size != 0) {
                                for (PinyinLessonGroup lesson : lessonGroups) {
                                    lesson.setData(subject, classData, lessonCount);
                                }
                            }
                            moveRemindTo(findUnlockedButton(lessonCount));
                        }
                    });
                }
            }
        });
    }

    /**
     * Any notification from SqljetDatabaseOpenHelper ends here without reaching super.update,
     * whether or not its argument is the "update_class" string. Every other observable goes to the
     * base class.
     */
    @Override
    public void update(Observable observable, Object arg) {
        // Locks on the helper class itself, so this handling runs under the same lock as any other
        // code that holds that class lock.
        synchronized (SqljetDatabaseOpenHelper.class) {
            if (observable != null && observable instanceof SqljetDatabaseOpenHelper) {
                if (arg != null && arg instanceof String) {
                    String action = (String) arg;
                    if (action.equalsIgnoreCase("update_class")) {
                        // On iOS this only clears dataReady. Other platforms reload class data the
                        // same way reloadClassData does, but without calling isResourceReady.
                        if (Gdx.app.getType() == Application.ApplicationType.iOS) {
                            if (dataReady) {
                                dataReady = false;
                            }
                        } else {
                            ClassManager.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (UserInfo.get() != null) {
                                        classData = AppInfo.getPlatform().queryClassData(UserInfo.get().getUid());

                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                int lessonCount = maxLessonIndex(classData, subject);
                                                if (lessonGroups != null && lessonGroups.size != 0) {
                                                    for (PinyinLessonGroup lesson : lessonGroups) {
                                                        lesson.setData(subject, classData, lessonCount);
                                                    }
                                                }
                                                moveRemindTo(findUnlockedButton(lessonCount));
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
                return;
            }
        }
        super.update(observable, arg);
    }


    /**
     * Runs the base disposal first, then unloads the music group and drops the lesson group
     * references.
     */
    @Override
    public void dispose() {
        super.dispose();
        AssetLoader.getInstance().unload(R.music.py.class);
        lessonGroups.clear();
        // Font disposal errors are swallowed so that unloadUnusedTextures still runs.
        try {
            if (font != null) {
                font.dispose();
            }
        } catch (Exception ignored) {

        }
        unloadUnusedTextures();
    }


    /**
     * Emits one star particle at the given stage coordinates. The pool is made on first use from
     * the star atlas texture, and the particle is brought to the front so it draws above all
     * actors.
     */
    private void spawnParticle(float stageX, float stageY) {
        try {
            if (particlePool == null) {
                particlePool = new ParticlePool(16, 40, "main/imgs/star.plist", (Texture) AssetLoader.getInstance().load("main/imgs/star.png"));
            }
            Particle particle = (Particle) particlePool.obtain();
            particle.setEmitting(true);
            particle.setPosition(stageX, stageY);
            addActor(particle);
            particle.toFront();
        } catch (Exception e) {
            // Any failure is only printed, so touch handling continues.
            e.printStackTrace();
        }
    }

    /**
     * Forwards a page's download state to the book widget. The call does nothing if buildContent
     * has not yet created the widget.
     */
    public void updateBookState(String pageId, PinyinLessonGroup.DownloadState state) {
        if (bookWidget != null) {
            bookWidget.setPageState(pageId, state);
        }
    }

    // Hides the grass overlay during hit testing so touches reach the pages below it
    @Override
    public Actor hit(float x, float y, boolean touchable) {
        Actor grass = getRoot().findActor("grass");
        if (grass != null) {
            grass.setVisible(false);
        }
        // Visibility is restored straight after the hit test, so drawing is unaffected.
        Actor hit = super.hit(x, y, touchable);
        if (grass != null) {
            grass.setVisible(true);
        }
        return hit;
    }

    @Override
    protected void moveRemindTo(Actor target) {
        final Actor remind = getRoot().findActor("remind");
        if (remind != null && target != null) {
            // Clearing actions stops an earlier move from competing with this one.
            remind.clearActions();
            Vector2 end = target.getParent().localToParentCoordinates(new Vector2(target.getX(), target.getY()));
            float x = end.x + (target.getWidth() * target.getScaleX() - remind.getWidth()) / 2;
            float y = end.y + target.getHeight() * target.getScaleY() * .7f;
            // Only the first call jumps the pager, to the page containing the anchor: with a
            // screen width of 1280 and x = 1500, (int)(1500 / 1280) selects page index 1. The flag
            // is set even when a halo is showing, so in that case no jump ever happens.
            if (!hasJumpedToPage && pager != null && pager instanceof PageContainer) {
                hasJumpedToPage = true;
                if (!isHaloShowing()) {
                    ((PageContainer) pager).setPage((int) (x / getWidth()));
                }
            }
            // Moves over 0.5 seconds with a circular ease-out, then plays "idle2" once before
            // looping "idle".
            remind.addAction(Actions.sequence(Actions.moveTo(x, y, .5f, Interpolation.circleOut), Actions.run(new Runnable() {
                @Override
                public void run() {
                    ((AnimGroup) remind).playAnimationThen("idle2", false, new Runnable() {
                        @Override
                        public void run() {
                            ((AnimGroup) remind).playAnimation("idle", true);
                        }
                    });
                }
            })));
        }
    }


    /**
     * Returns the highest unlocked button, or null when lessonCount is 0 or less or when nothing
     * matches. Pages are scanned from lessonCount + 1 down to 1.
     */
    private Actor findUnlockedButton(int lessonCount) {
        if (lessonCount > 0) {
            // For lessonCount 3 the scan visits "l00py004", "l00py003" and so on down to
            // "l00py001". Names beyond the last page find no actor and are skipped.
            for (int index = lessonCount + 1; index > 0; index--) {
                Actor target;
                // Builds the same zero-padded name the page adapter uses, so index 12 gives
                // "l00py012".
                Actor actor = getRoot().findActor("l00py" + (index >= 10 ? "0" : "00") + index);
                if (actor != null && actor instanceof PinyinLessonGroup) {
                    target = ((PinyinLessonGroup) actor).findActor("exercisesButton");
                    if (target != null && target instanceof PinyinLessonGroup.ExerciseButton) {
                        String state = ((PinyinLessonGroup.ExerciseButton) target).getState().name();
                        // Any state whose enum name contains "UNLOCK" counts, and the exercises
                        // button takes precedence over the syllable buttons on the same page.
                        if (state.contains("UNLOCK")) {
                            return target;
                        }
                    }

                    // Syllable buttons are named by their index, and they are tried from "10" down
                    // to "0" so the highest-numbered unlocked one wins.
                    for (int index2 = 10; index2 >= 0; index2--) {
                        target = ((PinyinLessonGroup) actor).findActor(index2 + "");
                        if (target != null && target instanceof PinyinLessonGroup.SyllableButton) {
                            String state = ((PinyinLessonGroup.SyllableButton) target).getState().name();
                            if (state.contains("UNLOCK")) {
                                return target;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Spawns a star at the current pointer position converted to stage coordinates. Any error is
     * swallowed so the event still reaches the base handler.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        try {
            // Reads the pointer from Gdx.input rather than the method parameters.
            touchPoint.set(Gdx.input.getX(), Gdx.input.getY());
            touchPoint = screenToStageCoordinates(touchPoint);
            spawnParticle(touchPoint.x, touchPoint.y);
        } catch (Exception ignored) {

        }
        return super.touchDown(screenX, screenY, pointer, button);
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        try {
            touchPoint.set(Gdx.input.getX(), Gdx.input.getY());
            touchPoint = screenToStageCoordinates(touchPoint);
            spawnParticle(touchPoint.x, touchPoint.y);
        } catch (Exception ignored) {

        }
        return super.touchDragged(screenX, screenY, pointer);
    }

    /**
     * Keeps the dots, the lesson groups, the book widget and the remind animation in step with the
     * newly shown page.
     */
    @Override
    public void onPageChanged(int pageIndex) {
        if (selectedIndicator != null && pager != null) {
            // The selected dot is recentred over the dot at pageIndex, using the same centring as
            // buildPageIndicators.
            Actor indicator = pageIndicators.get(pageIndex);
            if (indicator != null) {
                selectedIndicator.setPosition(indicator.getX() - (selectedIndicator.getWidth() - indicator.getWidth()) / 2, indicator.getY() - (selectedIndicator.getHeight() - indicator.getHeight()) / 2);
            }
        }
        // Every other page is reset so its entrance animation can play again when it is shown. The
        // current page's group must already exist in lessonGroups.
        for (int index = 0; index < lessonGroups.size; index++) {
            if (index != pageIndex) {
                lessonGroups.get(index).resetEntrance();
            }
        }
        lessonGroups.get(pageIndex).playEntranceAnimation();

        if (bookWidget != null) {
            bookWidget.scrollToPage(pageIndex);
        }

        final Actor remind = getRoot().findActor("remind");
        if (remind != null) {
            // The remind actor shares the pager content's coordinate space, so page p covers x
            // from p * width to (p + 1) * width. The remind plays "idle2" only if it sits on the
            // page just shown.
            if (remind.getX() <= getWidth() * (pageIndex + 1) && remind.getX() >= getWidth() * pageIndex) {
                ((AnimGroup) remind).playAnimationThen("idle2", false, new Runnable() {
                    @Override
                    public void run() {
                        ((AnimGroup) remind).playAnimation("idle", true);
                    }
                });
            }
        }
    }

    /**
     * Turns a book selection into a page change: the last three characters are the 1-based page
     * number, so "l00py012" gives 12 and shows page index 11.
     */
    @Override
    public void onSelect(String pageId) {
        try {
            if (pager != null && pager instanceof PageContainer) {
                // A page id whose last three characters are not digits throws
                // NumberFormatException, which is caught, so the page stays unchanged.
                int pageIndex = Integer.parseInt(pageId.substring(pageId.length() - 3));
                ((PageContainer) pager).setPage(pageIndex - 1);
            }
        } catch (NumberFormatException ignored) {

        }
    }
}
