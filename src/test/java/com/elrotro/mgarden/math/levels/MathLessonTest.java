/*
 * Plays the first math lesson to its end on the simulated phone and checks what completion
 * changes. The math screen returns unpaused, the server holds one completion, the next lesson's
 * first card moves from BUY_UNDOWNLOAD_LOCK to BUY_UNDOWNLOAD_UNLOCK, and the progress upload is
 * sent. The test then downloads and plays the second lesson, after which a guide group appears and
 * a tap at the back button raises the exit question. Every card check goes through nextLesson,
 * which finds the actors again on each call, so each check sees the card as it is now.
 */
package com.elrotro.mgarden.math.levels;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elrotro.mgarden.OnThePhone;
import com.elrotro.mgarden.course.LessonCard;
import com.elrotro.mgarden.course.UnlockItemActor;
import com.elrotro.mgarden.utils.GameActivity;
import com.elrotro.mgarden.utils.guide.BaseStage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MathLessonTest extends OnThePhone {
    @Test
    public void theFirstLessonPlayedToItsEndIsRecordedCompleteAndItsProgressUploadedAndTheBackGuideLeadsToTheBackButton() throws Exception {
        enterHome("13800000003");
        openFirstLesson();
        waitUntil(() -> !phone.activities.isEmpty(), 60);
        // The first activity opened must be a GameActivity whose classId extra names the first
        // lesson. This shows that the tapped card launched the right lesson program.
        assertEquals("l00ma001", ((GameActivity) phone.activities.get(0)).getIntent().getStringExtra("classId"));
        assertEquals(UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_LOCK, nextLesson().getDownloadState());

        // the child plays the lesson to its end
        phone.tap(711, 400);
        waitUntil(() -> phone.activities.isEmpty(), 30);
        phone.waitSeconds(2);
        assertTrue(phone.stage() instanceof MathScreen);
        assertFalse(((BaseStage) phone.stage()).paused);
        // The uid comes from the fake server's account for this phone number, so the completion
        // count and the upload check are keyed to this child.
        String uid = server.accounts.byPhone("13800000003").uid;
        assertEquals(1, completed(uid, "l00ma001"));
        // the list shows the result in the house: the next lesson's first card is unlocked
        waitUntil(() -> nextLesson().getDownloadState() == UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_UNLOCK, 10);
        assertEquals(UnlockItemActor.DownloadState.BUY_UNDOWNLOAD_UNLOCK, nextLesson().getDownloadState());
        waitUntil(() -> sent("gradeMarketAction_updateClassProgress.do", uid), 60);
        assertTrue(sent("gradeMarketAction_updateClassProgress.do", uid));

        // after the next lesson the back guide comes up over the back button, and a tap on the button goes through it
        // the list may have scrolled itself to that lesson's card; if not, the child swipes to it
        phone.waitSeconds(1);
        // The card's local origin is mapped to stage coordinates. An x past the stage's width
        // means the card is off the right edge, and a right-to-left drag brings it into view.
        if (nextLesson().localToStageCoordinates(new Vector2()).x > phone.stage().getWidth()) {
            phone.drag(1200, 400, 300, 400);
            phone.waitSeconds(2);
        }
        // the first tap downloads the lesson, the second opens it
        tapNextLesson();
        waitUntil(() -> nextLesson().getDownloadState() == UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST, 60);
        // phone.screen() is passed as the failure message, so a failed check reports what the
        // screen held.
        assertEquals(phone.screen(), UnlockItemActor.DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST, nextLesson().getDownloadState());
        tapNextLesson();
        waitUntil(() -> !phone.activities.isEmpty(), 60);
        assertEquals("l00ma002", ((GameActivity) phone.activities.get(0)).getIntent().getStringExtra("classId"));
        phone.tap(711, 400);
        waitUntil(() -> phone.activities.isEmpty(), 30);
        // The guide must come up once the second lesson ends. The short pause lets it settle
        // before the tap at the back button's place. The exit question ("are you sure to exit?")
        // appearing shows that the tap reached the button through the guide.
        assertNotNull(phone.waitFor("GuideGroup", 30));
        phone.waitSeconds(1.5f);
        phone.tap(52, 748);
        assertNotNull(phone.waitFor("确定要退出吗？", 10));
    }

    /** Taps the next lesson's card where it is now, as the list moves to the latest lesson by itself. */
    private void tapNextLesson() {
        // (32, 32) is a point inside the card, given in the card's own coordinates and converted
        // to stage coordinates for the tap.
        Vector2 card = nextLesson().localToStageCoordinates(new Vector2(32, 32));
        phone.tap(card.x, card.y);
    }

    /**
     * libGDX findActor gives null for a missing name. A missing lesson group or ch1 card therefore
     * ends in a NullPointerException, and an actor that is not a Group ends in a
     * ClassCastException.
     */
    private LessonCard nextLesson() {
        return ((Group) phone.stage().getRoot().findActor("l00ma002")).findActor("ch1");
    }
}
