/*
 * Shows a paged grid of six video lessons for one subject, with cover art, page arrows, page
 * indicators and swipe paging. Lesson data is queried on ClassManager.executor and applied on the
 * render thread through Gdx.app.postRunnable. reloadClassData and update both recompute the page
 * count and rebind each slot's VideoButton to the lesson file for its id. Slots are reused across
 * pages: changePage renames each Group to a new id from buildVideoId, and refreshGroup swaps in
 * the cached cover for that id from coverImages. Covers are downloaded into a temp folder, renamed
 * into place, then decoded in the background by loadCoverImage; the disposed flag stops late loads
 * after dispose.
 */
package com.elrotro.mgarden.course;


import cn.mirato.algorithm.SqljetDatabaseOpenHelper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.ui.video.VideoDialog;
import com.elrotro.mgarden.ad.screen.ConfirmDialog;
import com.elrotro.mgarden.utils.FileUtils;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.classdata.ExamineState;
import com.elrotro.mgarden.utils.classdata.PayCodes;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.GuideGroup;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.utils.platform.ChangeNotifier;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Observable;

public class VideoClassStage extends BaseLessonScreen {
    /**
     * Root of lesson files: each video is looked up at <root>/classes/<id>/<id>.mp4 and each cover
     * under classes/cover/<id>/, as the paths below are built.
     */
    protected static String resourceDir = AppInfo.getPlatform().getRootPath() +
            "classes" + File.separator;
    Music voiceMusic;
    /**
     * Placeholder cover for a slot whose id has video info; lockedCover is used when the id has
     * none.
     */
    private TextureRegion defaultCover;
    private ButtonGroup<Button> pageButtonGroup;
    private DisposableImage titleBanner;
    protected AtlasButton nextButton;
    /**
     * Page indicators, sized to pageCount when buildContent runs; a pageCount raised later gets no
     * extra indicators.
     */
    private Button[] pageButtons;
    /**
     * Volatile because executor tasks in loadCoverImage read it while dispose sets it on the
     * render thread.
     */
    private volatile boolean disposed;
    private TextureRegion lockedCover;
    protected AtlasButton prevButton;
    /**
     * Six reused slots in two rows of three; each Group's name is the video id it currently shows,
     * and its user object is the matching VideoButton from videoItems.
     */
    private Group[] videoGroups = new Group[6];
    private VideoButton[] videoItems = new VideoButton[6];
    /**
     * currentPage is zero-based and runs from 0 to pageCount - 1; pageCount starts at 6, or 5 for
     * EGZH, and is raised once video info arrives.
     */
    protected int pageCount = 6;
    protected int currentPage = 0;
    /**
     * Covers keyed by video id; a user object of 1 marks a loaded cover and 0 a placeholder still
     * waiting for its image.
     */
    private HashMap<String, DisposableImage> coverImages = new HashMap<String, DisposableImage>();
    /**
     * Cover download calls, cancelled in dispose.
     */
    Array<okhttp3.Call> pendingDownloads = new Array<okhttp3.Call>();

    public VideoClassStage(ClassManager.Subject subjectName) {
        super(subjectName);
        // queue this screen's assets
        AssetLoader.getInstance().load(R.window.anim.class);
        AssetLoader.getInstance().load("classes/common/anims/fufei_a.json");
        AssetLoader.getInstance().load("classes/common/anims/fufei_b.json");
        AssetLoader.getInstance().load("classes/common/imgs/ic_close.png");
        AssetLoader.getInstance().load("classes/videos/bitmapfont.fnt");
        AssetLoader.getInstance().load("classes/videos/video.atlas");
        // Both EG subjects share one background; other subjects swap their enum name into the file
        // name, so a subject named X loads rgb888_bg_X.png.
        if (subjectName == ClassManager.Subject.EGEN || subjectName == ClassManager.Subject.EGZH) {
            AssetLoader.getInstance().load("classes/videos/rgb888_bg_EG.png");
        } else {
            AssetLoader.getInstance().load("classes/videos/rgb888_bg_CH.png".replace("bg_CH", "bg_" + subjectName.name()));
        }
        // Set before buildContent, which sizes the indicators from pageCount.
        if (subjectName == ClassManager.Subject.EGZH) {
            pageCount = 5;
        }
    }

