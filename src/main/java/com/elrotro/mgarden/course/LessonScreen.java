/*
 * Drives a lesson-selection screen: a 36-position pager of course pages, a "remind" animation
 * placed over the newest unlocked lesson card, touch stars and a flying plane. buildContent runs
 * the setupExtras and setupHeader hooks, builds the pager, runs onLayout and then places the
 * remind marker on the first page's ch1 card. Progress refreshes, from reloadClassData or a
 * database update, query class data on ClassManager.executor and hand the result to
 * Gdx.app.postRunnable, where each built page is rebound and the marker moves to the card
 * findUnlockedCharacter returns. The pages map, the cells array and pageLoaded are shared between
 * paging and those refreshes.
 */
package com.elrotro.mgarden.course;

import cn.mirato.algorithm.SqljetDatabaseOpenHelper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.level.english.EnglishPage;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.PageContainer;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.particle.Particle;
import com.elrotro.mgarden.utils.particle.ParticlePool;

import java.util.HashMap;
import java.util.Observable;
import java.util.Set;

import net.mwplay.nativefont.NativeFont;

public class LessonScreen extends BaseLessonScreen implements LessonCallback.LessonListener, PageContainer.PagedListener {

    /**
     * Scrolled every frame to 0.6 of the pager's scroll, so it moves slower than the pages.
     */
    protected ScrollPane scrollPane;
    protected LessonCallback lessonListener;
    private ParticlePool starPool;
    protected AnimGroup planAnim;
    protected DisposableImage highlight;
    /**
     * Set after the first moveRemindTo with a pager, so the pager jumps to the marker's page at
     * most once.
     */
    private boolean pageLoaded;
    boolean needsReload;
    protected NativeFont font;

    public LessonScreen(ClassManager.Subject subject) {
        super(subject);
        // Queues both dialog animations plus the common images and sounds, and creates the white
        // 16-size font handed to every page built by createPage.
        AssetLoader.getInstance().load("classes/common/anims/fufei_a.json");
        AssetLoader.getInstance().load("classes/common/anims/fufei_b.json");
        AssetLoader.getInstance().load(R.classes.common.imgs.class);
        AssetLoader.getInstance().load(R.classes.common.sound.class);
        font = new NativeFont();
        font.setColor(Color.WHITE);
        font.setSize(16);
    }

    @Override
    public void buildContent() {
        super.buildContent();
        setupExtras();
        setupHeader();
        initPager();
        onLayout();
        // Picks the marker animation: hu for EN, mao for LO, tu for MA, and gou for RZ or any
        // other subject.
        String pattern = "classes/common/anims/gou.json";
        if (subject == ClassManager.Subject.EN) {
            pattern = "classes/common/anims/hu.json";
        } else if (subject == ClassManager.Subject.RZ) {
            pattern = "classes/common/anims/gou.json";
        } else if (subject == ClassManager.Subject.LO) {
            pattern = "classes/common/anims/mao.json";
        } else if (subject == ClassManager.Subject.MA) {
            pattern = "classes/common/anims/tu.json";
        }
        // Looks up the first page of the subject, with rz for any subject not named; that page and
        // its ch1 card must already exist, because both results are used without a null check.
        Group page = getRoot().findActor(subject == ClassManager.Subject.EN ? "l00en001" : (subject == ClassManager.Subject.MA ? "l00ma001" : (subject == ClassManager.Subject.LO ? "l00lo001" : "l00rz001")));
        Actor unlocked = page.findActor("ch1");
        showRemind(pattern, unlocked);
    }

