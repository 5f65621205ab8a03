/*
 * Lays a dark, tinted overlay and a label over a video cover to show whether the video is bought,
 * unlocked, downloaded and current, and turns a tap into the action for that state. bindVideo
 * works out a ButtonState from the pay flag, the completion records in ret, the three digits that
 * end the button name and whether the target file exists; the click listener then dispatches on
 * that state. Downloads go through NetClient into a temp folder beside the target file, and the
 * callbacks move the file into place and post label and state changes to the application thread.
 * The name captured when a download starts is checked against videoName, so a rebound button
 * ignores updates from an older download.
 */
package com.elrotro.mgarden.course;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.ad.screen.ConfirmDialog;
import com.elrotro.mgarden.ad.popup.MessageDialog;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.guide.ActorHelper;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Overlay on a video cover. It shows the video's buy, lock or download state, and a tap acts on
 * that state: download, cancel, open, buy or play a voice prompt. One instance can be rebound to
 * another video through bindVideo.
 */
public class VideoButton extends Group implements Disposable {
    /**
     * Name of the bound button. Its last three characters are parsed as the video's index, and the
     * download callbacks compare it with the name captured at start.
     */
    private String videoName;
    private ClassManager.Subject subject;
    private ClassResult.VideoInfo videoInfo;
    private DisposableImage background;
    /**
     * Each value maps to exactly one tap action in the click listener.
     */
    public enum ButtonState {
        NOT_CAN_DOWNLOAD, // 不能下载(暂未更新)
        BUY_DOWNLOAD_UNLOCK_LATEST,  // 已购买 视频已下载 为最新视频 未暂停(已解锁)
        BUY_UNDOWNLOAD_UNLOCK, // 已购买 视频课未下载(已解锁)
        BUY_UNDOWNLOAD_LOCK, // 已购买 视频未下载(未解锁)
        BUY_DOWNLOAD_LOCK, // 已购买 视频课未解锁(已下载)
        UNBUY, // 未购买
        BUY_DOWNLOAD_UNLOCK_NOLATEST //已购买,有新的版本
    }

    /**
     * Written by bindVideo and by the download callbacks; the click handler dispatches on it.
     */
    ButtonState state;
    private Label label;
    private Actor spinner;
    /**
     * Target file of the bound video. Whether it exists decides between the downloaded and
     * not-downloaded states, and playback is given its absolute path.
     */
    File file;
    /**
     * Non-null while a download runs, which is what turns a second tap on a download state into a
     * cancel.
     */
    private okhttp3.Call downloadTask;