    @Override
    protected synchronized void reloadClassData() {
        super.reloadClassData();
        ClassManager.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (UserInfo.get() != null)
                    classData = AppInfo.getPlatform().queryClassData(UserInfo.get().getUid());
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        videoInfos = ClassManager.getInstance().getVideos(subject);
                        if (subject != ClassManager.Subject.EGZH) {
                            // Pages are the video count over six, rounded up, with a floor: 40
                            // videos give ceil(6.67) = 7 pages, while 20 videos give ceil(3.33) =
                            // 4, which the floor lifts to 6.
                            pageCount = (int) Math.ceil(videoInfos.size() / 6f);
                            pageCount = pageCount > 6 ? pageCount : 6;
                        } else {
                            pageCount = (int) Math.ceil(videoInfos.size() / 6f);
                            pageCount = pageCount > 5 ? pageCount : 5;

                        }
                        // Re-evaluates arrow visibility against the new pageCount.
                        createPageUpdater().run();

                        // Each slot's button is rebound by its current name, whichever page is
                        // showing.
                        for (final Group videoGroup : videoGroups) {
                            // bind video to button
                            ((VideoButton) videoGroup.getUserObject()).bindVideo(videoGroup, videoInfos == null ? null : videoInfos.get(videoGroup.getName()), new File(resourceDir + videoGroup.getName() +
                                            File.separator + videoGroup.getName() + ".mp4"),
                                    classData);
                        }
                        // Covers are fetched for every known video, not just the visible page, so
                        // later pages find them already cached.
                        for (final String name : videoInfos.keySet()) {
                            final ClassResult.VideoInfo info = videoInfos.get(name);
                            final File coverFile = new File(resourceDir + "cover" + File.separator + name +
                                    File.separator + FileUtils.getFileName(info.getClass_cover()));
                            if (!coverFile.exists()) {
                                // The download goes into a temp subfolder and is renamed into
                                // place only on completion, so the exists check above only finds
                                // finished files.
                                pendingDownloads.add(NetClient.download(info.getClass_cover(), new File(coverFile.getParentFile().getAbsolutePath()
                                        + File.separator + "temp" + File.separator + coverFile.getName()), new NetClient.DownloadListener() {
                                    @Override
                                    public void onComplete(okhttp3.Call task, File file) {
                                        // The id folder is created on demand; if it can't be made
                                        // or the rename fails, the cover is not loaded this time.
                                        if ((coverFile.getParentFile().exists() || coverFile.getParentFile().mkdirs())
                                                && file.renameTo(coverFile)) {
                                            loadCoverImage(name, coverFile);
                                        }
                                    }
                                }));
                            } else {
                                loadCoverImage(name, coverFile);
                            }
                        }
                    }
                });
            }
        });


    }

    /**
     * Decodes the file into a Pixmap on the executor, then builds the Texture on the render
     * thread, where GL calls must run. The result replaces or creates the coverImages entry for
     * name, and the slot currently showing that id, if any, is refreshed.
     */
    protected void loadCoverImage(final String name, final File coverFile) {
        ClassManager.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // Checking disposed before decoding skips the work for a screen that is
                        // already gone.
                        if (!disposed) {
                            final Pixmap pixmap = new Pixmap(Gdx.files.absolute(coverFile
                                    .getAbsolutePath()));
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        try {
                                            // A screen disposed meanwhile takes no new cover.
                                            if (disposed) {
                                                pixmap.dispose();
                                                return;
                                            }
                                            // The pixmap is freed as soon as the texture holds its
                                            // pixels.
                                            Texture temp = new Texture(pixmap);
                                            pixmap.dispose();
                                            // An existing image is reused so a slot holding it
                                            // updates in place; its dispose runs before the new
                                            // drawable is set.
                                            if (coverImages.containsKey(name) && coverImages.get(name) != null) {
                                                DisposableImage image = coverImages.get(name);
                                                image.dispose();
                                                image.setDrawable(new TextureRegionDrawable(new TextureRegion(temp)));
                                                image.setUserObject(1);
                                            } else {
                                                DisposableImage image = new DisposableImage(temp);
                                                coverImages.put(name, image);
                                                image.setUserObject(1);
                                            }
                                            // Only the slot whose name matches is refreshed; if
                                            // the id belongs to another page, the cached image is
                                            // picked up when changePage renames a slot to it.
                                            for (final Group group : videoGroups) {
                                                if (group != null && group.getName() != null && group.getName().equals(name)) {
                                                    refreshGroup(group);
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            // an unusable cover is removed so it is fetched again
                                            if (coverFile != null)
                                                coverFile.delete();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A cover that fails to decode is deleted so the next reload downloads it
                        // again.
                        if (coverFile != null)
                            coverFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
    }

    /**
     * Puts the cover for the group's current name at child index 0, beneath the VideoButton, then
     * rebinds the button. With more than one child, the old cover sits at index 0 and is removed;
     * on the first call only the button is present.
     */
    protected void refreshGroup(final Group videoGroup) {
        DisposableImage image = coverImages.get(videoGroup.getName());
        if (videoGroup.getChildren().size > 1)
            videoGroup.getChildren().get(0).remove();
        // With no cached image, a placeholder is cached with user object 0 so changePage knows to
        // fetch the real cover.
        if (image == null) {
            image = new DisposableImage(videoInfos != null && videoInfos.get(videoGroup.getName()) != null ? defaultCover
                    : lockedCover);
            coverImages.put(videoGroup.getName(), image);
            image.setUserObject(0);
        } else {
            // A cached image starts at 60% alpha and fades to full over 0.3 s.
            image.getColor().a = 0.6f;
            image.addAction(Actions.fadeIn(0.3f));
        }
        image.setSize(videoGroup.getWidth(), videoGroup.getHeight());
        videoGroup.addActorAt(0, image);

        // bind video to button
        ((VideoButton) videoGroup.getUserObject()).bindVideo(videoGroup, videoInfos == null ? null : videoInfos.get(videoGroup.getName()), new File(resourceDir + videoGroup.getName() +
                File.separator + videoGroup.getName() + ".mp4"),
                classData);
    }

    @Override
    protected void buildPager(String... banners) {
        // Only the first banner path is used; the banner also carries the delayed page-updater
        // actions from changePage.
        titleBanner = new DisposableImage(banners[0]);
        addActor(titleBanner);

        nextButton = new AtlasButton(atlas.findRegion("button_next"));
        // Positions are fixed stage coordinates, and clicks go through changePage, which ignores
        // them while a page turn is running.
        nextButton.setPosition(1148, getHeight() - 474);
        nextButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                changePage(true);
            }

        });
        addActor(nextButton);
        prevButton = new AtlasButton(atlas.findRegion("button_preview"));
        prevButton.setPosition(199, getHeight() - 475);
        addActor(prevButton);
        prevButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                changePage(false);
            }

        });
    }

    /**
     * Shows the previous arrow only past page 0 and the next arrow only before the last page,
     * re-enables both, and checks the current indicator. changePage runs it 0.3 s after a turn,
     * which is what unlocks the arrows again.
     */
    private Runnable createPageUpdater() {
        return new Runnable() {
            @Override
            public void run() {
                if (prevButton == null || nextButton == null) return;
                prevButton.setTouchable(Touchable.enabled);
                nextButton.setTouchable(Touchable.enabled);
                if (currentPage <= 0) {
                    prevButton.setVisible(false);
                } else {
                    prevButton.setVisible(true);
                }
                if (currentPage >= (pageCount - 1))
                    nextButton.setVisible(false);
                else {
                    nextButton.setVisible(true);
                }
                // Indicators exist only for the page count known when they were built.
                if (currentPage < pageButtons.length) pageButtons[currentPage].setChecked(true);
            }
        };
    }


    @Override
    public void buildContent() {
        // The atlas must be loaded first, because buildPager and the cover regions all read from
        // it.
        atlas = (TextureAtlas) assets.load("classes/videos/video.atlas");
        if (subject == ClassManager.Subject.EGEN || subject == ClassManager.Subject.EGZH) {
            buildPager("classes/videos/rgb888_bg_EG.png");
        } else {
            buildPager("classes/videos/rgb888_bg_CH.png".replace("bg_CH", "bg_" + subject.name()));
        }
        defaultCover = new TextureRegion(atlas.findRegion("video_default"));
        lockedCover = new TextureRegion(atlas.findRegion("video_lock"));
        // Cover regions are set before the slot loop because refreshGroup uses them for
        // placeholders.
        super.buildContent();

        // build video buttons and groups
        for (int i = 0; i < 6; i++) {
            final Group videoGroup = videoGroups[i] = new Group();
            videoGroup.setSize(227, 182);
            // Slot i goes to column i % 3 and row i / 3: slot 4 lands at x = 327 + 273 = 600, y =
            // 168, in the lower row.
            videoGroup.setPosition(327 + (i % 3 * 273), i / 3 == 0 ? 407 : 168);
            // Initial names are the page-0 ids, which showHalo later looks up.
            videoGroup.setName(buildVideoId(i, 0));
            addGroupListener(videoGroup);
            videoItems[i] = new VideoButton(this);
            videoGroup.setUserObject(videoItems[i]);
            videoGroup.addActor(videoItems[i]);
            // The button is added before refreshGroup so the cover goes in beneath it at index 0.
            refreshGroup(videoGroup);
            addActor(videoGroup);
        }

        // build indicators
        pageButtonGroup = new ButtonGroup<Button>();
        pageButtons = new Button[pageCount];
        TextureRegionDrawable unselected = new TextureRegionDrawable(atlas.findRegion("ic_page_breaks_unselected"));
        TextureRegionDrawable selected = new TextureRegionDrawable(atlas.findRegion("ic_page_breaks_selected"));
        Button.ButtonStyle indicatorStyle = new Button.ButtonStyle(unselected, unselected, selected);
        for (int i = 0; i < pageButtons.length; i++) {
            pageButtons[i] = new Button(indicatorStyle);
            // Five indicators are spread 40 px apart and any other count 27 px apart, all starting
            // at x = 602.
            if (5 == pageCount) {
                pageButtons[i].setPosition(602 + i * 40, 129);
            } else {
                pageButtons[i].setPosition(602 + i * 27, 129);
            }
            // Indicators are disabled so they only display the page; the ButtonGroup keeps one of
            // them checked at a time.
            pageButtons[i].setDisabled(true);
            addActor(pageButtons[i]);
            pageButtonGroup.add(pageButtons[i]);

        }
        pageButtons[currentPage].setChecked(true);
        createPageUpdater().run();
        addBackButton(atlas, new Runnable() {
            @Override
            public void run() {
                dispose();
            }
        });
        // In examine mode the paging controls are removed and no swipe listener is added, so only
        // page 0 can be reached.
        if (ExamineState.getInstance().isExamine()) {
            nextButton.remove();
            prevButton.remove();
            for (Button b : pageButtons) {
                b.remove();
            }
        } else {
            addListener(new ActorGestureListener() {
                @Override
                public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                    // A rightward fling faster than 30 goes back a page, and a leftward one below
                    // -30 goes forward.
                    if (velocityX > 30) {
                        changePage(false);
                    } else if (velocityX < -30) {
                        changePage(true);
                    }
                }
            });
        }
    }

    /**
     * Moves one page only if the arrow for that direction is visible and enabled, then disables
     * that arrow until the delayed page updater re-enables it, so repeat taps or flings during the
     * 0.3 s fade are dropped. Each slot fades out, takes the id for the new page, refreshes its
     * cover and fades back in.
     */
    private void changePage(boolean isNext) {


        if (isNext) {
            if (!nextButton.isVisible() || nextButton.getTouchable() == Touchable.disabled)
                return;
            nextButton.setTouchable(Touchable.disabled);
            currentPage++;
        } else {
            if (!prevButton.isVisible() || prevButton.getTouchable() == Touchable.disabled)
                return;
            prevButton.setTouchable(Touchable.disabled);
            currentPage--;
        }

        titleBanner.addAction(Actions.delay(0.3f, Actions.run(createPageUpdater())));
        for (int i = 0; i < videoGroups.length; i++) {
            final Group videoGroup = videoGroups[i];
            videoGroup.setVisible(true);
            // On the fifth page of a five-page subject, slots 4 and 5, which would carry ids 029
            // and 030 (6 * 4 + 4 + 1 = 29), are hidden and any download in their buttons is
            // cancelled.
            if (5 == pageCount && 4 == currentPage && (i == 4 || i == 5)) {
                videoGroup.setVisible(false);
                ((VideoButton) videoGroup.getUserObject()).cancelDownload();
            } else {
                final int index = i;
                videoGroup.addAction(Actions.sequence(Actions.fadeOut(0.3f), Actions.run(new Runnable() {
                    @Override
                    public void run() {

                        // currentPage is read when the fade ends, by which time it has already
                        // changed.
                        videoGroup.setName(buildVideoId(index, currentPage));
                        videoGroup.addAction(Actions.fadeIn(0.3f));
                        refreshGroup(videoGroup);
                        final DisposableImage image = coverImages.get(videoGroup.getName());
                        // a placeholder cover (user object 0) still needs its real cover
                        if (image != null && ((Integer) image.getUserObject()) == 0) {
                            // Video info is reread in case it has changed since the last reload.
                            videoInfos = ClassManager.getInstance().getVideos(subject);
                            if (videoInfos != null && videoInfos.size() != 0) {
                                ClassResult.VideoInfo info = videoInfos.get(videoGroup.getName());
                                if (info != null) {
                                    final File coverFile = new File(resourceDir + "cover" + File.separator + videoGroup.getName() +
                                            File.separator + FileUtils.getFileName(info.getClass_cover()));
                                    if (coverFile.exists()) {
                                        loadCoverImage(videoGroup.getName(), coverFile);
                                    } else {
                                        // Same temp-then-rename download as in reloadClassData.
                                        pendingDownloads.add(NetClient.download(info.getClass_cover(), new File(coverFile.getParentFile().getAbsolutePath()
                                                + File.separator + "temp" + File.separator + coverFile.getName()), new NetClient.DownloadListener() {
                                            @Override
                                            public void onComplete(okhttp3.Call task, File file) {
                                                if ((coverFile.getParentFile().exists() || coverFile.getParentFile().mkdirs())
                                                        && file.renameTo(coverFile)) {
                                                    // The cover's own id: the slot may bear another by now.
                                                    loadCoverImage(coverFile.getParentFile().getName(), coverFile);
                                                }
                                            }
                                        }));
                                    }
                                }

                            }
                        }
                    }
                })));
            }

        }

    }

    /**
     * Handles long-press delete, tap to play or to play the lock voice, and the pressed tint on
     * the cover at child 0.
     */
    private void addGroupListener(final Group videoGroup) {
        videoGroup.addListener(new ActorGestureListener() {

            final Color pressedColor = new Color(0xccccccff);

            @Override
            public boolean longPress(final Actor actor, float x, float y) {
                // Only the downloaded states can be deleted; returning true tells the gesture
                // listener the long press was handled.
                boolean canDelete = false;
                final VideoButton userObject = (VideoButton) actor.getUserObject();
                if (userObject.state == VideoButton.ButtonState.BUY_DOWNLOAD_UNLOCK_LATEST || userObject.state == VideoButton.ButtonState.BUY_DOWNLOAD_UNLOCK_NOLATEST
                        || userObject.state == VideoButton.ButtonState.BUY_DOWNLOAD_LOCK) {
                    canDelete = true;
                    // The File is captured now, and the confirm action deletes only if the button
                    // still holds this same object, since a page turn may rebind the button to
                    // another video while the dialog is open.
                    final File file = userObject.file;
                    new ConfirmDialog().setMessage("是否删除该课程？").build().show(VideoClassStage.this, new Runnable() {
                        @Override
                        public void run() {
                            if (userObject.file == file) {
                                if (userObject.file.delete()) {
                                    // After deleting, the button is rebound with the now-missing
                                    // file, the info is flagged for update, and ClassManager
                                    // records the change for this id.
                                    userObject.bindVideo(actor, videoInfos.get(actor.getName()), userObject.file,
                                            classData);
                                    videoInfos.get(actor.getName()).setUpdate(1);
                                    ClassManager.getInstance().updateItem(VideoClassStage.this.subject, actor.getName(), true);
                                }
                            }
                        }
                    }, null);
                }
                return canDelete;
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                VideoButton videoButton = (VideoButton) videoGroup.getUserObject();
                if (videoButton.state == VideoButton.ButtonState.BUY_DOWNLOAD_UNLOCK_LATEST) {
                    // Playback needs a valid time check; otherwise a dialog video is shown
                    // instead.
                    if (ChangeNotifier.getTimeChecker(Gdx.app).isTimeValid()) {
                        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                            try {
                                Desktop.getDesktop().open(new java.io.File(videoButton.file.getAbsolutePath()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            StringBuilder sb = new StringBuilder();
                            // The code is 01, then the subject code padded to three digits, the
                            // last three characters of getUpperName, then 13: subject code 7 and a
                            // name ending 012 give 0100701213. Failures here are ignored so
                            // playback still starts.
                            sb.append("01").append(subject.code < 10 ? "00" : (subject.code < 99 ? "0" : "")).append(subject.code);
                            sb.append(videoButton.getUpperName().substring(videoButton.getUpperName().length() - 3));
                            sb.append(13);
                            PayCodes.upload(sb.toString());
                        } catch (Exception e) {
                            // ignored
                        }
                        AssetLoader.getInstance().load(R.window.sound.class);
                        GameApp.getInstance().loginScreen.setUid(UserInfo.get().getUid());
                        GameApp.getInstance().loginScreen.setClassId(videoButton.getUpperName());
                        GameApp.getInstance().loginScreen.play(videoButton.file.getAbsolutePath());
                    } else {
                        addActor(new VideoDialog(false, "videos/time_not_ok.mp4"));
                    }
                } else if (videoButton.state == VideoButton.ButtonState.NOT_CAN_DOWNLOAD) {
                    // The lock voice starts only if the previous one is not still in the music
                    // list, so repeated taps don't stack it.
                    if (!getMusicList().contains(voiceMusic, true)) {
                        voiceMusic = playMusic("music/voice/lvo_lock.mp3", false, 1, 0);
                    }
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Child 0 is the cover placed by refreshGroup; it is greyed while pressed and
                // reset to white on release.
                videoGroup.getChildren().get(0).setColor(pressedColor);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                videoGroup.getChildren().get(0).setColor(Color.WHITE);
            }
        });

    }

    /**
     * Ids number videos from 1 across pages as i = 6 * page + slot + 1, zero-padded to three
     * digits. EGEN, page 1, slot 2 gives i = 9 and s01soen009; other subjects use l00 plus the
     * enum name, lowercased, so page 0, slot 0 of a subject named AB gives l00ab001.
     */
    protected String buildVideoId(int index, int currentPage) {
        if (subject == ClassManager.Subject.EGZH || subject == ClassManager.Subject.EGEN) {
            StringBuilder builder = new StringBuilder("s01so");
            if (subject == ClassManager.Subject.EGEN)
                builder.append("en");
            else
                builder.append("zh");
            int i = videoGroups.length * currentPage + index + 1;
            if (i < 10) {
                builder.append("00");
            } else if (i < 100) {
                builder.append("0");
            }
            builder.append(i);
            return builder.toString().toLowerCase();
        } else {
            StringBuilder builder = new StringBuilder("l00");
            builder.append(subject.name());
            int i = videoGroups.length * currentPage + index + 1;
            if (i < 10) {
                builder.append("00");
            } else if (i < 100) {
                builder.append("0");
            }
            builder.append(i);
            return builder.toString().toLowerCase();
        }
    }

    @Override
    public void dispose() {
        // Set first so cover loads still in flight drop their pixmaps instead of creating
        // textures.
        disposed = true;
        super.dispose();
        AssetLoader.getInstance().unload(R.window.class);
        AssetLoader.getInstance().unload(R.classes.videos.class);
        for (DisposableImage btnCover : coverImages.values()) {
            btnCover.dispose();
        }
        coverImages.clear();
        for (VideoButton videoItem : videoItems) {
            videoItem.dispose();
        }

        // Cancelling stops downloads whose callbacks would otherwise write and load covers for a
        // disposed screen.
        for (okhttp3.Call task : pendingDownloads) {
            if (task != null) {
                try {
                    task.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        unloadUnusedTextures();
    }


    @Override
    public void update(Observable observable, Object data) {
        // Only the update_class notice from the database helper, matched case-insensitively,
        // triggers this reload; all other notices go to the base class.
        if (observable instanceof SqljetDatabaseOpenHelper && data != null && data instanceof String
                && ((String) data).equalsIgnoreCase("update_class")) {
            synchronized (SqljetDatabaseOpenHelper.class) {
                ClassManager.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (UserInfo.get() != null)
                            classData = AppInfo.getPlatform().queryClassData(UserInfo.get().getUid());
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                videoInfos = ClassManager.getInstance().getVideos(subject);
                                // This repeats the page-count rule from reloadClassData: video count
                                // over six, rounded up, with a floor of six (five for EGZH).
                                pageCount = (int) Math.ceil(videoInfos.size() / 6f);
                                if (subject != ClassManager.Subject.EGZH) {
                                    pageCount = (int) Math.ceil(videoInfos.size() / 6f);
                                    pageCount = pageCount > 6 ? pageCount : 6;
                                } else {
                                    pageCount = (int) Math.ceil(videoInfos.size() / 6f);
                                    pageCount = pageCount > 5 ? pageCount : 5;
                                }
                                createPageUpdater().run();
                                for (Group videoGroup : videoGroups) {
                                    VideoButton videoButton = ((VideoButton) videoGroup.getUserObject());
                                    // Unlike reloadClassData, no covers are fetched here; only the
                                    // page count, arrows and button bindings are refreshed.
                                    if (videoButton != null)
                                        videoButton.bindVideo(videoGroup, videoInfos == null ? null : videoInfos.get(videoGroup.getName()), new File(resourceDir + videoGroup.getName() +
                                                        File.separator + videoGroup.getName() + ".mp4"),
                                                classData);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            super.update(observable, data);
        }
    }

    @Override
    protected void showBackHalo() {
    }

    @Override
    protected void showHalo() {
        // The guide halo is skipped while one is already showing or once the pref has been set by
        // a click on it.
        final Preferences prefs = Prefs.getPreferences();
        if (isHaloShowing() || prefs.getBoolean(Prefs.HALO_SHOWN, false)) {
            return;
        }
        // The halo is anchored to the slot carrying the page-0, slot-0 id; after a page turn no
        // actor has that name, and nothing is shown.
        Actor actor = getRoot().findActor(buildVideoId(0, 0));
        if (actor != null) {
            // For a 227 x 182 slot, x is offset by (227 - 358) / 2 = -65.5; y is flipped to a
            // top-down origin as height - v.y + 88 - 358.
            Vector2 v = actor.localToStageCoordinates(new Vector2(0, 0));
            // centre the 358px halo on the first video
            halo = new GuideGroup(new Vector2((int) (v.x + (actor.getWidth() - 358f) / 2),
                    (int) (getHeight() - v.y - (actor.getHeight() - 358f) / 2 - 358f)),
                    (Texture) assets.load("main/imgs/halo_small.png"), GuideGroup.GuideType.CLASS, null);
            addActor(halo);
            halo.setCallback(new GuideGroup.ClickHandler() {
                @Override
                public void onGuideClick(InputEvent event, float x, float y) {
                    // Saving the flag on click makes later showHalo calls return early.
                    prefs.putBoolean(Prefs.HALO_SHOWN, true);
                    prefs.flush();
                }
            });
        }
    }
}