    @Override
    protected void showRemind(String pattern, Actor unlocked) {
        super.showRemind(pattern, unlocked);
        final AnimGroup remind = getRoot().findActor("remind");
        if (remind != null) {
            // Centres the marker horizontally over the scaled card and raises it to 95% of the
            // card height for EN, 70% otherwise; e.g. card x 100, width 200 at scale 1 and marker
            // width 80 give x = 160.
            Vector2 v = unlocked.getParent().localToParentCoordinates(new Vector2(unlocked.getX(), unlocked.getY()));
            remind.setPosition(v.x + (unlocked.getWidth() * unlocked.getScaleX() - remind.getWidth()) / 2f,
                    v.y + (unlocked.getHeight() * unlocked.getScaleY()) * (subject == ClassManager.Subject.EN ? .95f : 0.7f));
            remind.setTouchable(Touchable.enabled);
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

    @Override
    protected void moveRemindTo(Actor unlocked) {
        Actor remind = getRoot().findActor("remind");
        if (remind != null && unlocked != null) {
            remind.clearActions();
            Vector2 v = unlocked.getParent().localToParentCoordinates(new Vector2(unlocked.getX(), unlocked.getY()));
            float targetX = v.x + (unlocked.getWidth() * unlocked.getScaleX() - remind.getWidth()) / 2f;
            float targetY = v.y + (unlocked.getHeight() * unlocked.getScaleY()) * (subject == ClassManager.Subject.EN ? .95f : 0.7f);
            // Picks the page from the target's x over the screen width, e.g. 2700 / 1280 gives
            // page 2; pageLoaded is set even when a halo or examine block skips the jump, so no
            // later move retries it.
            if (!pageLoaded && pager != null && pager instanceof PageContainer) {
                if (!isHaloShowing() && !isExamineBlocked()) {
                    ((PageContainer) pager).setPage((int) (targetX / getWidth()));
                }
                pageLoaded = true;
            }
            // Slides the marker for 0.5 s with circleOut easing, then plays idle2 once and loops
            // idle.
            remind.addAction(Actions.sequence(
                    Actions.moveTo(targetX, targetY, .5f, Interpolation.circleOut),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            ((AnimGroup) remind).playAnimationThen("idle2", false, new Runnable() {
                                @Override
                                public void run() {
                                    ((AnimGroup) remind).playAnimation("idle", true);
                                }
                            });
                        }
                    })
            ));
        }
    }

    protected void setupExtras() {
    }

    protected void focusLatestBuyItem() {
        // Built only once, so repeated calls leave the existing plane alone.
        if (planAnim == null) {
            planAnim = new AnimGroup("main/anims/others/plan.json");
            planAnim.setPosition(400, 600);
            addActor(planAnim);
            planAnim.setScale(1.5f);
            planAnim.playAnimation("idle", true);
        }
    }

    protected void setupHeader() {
    }

    /**
     * Pads the 1-based number to three digits: position 0 gives l00en001, 9 gives l00en010, 99
     * gives l00en100.
     */
    protected CoursePage createPage(int pos) {
        return new EnglishPage(this, "l00en" + (pos + 1 < 10 ? "00" + (pos + 1) : (pos + 1 < 100 ? "0" + (pos + 1) : pos + 1)), subject, font);
    }

    /**
     * Holds only the pages the adapter has built, by position; paging and progress refreshes touch
     * just these.
     */
    protected HashMap<Integer, CoursePage> pages = new HashMap<>();

    protected void initPager() {
        PageContainer root = new PageContainer();
        addActor(root);
        root.setPagedListener(this);
        root.setAdapter(new PageContainer.PageAdapter() {
            @Override
            public Actor getView(int position, Group container) {
                // Each built page is recorded, so a page rebuilt at the same position replaces the
                // earlier map entry.
                CoursePage page = createPage(position);
                pages.put(position, page);
                return page;
            }

            @Override
            public int getCount() {
                return 36;
            }
        });

        addActor(root);
        pager = root;
        contentGroup = root.getContent();
    }

    /**
     * Indexed by page position; onPageChanged skips the highlight when a position has no entry.
     */
    protected Array<Actor> cells = new Array<Actor>(36);

    @Override
    public void onPageChanged(int position) {
        if (highlight != null && pager != null && position < cells.size) {
            Actor catCell = cells.get(position);
            if (catCell != null) {
                // Centres the highlight on the cell; e.g. highlight width 120 over a cell at x 50,
                // width 100 gives x = 40.
                highlight.setPosition(
                        catCell.getX() - (highlight.getWidth() - catCell.getWidth()) / 2,
                        catCell.getY() - (highlight.getHeight() - catCell.getHeight()) / 2);
            }
        }
        final Actor remind = getRoot().findActor("remind");
        // Replays the marker's idle2 only if its x lies on the new page, e.g. between 1280 and
        // 2560 for position 1 on a 1280-wide screen.
        if (remind != null && remind.getX() <= getWidth() * (position + 1) && remind.getX() >= getWidth() * position) {
            ((AnimGroup) remind).playAnimationThen("idle2", false, new Runnable() {
                @Override
                public void run() {
                    ((AnimGroup) remind).playAnimation("idle", true);
                }
            });
        }
        // Every built page but the current one is deactivated before the current one is activated,
        // and the listener hears of the change last.
        Set<Integer> positions = pages.keySet();
        for (Integer i : positions) {
            if (i != position) {
                pages.get(i).deactivate();
            }
        }
        if (pages.get(position) != null) {
            pages.get(position).activate();
        }
        if (lessonListener != null) {
            lessonListener.pageChanged(position);
        }
    }

    /**
     * 1 moves the plane left one unit per frame and -1 moves it right; speed depends on frame
     * rate, not delta.
     */
    private int catDirection = 1;

    @Override
    public void act(float delta) {
        super.act(delta);
        if (pager != null && scrollPane != null)
            scrollPane.setScrollX(pager.getScrollX() * 0.6f);

        // the plane flies across the screen and turns around once it is well past either edge
        if (planAnim != null && planAnim.getX() <= -planAnim.getWidth() * 2) {
            planAnim.getMainActor().getSkeleton().setFlipX(true);
            catDirection = -1;
        } else if (planAnim != null && planAnim.getX() >= getWidth() + planAnim.getWidth() * 2) {
            planAnim.getMainActor().getSkeleton().setFlipX(false);
            catDirection = 1;
        }
        if (planAnim != null) {
            planAnim.setX(planAnim.getX() - catDirection);
        }
    }

    /**
     * Creates the particle pool on first use, then starts a pooled star emitting at the given
     * point above the other actors; any failure is printed and swallowed so touch input continues.
     */
    private void spawnStar(float x, float y) {
        try {
            if (starPool == null) {
                starPool = new ParticlePool(16, 40, "main/imgs/star.plist", (Texture) AssetLoader.getInstance().load("main/imgs/star.png"));
            }

            Particle star = (Particle) starPool.obtain();
            star.setEmitting(true);
            star.setPosition(x, y);
            addActor(star);
            star.toFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onLayout() {
    }

    @Override
    public void onLessonSelected(String lesson) {
        try {
            if (pager != null && pager instanceof PageContainer) {
                // Uses the last three characters as a 1-based page number; e.g. l00en012 gives
                // page 11, and a non-numeric suffix is ignored.
                int i = Integer.parseInt(lesson.substring(lesson.length() - 3));
                ((PageContainer) pager).setPage(i - 1);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    protected synchronized void reloadClassData() {
        try {
            // Only lesson subjects reload; the query runs only with a signed-in user, yet
            // maxLessonIndex and the rebinding still run on the previous classData when there is
            // none.
            if (subject.type == ClassManager.ContentType.lesson) {
                ClassManager.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (UserInfo.get() != null) {
                            classData = AppInfo.getPlatform().queryClassData(UserInfo.get().getUid());
                        }
                        final int maxLevel = maxLessonIndex(classData, subject);
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the render thread, so binding pages and moving the
                                // marker happen between frames.
                                isResourceReady();
                                for (CoursePage page : pages.values()) {
                                    page.bindCourse(subject, classData, maxLevel);
                                }
                                moveRemindTo(findUnlockedCharacter(maxLevel));
                            }
                        });
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    public void requestLesson(String resId, UnlockItemActor.DownloadState state) {
        if (lessonListener != null)
            lessonListener.loadLesson(resId, state);
    }

    @Override
    public void dispose() {
        // Common class assets are unloaded after the base dispose, then the font.
        super.dispose();
        assets.unload(R.classes.common.class);
        disposeFont();
    }

    /**
     * Errors from the font dispose are ignored, and nulling the field makes a second call do
     * nothing.
     */
    private void disposeFont() {
        if (font != null) {
            try {
                font.dispose();
            } catch (Exception ignored) {
            }
            font = null;
        }
    }

    protected Actor findUnlockedCharacter(int maxIndex) {
        // Scans pages from maxIndex + 1 down to 1 and, on each, cards ch10 down to ch1, returning
        // the first LessonCard whose download state name contains UNLOCK; e.g. maxIndex 4 checks
        // page 005 before 004. It returns null when maxIndex is 0 or less or no card matches.
        if (maxIndex > 0) {
            for (int j = maxIndex + 1; j > 0; j--) {
                Actor ministry;
                // Pads the page number with 00 below 10 and 0 from 10 on, so 5 gives 005 and 12
                // gives 012; subjects not listed use the en prefix.
                String ministerName = (subject == ClassManager.Subject.EN ? "l00en" : (subject == ClassManager.Subject.MA ? "l00ma" : (subject == ClassManager.Subject.LO ? "l00lo" : (subject == ClassManager.Subject.RZ ? "l00rz" : "l00en")))) + (j >= 10 ? "0" : "00") + j;
                if ((ministry = getRoot().findActor(ministerName)) != null && ministry instanceof CoursePage) {
                    for (int i = 10; i > 0; i--) {
                        Actor tiger = ((CoursePage) ministry).findActor("ch" + i);
                        if (tiger != null && tiger instanceof LessonCard && ((LessonCard) tiger).getDownloadState().name().contains("UNLOCK")) {
                            return tiger;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only an "update_class" string (case ignored) from SqljetDatabaseOpenHelper reloads
        // progress. On iOS it only clears needsReload, and any other observable goes to super.
        // Unlike reloadClassData, nothing is rebound when there is no user.
        synchronized (SqljetDatabaseOpenHelper.class) {
            // Holding the lock on SqljetDatabaseOpenHelper.class keeps this dispatch from
            // overlapping other code that locks on it.
            if (observable != null && observable instanceof SqljetDatabaseOpenHelper) {
                if (data != null && data instanceof String && ((String) data).equalsIgnoreCase("update_class")) {
                    if (Gdx.app.getType() != Application.ApplicationType.iOS) {
                        ClassManager.executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (UserInfo.get() != null) {
                                    classData = AppInfo.getPlatform().queryClassData(UserInfo.get().getUid());
                                    final int maxLevel = maxLessonIndex(classData, subject);
                                    Gdx.app.postRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (CoursePage page : pages.values()) {
                                                page.bindCourse(subject, classData, maxLevel);
                                            }
                                            moveRemindTo(findUnlockedCharacter(maxLevel));
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        if (needsReload)
                            needsReload = false;
                    }
                }
            } else {
                super.update(observable, data);
            }
        }
    }

    /**
     * Reused for every touch; screenToStageCoordinates converts it in place, so no vector is
     * allocated per event.
     */
    private Vector2 p = new Vector2();

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        try {
            // Reads the current pointer position from Gdx.input rather than screenX and screenY,
            // and a failed star never stops super from handling the touch.
            p.set(Gdx.input.getX(), Gdx.input.getY());
            p = screenToStageCoordinates(p);
            spawnStar(p.x, p.y);
        } catch (Exception ignored) {
        }
        return super.touchDown(screenX, screenY, pointer, button);
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        try {
            // Same as touchDown, so dragging leaves a trail of stars along the pointer.
            p.set(Gdx.input.getX(), Gdx.input.getY());
            p = screenToStageCoordinates(p);
            spawnStar(p.x, p.y);
        } catch (Exception ignored) {
        }
        return super.touchDragged(screenX, screenY, pointer);
    }
}
