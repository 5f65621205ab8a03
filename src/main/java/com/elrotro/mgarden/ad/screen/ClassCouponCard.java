/*
 * Plays a class video and, on completion, shows a result panel and reports viewing data when both
 * the class id and the user id are non-empty. Calls to play are debounced, and the start time is
 * reset on each play and reset. Releasing the overlay uploads pending sync data on non-Android
 * platforms and removes the panel.
 */
package com.elrotro.mgarden.ad.screen;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import cn.mirato.algorithm.sync.SyncManager;
import com.elrotro.mgarden.utils.guide.ResultPanel;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.util.HashMap;
import java.util.Map;

public class ClassCouponCard extends VideoOverlay {

    private String classId, uid;

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ClassCouponCard(String classId, String uid) {
        super();
        this.classId = classId;
        this.uid = uid;
    }

    /**
     * Zero at first, so the first play call always passes the debounce check.
     */
    long lastClickTime = 0;

    @Override
    public void play(String file) {
        // ignore repeated calls within 400 ms
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 400) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        // Viewing time is measured from here. The same start time is sent both to the event log
        // and to the duration tracker.
        startTime = System.currentTimeMillis();

        super.play(file);

        if (player != null) {

            // Drops a panel left over from an earlier playback, so a replay starts without the
            // result panel.
            if (hintLabel != null && hintLabel.getStage() != null) {
                hintLabel.remove();
                hintLabel.dispose();
            }
            hintLabel = null;


            player.setOnCompletion(new Runnable() {
                @Override
                public void run() {
                    finished = true;
                    // UI work is posted with postRunnable so it runs on the render thread.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            videoPanel.stop();
                        }
                    });

                    if (uid != null && uid.length() > 0 && classId != null && classId.length() > 0) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Guards against adding a second panel when completion fires again
                                // while one is still shown.
                                if (hintLabel == null || hintLabel.getStage() == null) {
                                    hintLabel = new ResultPanel();
                                    addActor(hintLabel);
                                }
                            }
                        });
                        try {
                            Map<String, String> params = new HashMap<>();
                            // Whole minutes watched, using integer division. For example, 150000
                            // ms gives 2, and anything under 60000 ms gives 0.
                            params.put("time", "" + (System.currentTimeMillis() - startTime) / 60000);
                            params.put("classId", classId);
                            params.put("uid", uid);
                            AppInfo.getPlatform().logEvent(Gdx.app, "open_clazz_event", params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Each report has its own try, so a failure in logging does not stop
                            // duration tracking.
                            AppInfo.getPlatform().trackClassDuration(uid, classId, startTime, player.getPosition());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    private long startTime;

    @Override
    public void reset() {
        startTime = System.currentTimeMillis();
        super.reset();
    }

    @Override
    public void release() {
        try {
            // The upload uses the same id check as the completion reports and is skipped on
            // Android.
            if (uid != null && uid.length() > 0 && classId != null && classId.length() > 0 && Gdx.app.getType() != Application.ApplicationType.Android) {
                SyncManager.getInstance().upload();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (hintLabel != null) {
            hintLabel.remove();
            hintLabel.dispose();
            hintLabel = null;
        }
        super.release();
    }

    ResultPanel hintLabel;

}
