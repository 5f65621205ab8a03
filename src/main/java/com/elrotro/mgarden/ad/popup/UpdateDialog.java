/*
 * Checks for a newer app version and runs the update popup through download and install.
 * checkVersion asks the server and caches the answer under "version" in preferences. If the
 * request fails, is cancelled or errors, it replays the cached answer. applyVersionResult compares
 * the server's version with the installed version code and decides whether to show the popup and
 * whether the update is forced. The sure button then starts a download, shows its progress, moves
 * the file to a fixed MGarden.apk and asks the platform to install it. dismiss slides the popup
 * out and removes it, and losing the stage disposes it, so each instance is shown once.
 */
package com.elrotro.mgarden.ad.popup;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.guide.ActorHelper;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.TextInput;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.FileUtils;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.utils.netutils.AppAction;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.ad.screen.ConfirmDialog;

import java.io.File;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

/**
 * 版本更新
 */
public class UpdateDialog extends Group implements Disposable {
    private BaseStage host;
    /**
     * Set only by applyVersionResult when the server has a newer version. While false, the sure
     * button just dismisses.
     */
    private boolean updateRequired;
    /**
     * True when the server's force flag is 1. The close button is then hidden, and closing or
     * declining exits the app instead of dismissing.
     */
    private boolean forceUpdate;
    private String downloadUrl;
    private NativeFont titleFont, bodyFont;
    private NativeLabel titleLabel, messageLabel, progressLabel;
    private DisposableImage background, closeButton, maskImage;
    private AtlasButton sureButton;
    private TextInput contentField;
    private TextureAtlas atlas;
    /**
     * The download in flight, if any. Callbacks compare their call to this field so that events
     * from a replaced or cancelled download are ignored.
     */
    private okhttp3.Call downloadTask;

    public UpdateDialog(BaseStage host) {
        this.host = host;
        atlas = (TextureAtlas) AssetLoader.getInstance().load("main/imgs/update.atlas");

        // The nine-patch keeps a 10-pixel border on each side. The group takes the background's
        // size, and every later position is derived from that size.
        background = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_popup"), 10, 10, 10, 10)));

        setSize(background.getWidth(), background.getHeight());

        sureButton = new AtlasButton("parents/setting/ps_button_sure.png");
        closeButton = new DisposableImage("parents/setting/ps_button_close.png");

        // The sure button is bottom-centred 57 above the lower edge. The close button is centred
        // 45 in from the top-right corner.
        sureButton.setPosition(getWidth() * .5f, 57, Align.bottom);
        closeButton.setPosition(getWidth() - 45, getHeight() - 45, Align.center);

        titleFont = new NativeFont();
        titleFont.setSize(30);

        bodyFont = new NativeFont();
        bodyFont.setSize(18);

        titleLabel = new NativeLabel("新版本更新", titleFont, Color.BROWN);
        // Uses the 30-point title font scaled by 0.8. The label is then sized to its preferred
        // size so that the top-aligned position below uses the scaled height.
        messageLabel = new NativeLabel("您有新版本可以更新,快去更新吧!", titleFont, Color.BROWN);
        progressLabel = new NativeLabel("", titleFont, Color.FIREBRICK);

        messageLabel.setFontScale(0.8f);
        messageLabel.setSize(messageLabel.getPrefWidth(), messageLabel.getPrefHeight());

        // No cursor, selection or background drawables are given. Together with setDisabled, the
        // field works as a read-only box for the release notes, 106 narrower and 110 shorter than
        // the dialog.
        TextField.TextFieldStyle style = new TextField.TextFieldStyle(bodyFont, Color.BROWN, null, null, null);
        contentField = new TextInput("", style);
        contentField.setDisabled(true);
        contentField.setSize(getWidth() - 106, getHeight() - 110);

        titleLabel.setPosition(getWidth() * .5f, getHeight() - 44, Align.top);
        messageLabel.setPosition(getWidth() * .5f, titleLabel.getY() - 24, Align.top);
        // The progress label sits 10 above the sure button, centred on it. show does not add it;
        // startDownload adds it once a download begins.
        progressLabel.setPosition(sureButton.getX(Align.center), sureButton.getY(Align.top) + 10, Align.bottom);
        contentField.setPosition(getWidth() * .5f, messageLabel.getY() - 30, Align.top);

        bindListeners();
    }

