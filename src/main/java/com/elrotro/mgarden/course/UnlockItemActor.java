/*
 * Decides and shows the download and unlock state of one lesson button, where the actor's name is
 * the lesson id. refresh reads the lesson's data from ClassManager, the player's progress map and
 * either a parental unlock bitmask or the last unlocked lesson number, then picks a DownloadState.
 * setState turns that state into a Spine animation, tint and lock and experience bar visibility.
 * act keeps the lock icon attached to a bone each frame. The expBar, spineWidget and lockIcon
 * fields must be non-null before refresh or setState is called.
 */
package com.elrotro.mgarden.course;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.esotericsoftware.spine.Bone;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.classdata.LockBits;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.ExpProgressBar;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

public class UnlockItemActor extends Group implements Disposable {
    /**
     * A lesson counts as downloaded when classesDir/<name>/<name>.dex exists.
     */
    private static final String classesDir = AppInfo.getPlatform().getRootPath() + "classes" + File.separator;
    /**
     * Gray tint applied to the widget and lock icon for states drawn as unavailable.
     */
    private static final Color lockedColor = new Color(0x9C9C9CFF);
    ExpProgressBar expBar;
    DownloadState state;
    private float yOffset;
    private float xOffset;
    private Bone followBone;
    private AnimGroup spineWidget;
    private LockIcon lockIcon;
    private ClassManager.Subject region;

    @Override
    public void dispose() {
        // Removes all child actors from the group.
        this.clear();
    }

    public DownloadState getState() {
        return state;
    }

    public void refresh(ClassManager.Subject region, Map<String, List<Map<String, String>>> progress, int lastUnlockCls) {
        this.region = region;
        ClassResult.ClassInfo classInfo = ClassManager.getInstance().getLessons(region).get(getName());
        try {
            if (classInfo != null && 1 != classInfo.getIs_pay() && Gdx.app != null) {
                ApplicationListener listener = Gdx.app.getApplicationListener();
                if (listener != null && listener instanceof GameApp) {
                    GameApp gameApp = (GameApp) listener;
                    // A lesson that GameApp lists among its requested resources, matched by
                    // upper-cased name, is marked as paid on the shared ClassInfo object.
                    if (gameApp.getRequestedResources().contains(("" + getName()).toUpperCase())) {
                        classInfo.setIs_pay(1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (progress != null) {
            List<Map<String, String>> cls = progress.get("cls");
            if (cls != null) {
                for (Map<String, String> maps : cls) {
                    if (maps.get("u_cls_id").equalsIgnoreCase(this.getName())) {
                        if (maps.get("u_cls_current_total_exp") != null) {
                            // Experience is scaled against 3200, so a total of 1600 fills the bar
                            // to 0.5.
                            expBar.setProgress(Integer.parseInt(maps.get("u_cls_current_total_exp")) / 3200f);
                        }
                        // Only the first progress entry whose id matches this actor's name,
                        // ignoring case, is used.
                        break;
                    }
                }
            }
        }
        if (classInfo == null || classInfo.getZip_url() == null || classInfo.getZip_url().length() == 0) {

            setState(DownloadState.NOT_CAN_DOWNLOAD);
        } else {
            //设置button状态
            File file = new File(classesDir + this.getName() + "/" + this.getName() + ".dex");
            // The characters from position 5 onward must parse as an int, or this throws
            // NumberFormatException.
            int index = Integer.parseInt(getName().substring(5));
            if (1 == classInfo.getIs_pay()) {
                //购买
                boolean parentUnlock = Gdx.app.getPreferences("isPrntLockOpen").getBoolean(UserInfo.get().getUid() + region.name(), false);
                byte[] bytes = null;
                if (parentUnlock) {
                    bytes = LockBits.loadLockBytes(Gdx.app, region, UserInfo.get().getUid());
                }
                // With the parental switch on, lesson n is open when bit n-1 of the stored bytes
                // is set. Otherwise lessons up to lastUnlockCls + 1 are open, so lastUnlockCls = 2
                // opens lessons 1 to 3.
                if (parentUnlock ? LockBits.isBitSet(bytes, index - 1) : 0 == lastUnlockCls && 1 == index || index <= lastUnlockCls + 1) {
                    //开放关卡
                    if (file.exists()) {
                        //已下载
                        if (classInfo.getZip_update() == 0 && classInfo.getDex_update() == 0) {
                            //最新
                            setState(DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST);
                        } else {
                            //非最新
                            setState(DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST);
                        }
                    } else {
                        //未下载
                        setState(DownloadState.BUY_UNDOWNLOAD_UNLOCK);
                    }
                } else {
                    //未解锁
                    setState(DownloadState.BUY_UNDOWNLOAD_LOCK);
                }
            } else {
                // Unpaid lessons get UNBUY whether or not the files are present.
                setState(DownloadState.UNBUY);
            }

        }
    }

    public void setState(DownloadState state) {
        this.state = state;
        // Every call first resets visibility and tints, so nothing carries over from the previous
        // state.
        expBar.setVisible(false);
        spineWidget.getMainActor().setColor(Color.WHITE);
        lockIcon.setColor(Color.WHITE);
        lockIcon.setVisible(false);
        switch (state) {
            case NOT_CAN_DOWNLOAD:
                spineWidget.playAnimation("idle2", false);
                break;
            case BUY_DOWNLOAD_UNLOCK_LATEST:
                spineWidget.playAnimation("idle3", false);
                lockIcon.setVisible(true);
                expBar.setVisible(true);
                break;
            case BUY_UNDOWNLOAD_UNLOCK:
            case BUY_DOWNLOAD_UNLOCK_NOLATEST:
                expBar.setVisible(true);
                spineWidget.playAnimation("idle3", false);
                spineWidget.getMainActor().setColor(lockedColor);
                lockIcon.setColor(lockedColor);
                lockIcon.setVisible(true);
                break;
            // Tints and shows the lock, then falls through to play the idle6 animation as well.
            case BUY_DOWNLOAD_LOCK:
                lockIcon.setColor(lockedColor);
                lockIcon.setVisible(true);
            case BUY_UNDOWNLOAD_LOCK:
                spineWidget.playAnimation("idle6", false);
                break;
            case UNBUY:
                spineWidget.playAnimation("idle5", false);
                spineWidget.getMainActor().setColor(lockedColor);
                break;
            // PARENTS_UNLOCK and PARENTS_LOCK land here and keep only the reset defaults.
            default:
                break;
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Without a follow bone the lock icon keeps whatever transform it last had.
        if (null != followBone) {
            lockIcon.setScale(followBone.getScaleX(), followBone.getScaleY());
            lockIcon.setRotation(followBone.getRotation());
            // The icon is centered on the bone, moved right by half the group's width plus xOffset
            // and up by yOffset.
            lockIcon.setPosition(followBone.getX() + getWidth() / 2 + xOffset, followBone.getY() + yOffset, Align.center);
        }
    }

    /**
     * refresh chooses only NOT_CAN_DOWNLOAD, UNBUY and the three BUY_*_UNLOCK* states plus
     * BUY_UNDOWNLOAD_LOCK. Other values reach setState only through direct calls.
     */
    public enum DownloadState {
        NOT_CAN_DOWNLOAD,
        BUY_DOWNLOAD_UNLOCK_LATEST,
        BUY_UNDOWNLOAD_UNLOCK,
        BUY_UNDOWNLOAD_LOCK,
        BUY_DOWNLOAD_LOCK,
        UNBUY,
        BUY_DOWNLOAD_UNLOCK_NOLATEST,
        PARENTS_UNLOCK,
        PARENTS_LOCK,
    }
}
