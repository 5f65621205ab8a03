/*
 * End-to-end test of a video lesson. Six swipes reach the page of the video room. The guide's hole
 * over the first video is checked and passed. Further taps download the video and play it. The end
 * of the video records the class as complete in the content provider, and the progress is then
 * sent to the backend.
 */
package com.elrotro.mgarden.course;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.ad.screen.ClassCouponCard;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class VideoLessonTest extends OnThePhone {
    @Test
    public void aVideoLessonIsDownloadedWatchedRecordedAndItsProgressUploaded() throws Exception {
        enterHome("13800000005");
        // Six swipes from the first page. The room's button then sits at 126,682.
        for (int page = 1; page <= 6; page++) {
            nextPage();
        }
        phone.tap(126, 682);
        phone.waitSeconds(8);
        phone.waitFor("点击下载视频", 60);
        assertTrue(phone.stage() instanceof VideoClassStage);
        assertNotNull(phone.find("点击下载视频"));
        // on the first visit a guide's hole lies over the first video; it takes taps after 3 s
        Actor hole = ((Group) phone.waitFor("GuideGroup", 30)).getChild(1);
        // Child 1 of the guide group is taken as the hole. The tap point must lie inside its
        // bounds so that the tap reaches the video under it.
        assertTrue(new Rectangle(hole.getX(), hole.getY(), hole.getWidth(), hole.getHeight()).contains(440, 498));
        phone.waitSeconds(3.5f);
        phone.tap(440, 498);
        waitUntil(() -> phone.find("GuideGroup") == null, 30);

        // Once the guide is gone, this tap starts the download. The wait ends when the download
        // prompt disappears.
        phone.tap(440, 498);
        phone.waitSeconds(5);
        waitUntil(() -> phone.find("点击下载视频") == null, 60);
        // With the video downloaded, the same spot starts playback, and the stage changes to
        // ClassCouponCard.
        phone.tap(440, 498);
        phone.waitSeconds(0.5f);
        assertTrue(phone.stage() instanceof ClassCouponCard);
        // the video lasts a second on this phone; its end shows the result and records the class
        assertNotNull(phone.waitFor("ResultPanel", 30));
        phone.waitSeconds(3);

        String uid = server.accounts.byPhone("13800000005").uid;
        // A value of 1 in u_cls_is_comp marks the class as complete.
        assertEquals(1, completed(uid, "L00CH001"));
        // the study-data job sends the class's progress for this user
        waitUntil(() -> sent("gradeMarketAction_updateClassProgress.do", uid), 60);
        assertTrue(sent("gradeMarketAction_updateClassProgress.do", uid));
    }
}