    //弹出提示，立即更新/取消。
    public static void checkVersion(final BaseStage stage, final boolean showDialog, Actor actor) {
        AppAction.checkVersion(new NetClient.ResultCallback<AppAction.AppResult>(ActorHelper.guard(actor)) {
            @Override
            public void success(AppAction.AppResult result_) {
                // The callback passes the server's version answer straight to applyVersionResult
                // after caching it, so later failed checks can still decide.
                AppAction.AppResult result = (AppAction.AppResult) result_;
                try {
                    Preferences prefs = Prefs.getPreferences();
                    prefs.putString("version", JSONObject.toJSONString(result));
                    prefs.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                applyVersionResult(result, showDialog, stage);
            }

            @Override
            public void failed(Throwable t) {
                try {
                    Preferences prefs = Prefs.getPreferences();
                    // Without a network answer, the last cached result drives the same decision.
                    // If nothing is cached, nothing is shown.
                    String s = prefs.getString("version", null);
                    if (s != null) {
                        AppAction.AppResult result = JSONObject.parseObject(s, AppAction.AppResult.class);
                        applyVersionResult(result, showDialog, stage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancelled() {
                super.cancelled();

                try {
                    Preferences prefs = Prefs.getPreferences();
                    String s = prefs.getString("version", null);
                    if (s != null) {
                        AppAction.AppResult result = JSONObject.parseObject(s, AppAction.AppResult.class);
                        applyVersionResult(result, showDialog, stage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(NetResult result) {
                super.error(result);
                try {
                    Preferences prefs = Prefs.getPreferences();
                    String s = prefs.getString("version", null);
                    if (s != null) {
                        AppAction.AppResult savedResult = JSONObject.parseObject(s, AppAction.AppResult.class);
                        applyVersionResult(savedResult, showDialog, stage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void fail(NetResult result) {
                try {
                    Preferences prefs = Prefs.getPreferences();
                    prefs.putString("version", JSONObject.toJSONString(result));
                    prefs.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Gdx.app.log("version check", result.getDescription());
                // Only a user-requested check opens a popup here. updateRequired stays false, so
                // its sure button only dismisses.
                if (showDialog) {
                    UpdateDialog dialog = new UpdateDialog(stage);
                    dialog.messageLabel.setText(result.getDescription());
                    dialog.contentField.setText("最新版本:" + AppInfo.getPlatform().getVersionName());
                    dialog.show();
                }
            }
        });
    }

    public static void applyVersionResult(AppAction.AppResult result, boolean showDialog, BaseStage stage) {
        // The popup offers an update only when the server's version code is higher. For example,
        // server 12 against an installed 10 counts as newer, while equal codes fall to the
        // up-to-date branch.
        if (result.getVersion() > AppInfo.getPlatform().getVersionCode()) {
            // A forced-update flag of -1 keeps a background check silent. Any other value shows
            // the popup even when the user did not ask.
            if (showDialog || -1 != result.getForceUpdate()) {
                UpdateDialog dialog = new UpdateDialog(stage);
                dialog.updateRequired = true;
                // Only 1 makes the update forced. For example, 0 shows the optional message and
                // keeps the close button visible.
                dialog.forceUpdate = (result.getForceUpdate() == 1);
                dialog.messageLabel.setText(dialog.forceUpdate ? "必须更新才能继续玩哦" : "您有新版本可以更新,快去更新吧!");
                dialog.contentField.setText(result.getContent());
                dialog.downloadUrl = result.getUrl();
                dialog.closeButton.setVisible(dialog.forceUpdate ? false : true);
                dialog.show();
            }
        } else {
            if (showDialog) {
                UpdateDialog dialog = new UpdateDialog(stage);
                dialog.messageLabel.setText("当前版本已是最新版");
                dialog.contentField.setText(result.getContent());
                dialog.show();
                // Once the installed version is current, a leftover MGarden.apk from an earlier
                // update is deleted on Android. The else branch does the same without showing a
                // popup.
                if (Gdx.app.getType() == Application.ApplicationType.Android) {
                    File file = new File(AppInfo.getPlatform().getDownloadDir() + "MGarden.apk");
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } else {
                if (Gdx.app.getType() == Application.ApplicationType.Android) {
                    File file = new File(AppInfo.getPlatform().getDownloadDir() + "MGarden.apk");
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }

    private void bindListeners() {
        sureButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Each platform is handled differently. Android and Desktop download in the app,
                // iOS hands off to installUpdate with no file, and any other platform just
                // dismisses.
                if (!updateRequired) {
                    dismiss();
                } else if (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.Desktop) {
                    if (AppInfo.getPlatform().isWifiAvailable()) {
                        startDownload();
                    } else {
                        // On a connection other than Wi-Fi the user must confirm first. Declining
                        // a forced update exits the app; otherwise the popup is dismissed.
                        new ConfirmDialog().setMessage("当前Wifi不可用,继续下载将消耗流量").build().show((BaseStage) getStage(), new Runnable() {
                            @Override
                            public void run() {
                                startDownload();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                if (forceUpdate) {
                                    Gdx.app.exit();
                                } else {
                                    dismiss();
                                }
                            }
                        });
                    }
                } else if (Gdx.app.getType() == Application.ApplicationType.iOS) {
                    AppInfo.getPlatform().installUpdate(null);
                } else {
                    dismiss();
                }
            }
        });

        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                closeOrExit();
            }
        });
    }

    /**
     * A forced update can never be dismissed; the close path ends the app instead.
     */
    public void closeOrExit() {
        if (forceUpdate) {
            Gdx.app.exit();
        } else {
            dismiss();
        }
    }

    private void startDownload() {
        // Cancelling and replacing the old call means its late callbacks no longer match
        // downloadTask, so they are ignored.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        Actor sureActor = ActorHelper.guard(sureButton);
        addActor(sureActor);
        addActor(progressLabel);
        // The close button is hidden while downloading. The completion and failure callbacks put
        // it back unless the update is forced.
        closeButton.remove();
        // The file first lands under "Apk" in the download directory, with a name derived from the
        // URL and an ".apk" suffix. On completion it is moved to the fixed name.
        String savePath = AppInfo.getPlatform().getDownloadDir() + "Apk" + File.separator + FileUtils.toFileName(downloadUrl) + ".apk";
        downloadTask = NetClient.download(downloadUrl, new File(savePath), new NetClient.DownloadListener() {
            @Override
            public void onComplete(okhttp3.Call task, File file) {
                if (task.equals(downloadTask)) {
                    downloadTask = null;
                    // The fixed MGarden.apk name is the file applyVersionResult deletes once the
                    // installed version is current. Any older copy is removed so the rename can
                    // succeed.
                    File apkFile = new File(AppInfo.getPlatform().getDownloadDir() + "MGarden.apk");
                    if (apkFile.getParentFile().exists() || apkFile.getParentFile().mkdirs()) {
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                        if (file.renameTo(apkFile)) {
                            // Download callbacks may arrive off the render thread, so scene
                            // changes are posted to it.
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    if (!forceUpdate) {
                                        addActor(closeButton);
                                    }
                                    StageToast.show(getStage(), "安装中...");
                                    // The 0.3-second delay lets the toast be drawn before install
                                    // starts.
                                    addAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            sureActor.remove();
                                            AppInfo.getPlatform().installUpdate(apkFile);
                                        }
                                    })));
                                    progressLabel.setVisible(false);
                                    // The sure button's old listeners are replaced, so later taps
                                    // reinstall the saved file instead of downloading again.
                                    sureButton.clearListeners();
                                    sureButton.addListener(new ClickListener() {
                                        @Override
                                        public void clicked(InputEvent event, float x, float y) {
                                            StageToast.show(getStage(), "安装中...");
                                            AppInfo.getPlatform().installUpdate(apkFile);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onProgress(okhttp3.Call task, final float progress) {
                if (task.equals(downloadTask)) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is a fraction. Below 0.01 a generic message shows; 0.457
                            // becomes "45 %" because the cast truncates. The label is re-centred
                            // over the button because its width changes with the text.
                            if (progress >= .01) {
                                progressLabel.setText("正在下载 " + (int) (progress * 100) + " %");
                                progressLabel.setX(sureButton.getX() + sureButton.getWidth() / 2 - progressLabel.getWidth() / 2);
                            } else {
                                progressLabel.setText("正在下载...");
                                progressLabel.setX(sureButton.getX() + sureButton.getWidth() / 2 - progressLabel.getWidth() / 2);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(okhttp3.Call task) {
                if (task.equals(downloadTask)) {
                    // Only the current download is handled. The close button comes back for an
                    // optional update so the user can leave.
                    super.onCancelled(task);
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            sureActor.remove();
                            StageToast.show(getStage(), "取消更新");
                            if (!forceUpdate) {
                                addActor(closeButton);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(okhttp3.Call task, String error) {
                if (task.equals(downloadTask)) {
                    // Clearing the task lets a retry start without cancelling a failed call.
                    downloadTask = null;
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            sureActor.remove();
                            StageToast.show(getStage(), "下载失败，请重试");
                            if (!forceUpdate) {
                                addActor(closeButton);
                            }
                        }
                    });
                }
            }
        });
    }

    public void show() {
        // Children are added on each call, and the progress label is not among them.
        ActorHelper.addActors(this, background, titleLabel, messageLabel, contentField, closeButton, sureButton);
        if (maskImage == null) {
            // The mask is created once, as a 1x1 image stretched over the host. Its clear colour
            // fades to 0.65 alpha, darkening what lies behind the popup.
            maskImage = new DisposableImage(1, 1);
            maskImage.setColor(Color.CLEAR);
            maskImage.setSize(host.getWidth(), host.getHeight());
        }
        // The popup starts just above the top edge, with its bottom at the host's height. It then
        // slides to the centre over 0.5 seconds.
        setPosition(host.getWidth() * .5f, host.getHeight(), Align.bottom);
        maskImage.addAction(Actions.alpha(0.65f, 0.5f));
        addAction(Actions.sequence(
                Actions.moveToAligned(host.getWidth() * 0.5f, host.getHeight() * 0.5f, Align.center, 0.5f, Interpolation.circleOut)
        ));
        // The mask is added before the popup, so it sits behind it.
        host.addActors(maskImage, this);
    }

    private void dismiss() {
        // Requires show to have run first, since maskImage is created there. Removal at the end of
        // the slide triggers setStage(null), which disposes this instance.
        maskImage.addAction(Actions.sequence(Actions.alpha(0, 0.5f), Actions.removeActor()));
        addAction(Actions.sequence(
                Actions.moveToAligned(host.getWidth() * 0.5f, host.getHeight(), Align.bottom, 0.5f, Interpolation.circleIn), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        remove();
                    }
                })
        ));
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // Removal from any stage disposes the popup, so an instance cannot be shown again after it
        // is dismissed.
        if (stage == null) {
            dispose();
        }
    }

    @Override
    public void dispose() {
        // Clears children and actions, then cancels any download so no callback later touches
        // disposed fonts.
        clear();
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        if (maskImage != null) {
            maskImage.dispose();
        }
        try {
            if (titleFont != null) {
                titleFont.dispose();
            }
        } catch (Exception ignored) {
        }
        try {
            if (bodyFont != null) {
                bodyFont.dispose();
            }
        } catch (Exception ignored) {
        }
        // The fields are nulled so a second dispose call skips them.
        maskImage = null;
        titleFont = null;
        bodyFont = null;
    }
}