    public VideoButton(final VideoClassStage stage) {
        // The subject is taken once from the stage, so rebinding to another video keeps the same
        // subject.
        subject = stage.subject;
        TextureAtlas atlas = AssetLoader.getInstance().load("classes/videos/video.atlas");
        background = new DisposableImage(atlas, "video_default");
        // Black at 65% alpha darkens the cover behind the label.
        background.setColor(new Color(0, 0, 0, 0.65f));
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = (BitmapFont) AssetLoader.getInstance().load("classes/videos/bitmapfont.fnt");
        // setText is overridden so the label re-centres horizontally at 28% of the button height
        // each time its text, and so its width, changes.
        label = new Label("获取视频信息", labelStyle) {
            @Override
            public void setText(CharSequence newText) {
                super.setText(newText);
                label.setPosition((VideoButton.this.getWidth() - this.getPrefWidth()) / 2.0f, VideoButton.this.getHeight() * 0.28f);
            }
        };
        // Not added as a child here; startDownload adds it, and bindVideo and the download
        // callbacks remove it.
        spinner = ActorHelper.guard(label); // 加载动画


        addActor(background);
        addActor(label);

        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // bindVideo must run before the first tap, since a switch on a null enum throws.
                switch (state) { // 状态和行为之间的对应
                    // Falls through on purpose: a first download and an update share the same
                    // cancel, space check and download steps.
                    case BUY_UNDOWNLOAD_UNLOCK:
                        // 点击下载视频,状态 -> 视频下载中...,程序到了下载中的状态,点击的行为表现为取消下载
                    case BUY_DOWNLOAD_UNLOCK_NOLATEST:
                        // A tap during a download cancels it; onCancelled then restores the label
                        // for the current state.
                        if (downloadTask != null) {
                            // 取消下载
                            downloadTask.cancel();
                            downloadTask = null;
                            break;
                        }
                        // 首先判断空间是否满足 ,如果不满足,则给予空间不足提示
                        int freeSpace = AppInfo.getPlatform().getFreeSpace();
                        // The threshold is compared against whatever unit the platform's
                        // getFreeSpace reports.
                        if (freeSpace < 100) {
                            // The voice prompt plays only if the previous prompt is no longer in
                            // the stage's music list, so repeated taps don't stack voices.
                            if (!stage.getMusicList().contains(stage.voiceMusic, true)) {
                                stage.voiceMusic = stage.playMusic("music/voice/lvo_space_lack.mp3", false, 1.0f, 0.0f);
                            }
                            // The dialog's callback is empty, so closing it only dismisses the
                            // message.
                            new MessageDialog(((BaseStage) getStage()), "空间不足", "系统空间不足，建议您\n" +
                                    "\n清理后再来下载", new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        } else {
                            // 如果满足,则尝试下载视频,状态 -> 视频下载中...,程序到了下载中的状态,点击的行为表现为取消下载
                            checkNetworkAndDownload();
                        }
                        break;
                    case BUY_DOWNLOAD_UNLOCK_LATEST:
                        // 点击打开视频
                        GameApp.getInstance().loginScreen.play(file.getAbsolutePath());
                        break;
                    case UNBUY:
                        if (!stage.getMusicList().contains(stage.voiceMusic, true)) {
                            stage.voiceMusic = stage.playMusic("music/voice/lvo_unpay.mp3", false, 1.0f, 0.0f);
                        }
                        // On confirm the stage is paused before the platform page is opened.
                        getStage().addActor(new FufeiDialog(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseStage) getStage()).setPaused(true);
                                AppInfo.getPlatform().openPage(Gdx.app, "1");
                            }
                        }));
                        break;
                    case NOT_CAN_DOWNLOAD:
                        if (!stage.getMusicList().contains(stage.voiceMusic, true)) {
                            stage.voiceMusic = stage.playMusic("music/voice/lvo_lock.mp3", false, 1.0f, 0.0f);
                        }
                        break;
                    case BUY_UNDOWNLOAD_LOCK:
                        if (!stage.getMusicList().contains(stage.voiceMusic, true)) {
                            stage.voiceMusic = stage.playMusic("music/voice/lvo_lock_4.mp3", false, 1.0f, 0.0f);
                        }
                        break;
                    // Downloaded but locked videos ignore taps.
                    case BUY_DOWNLOAD_LOCK:
                        break;
                }
            }
        });
    }

    /**
     * Rebinds this overlay to one video. When videoInfo has a URL, the button name must end in
     * three digits and file must be non-null. ret may be null, and its "cls" list holds completion
     * records.
     */
    public void bindVideo(Actor button, ClassResult.VideoInfo videoInfo, File file, Map<String, List<Map<String, String>>> ret) {
        try {
            if(videoInfo!=null && Gdx.app != null) {
                ApplicationListener applicationListener = Gdx.app.getApplicationListener();
                // A video the app lists among its requested resources, matched by upper-cased
                // button name, is treated as paid by writing 1 into the passed videoInfo. Any
                // exception here only leaves the flag as it was.
                if (1 != videoInfo.getIs_pay() && applicationListener != null && applicationListener instanceof GameApp
                        && ((GameApp) applicationListener).getRequestedResources().contains((button.getName() + "").toUpperCase())) {
                    videoInfo.setIs_pay(1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        /**
         * 设置按钮的信息
         * @param button
         * @param videoInfo
         */
        int curVideoIndex = 0;
        // These two subjects skip progress locking. MAX_VALUE - 1 becomes MAX_VALUE after the
        // increment below, so every index passes without overflow.
        if(subject==ClassManager.Subject.EGEN||subject==ClassManager.Subject.EGZH){
            curVideoIndex = Integer.MAX_VALUE - 1; // 不按完课进度锁定
        }
        else {
            if (ret != null) {
                // 获取完课信息列表
                List<Map<String, String>> wanJieInfoList = ret.get("cls");
                if (wanJieInfoList != null) {
                    for (Map<String, String> wanJieInfo : wanJieInfoList) {
                        String classID = wanJieInfo.get("u_cls_id");
                        // A record counts when its id is longer than three characters, contains
                        // the subject name and is marked complete with "1". Its last three digits
                        // are parsed and the highest is kept: completed ids ending 005 and 003
                        // give curVideoIndex 5.
                        if (classID != null && classID.length() > 3 && classID.toUpperCase().contains(subject.name().toUpperCase())) {
                            if (wanJieInfo.get("u_cls_is_comp").equalsIgnoreCase("1")) {
                                try {
                                    int idNum = Integer.parseInt(classID.substring(classID.length() - 3));
                                    if (idNum > curVideoIndex)
                                        curVideoIndex = idNum;
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Any download left from the previous binding is cancelled before the fields are replaced.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        spinner.remove();
        this.videoInfo = videoInfo;
        this.file = file;
        this.videoName = button.getName();

        background.setSize(button.getWidth(), button.getHeight());
        setSize(background.getWidth(), background.getHeight());

        // Positioned here as well, because the size just changed and the setText override only
        // runs when the text is set.
        label.setPosition((getWidth() - label.getPrefWidth()) * 0.5f, getHeight() * 0.28f);

        if (videoInfo == null || videoInfo.getUrl() == null || videoInfo.getUrl().length() == 0) {
            state = ButtonState.NOT_CAN_DOWNLOAD;
            // Label and visibility changes are posted with postRunnable, so they run on the
            // application thread on a later frame.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    label.setText("视频还不能下载");
                    setVisible(true);
                }
            });
        } else {
            // Parsing throws NumberFormatException if the name doesn't end in three digits.
            int curIndex = Integer.parseInt(videoName.substring(videoName.length() - 3));
            if (1 == videoInfo.getIs_pay()) {
                // Unlocks the video after the highest completed one. With completions up to 5,
                // curVideoIndex becomes 6 and 001–006 open. With none, it rises to 1 only when
                // this is video 001, so 001 opens and 002 (2 > 0) stays locked.
                if (curVideoIndex != 0 || 1 == curIndex ) {
                    curVideoIndex++;
                }

                if (curIndex <= curVideoIndex) {
                    if (file.exists()) {
                        // A non-zero update flag marks a newer version on the server, and
                        // onComplete resets it to 0.
                        if (videoInfo.getUpdate() != 0) { //需要更新版本
                            // 已购买 视频已下载,需要更新
                            state = ButtonState.BUY_DOWNLOAD_UNLOCK_NOLATEST;
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    label.setText("点击更新视频");
                                    setVisible(true);
                                }
                            });
                        } else {
                            // 已购买 视频已下载 为最新视频 未暂停 不需要更新
                            state = ButtonState.BUY_DOWNLOAD_UNLOCK_LATEST;
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // Downloaded and current: the overlay is hidden so the bare
                                    // cover shows.
                                    setVisible(false);
                                }
                            });
                        }
                    } else {
                        // 已购买 视频未下载
                        state = ButtonState.BUY_UNDOWNLOAD_UNLOCK;
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                label.setText("点击下载视频");
                                setVisible(true);
                            }
                        });
                    }
                } else {
                    // 已购买 视频未解锁
                    state = ButtonState.BUY_UNDOWNLOAD_LOCK;
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            label.setText("视频未解锁");
                            setVisible(true);
                        }
                    });
                }
            } else {
                // 未购买
                state = ButtonState.UNBUY;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        label.setText("未购买");
                        setVisible(true);
                    }
                });
            }
        }

    }

    // 网络判断
    private void checkNetworkAndDownload() {
        // Without Wi-Fi the download starts only after the user confirms; the null argument leaves
        // the decline path without an action.
        if (AppInfo.getPlatform().isWifiAvailable()) {
            startDownload();
        } else {
            new ConfirmDialog().build().setMessage("当前wifi不可用，继续下载将消耗流量")
                    .show(((BaseStage) getStage()), new Runnable() {
                @Override
                public void run() {
                    // 继续
                    startDownload();
                }
            }, null);
        }
    }

    /**
     * Shows the spinner above the label, downloads into a temp folder and moves the result onto
     * file only once it is complete.
     */
    private void startDownload() {
        spinner.setPosition(label.getX(), label.getY(Align.top) + 10, Align.bottomLeft);
        addActor(spinner);
        label.setText("下载中...0%");
        // Captured so the callbacks can tell whether this button was rebound while the download
        // ran.
        final String nameCopy = videoName;
        final ClassManager.Subject subjectCopy = subject;
        // For file /a/b/v001.mp4 this gives /a/b/temp/v001.mp4, so a partial download never
        // overwrites an existing playable file.
        final File tmpFile = new File(file.getParentFile().getAbsolutePath() + File.separator + "temp" + File.separator+file.getName());
        if(!tmpFile.getParentFile().exists()){
            tmpFile.getParentFile().mkdirs();
        }
        // 下载视频
        downloadTask = NetClient.download(videoInfo.getUrl(), tmpFile, new NetClient.DownloadListener() {
            @Override
            public void onComplete(okhttp3.Call item, File result) {
                // The old file is deleted first because File.renameTo may fail when the
                // destination exists on some platforms.
                if (file.exists()) {
                    file.delete();
                }
                if(result.renameTo(file)) {
                    downloadTask = null;
                    // Progress is recorded with the captured subject and name, so it lands on the
                    // downloaded video even if the button now shows another one.
                    videoInfo.setUpdate(0);
                    ClassManager.getInstance().updateItem(subjectCopy, nameCopy, false);
                    // The UI is only touched if the button is still bound to the video that
                    // finished.
                    if(nameCopy.equalsIgnoreCase(videoName)) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                spinner.remove();
                                // A completion in either download-start state makes the video
                                // playable and hides the overlay; any other state is shown as
                                // downloaded but locked.
                                if(state!=ButtonState.BUY_UNDOWNLOAD_UNLOCK&&state!=ButtonState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
                                    state = ButtonState.BUY_DOWNLOAD_LOCK;
                                    Gdx.app.postRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            label.setText("视频未解锁");
                                            setVisible(true);
                                        }
                                    });
                                }else{
                                    state = ButtonState.BUY_DOWNLOAD_UNLOCK_LATEST;
                                    setVisible(false);
                                }
                            }
                        });
                    }
                }else{
                    // A failed move is reported through onError, which restores the label like a
                    // network failure.
                    onError(item,"移动文件失败！");
                }
            }

            @Override
            public void onError(okhttp3.Call item, String message) {
                // Cleared so the next tap starts a new download instead of cancelling.
                downloadTask = null;
                if(nameCopy==videoName) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            spinner.remove();
                            // The label returns to the prompt for the state the button still
                            // holds; the state itself is left as it was.
                            if (state == ButtonState.BUY_UNDOWNLOAD_UNLOCK) {
                                label.setText("下载失败,请重试");
                            } else if (state == ButtonState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
                                label.setText("点击更新视频");
                                state = ButtonState.BUY_DOWNLOAD_UNLOCK_NOLATEST;
                            } else if (state == ButtonState.BUY_UNDOWNLOAD_LOCK) {
                                label.setText("视频未下载未解锁");
                                state = ButtonState.BUY_UNDOWNLOAD_LOCK;
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(okhttp3.Call item) {
                // Runs after a cancel from a tap, bindVideo or cancelDownload; a rebound button
                // skips the UI part.
                downloadTask = null;
                if(nameCopy==videoName) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            spinner.remove();
                            if (state == ButtonState.BUY_UNDOWNLOAD_UNLOCK) {
                                label.setText("点击下载视频");
                            } else if (state == ButtonState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
                                label.setText("点击更新视频");
                                state = ButtonState.BUY_DOWNLOAD_UNLOCK_NOLATEST;
                            } else if (state == ButtonState.BUY_UNDOWNLOAD_LOCK) {
                                label.setText("视频未下载未解锁");
                                state = ButtonState.BUY_UNDOWNLOAD_LOCK;
                            }
                        }
                    });
                }
            }

            @Override
            public void onProgress(okhttp3.Call item, final float progress) {
                if(nameCopy==videoName) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // progress is scaled by 100 and truncated: 0.427 shows 42%.
                            // Non-positive values, such as an unknown total, show dots without a
                            // percentage.
                            if (progress > 0) {
                                label.setText("下载中..." + (int) (progress * 100) + "%");
                            } else {
                                label.setText("下载中......");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Upper-cases the bound name, the same form bindVideo uses against the requested resources.
     * Throws if no video was bound yet.
     */
    public String getUpperName() {
        return videoName.toUpperCase();
    }

    /**
     * The field is cleared even without a task, so a later tap never tries to cancel a finished
     * call.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        downloadTask = null;
    }

    @Override
    public void dispose() {
        cancelDownload();
    }
}
