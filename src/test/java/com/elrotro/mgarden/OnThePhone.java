/*
 * Base class for end-to-end Robolectric tests that run the whole app against a local backend
 * server. Each test gets a new BackendServer and Phone, and the server is stopped afterwards. The
 * helpers build on each other in order: choose, register, enterHome, openParentArea,
 * openCourseCentre. Each one leaves the app on the screen the next expects, using taps at fixed
 * screen coordinates and waits in seconds. Other helpers read the server's recorded requests and
 * the provider's records, so tests can check what the app sent and what it stored.
 */
package com.elrotro.mgarden;

import android.database.Cursor;
import android.net.Uri;

import backend.BackendServer;
import device.Phone;
import device.PhoneApplication;
import device.PhoneMediaPlayer;
import device.PhoneVideoView;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.elrotro.mgarden.ad.popup.HomeScreen;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.settings.ParentScene;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A test of a job as a child does it on the phone, with the backend stand-in: the steps, at the places
 * the screens show them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class, shadows = {PhoneMediaPlayer.class, PhoneVideoView.class})
public abstract class OnThePhone {
    // Made again for each test by startPhone. Subclasses check its accounts, its offers and its
    // recorded requests.
    protected BackendServer server;
    protected Phone phone;

    @Before
    public void startPhone() throws Exception {
        server = BackendServer.start();
        phone = new Phone();
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /** On the login screen once the start video is over: the start button, then a choice of its panel. */
    protected void choose(String choice) {
        // the start button answers once the login screen is up (after the start video and a launch ad, which a tap
        // would open), which a busy phone takes longer to show
        long end = System.nanoTime() + 60_000_000_000L;
        // Stops as soon as the choice text is found or after 60 s of real time. On timeout it ends
        // without an error, leaving the tap below to meet a text that is not there.
        while (phone.find(choice) == null && System.nanoTime() < end) {
            phone.waitSeconds(1);
            if (phone.stage() instanceof LoginScreen) {
                phone.tap(711, 130);
            }
        }
        phone.waitSeconds(1);
        phone.tap(choice);
        phone.waitSeconds(1);
    }

    /** From the login screen to the registered panel, with the code the backend texts. */
    protected void register(String number) {
        // The spaces inside the label are part of its text and must match exactly.
        choose("注    册");
        phone.tap(712, 427);
        phone.type(number);
        phone.tap("获取验证码");
        // the panel takes taps again once the app has the backend's answer
        phone.waitFor("发送验证码成功", 60);
        phone.tap(650, 347);
        // The server keeps the code it issued for this number, so the test types the same code the
        // app asked for.
        phone.type(server.accounts.smsCode(number));
        phone.tap(712, 267);
        // Every account made through this helper gets this password. OtherDeviceTest and
        // RegisterTest depend on that.
        phone.type("abc12345");
        phone.tap("立即注册");
        phone.waitFor("进入乐园", 60);
        phone.waitSeconds(2);
    }

    /** Registers, enters the park and passes its first guides: the house, the signpost and the slide. */
    protected void enterHome(String number) {
        register(number);
        phone.tap("进入乐园");
        waitUntil(() -> phone.stage() instanceof HomeScreen, 60);
        phone.waitSeconds(18);
        phone.tap(512, 608);
        phone.waitSeconds(5);
        // the first house opens the story app, and the child comes back
        phone.awayAndBack();
        phone.waitSeconds(5);
        phone.tap(100, 700);
        phone.waitSeconds(2);
        phone.tap(100, 700);
        phone.waitSeconds(2);
    }

    /** From the park, opens the math house and starts its first lesson, which came with the app. */
    protected void openFirstLesson() {
        nextPage();
        phone.tap(211, 190);
        phone.waitSeconds(3);
        phone.tap("进入");
        // the lesson guide over the first lesson's card takes taps after 3 s
        assertNotNull(phone.waitFor("GuideGroup", 60));
        phone.waitSeconds(3.5f);
        phone.tap(225, 317);
        phone.waitSeconds(3);
    }

    /** Swipes the park one page to the right. */
    protected void nextPage() {
        phone.drag(1200, 400, 300, 400);
        phone.waitSeconds(2);
    }

    /** The question of the parents' gate that shows. */
    protected String question() {
        // Looks only at the gate dialog's direct children for the label that starts with the
        // question prefix. If there is no such label, it throws AssertionError.
        for (Actor actor : ((Group) phone.find("ParentPasswordDialog")).getChildren()) {
            if (actor instanceof Label && ((Label) actor).getText().toString().startsWith("家长验证：")) {
                return ((Label) actor).getText().toString();
            }
        }
        throw new AssertionError("no question");
    }

    /** "家长验证：7 × 9 = ?" gives 63. */
    protected static int product(String question) {
        // Each run of non-digits becomes a single space, so the question becomes "7 9" after trim.
        // Only the first two numbers are multiplied.
        String[] numbers = question.replaceAll("[^0-9]+", " ").trim().split(" ");
        return Integer.parseInt(numbers[0]) * Integer.parseInt(numbers[1]);
    }

    protected void answer(int answer) {
        phone.tap(904, 472);
        phone.type(String.valueOf(answer));
        phone.tap(857, 321);
        phone.waitSeconds(1);
    }

    /** From the park through the parents' gate, into the parent area. */
    protected void openParentArea() {
        phone.tap(1297, 768);
        phone.waitSeconds(2);
        answer(product(question()));
        phone.waitSeconds(5);
        waitUntil(() -> phone.stage() instanceof ParentScene, 60);
    }

    /** Registers, enters the park and opens the course centre of the parent area. */
    protected void openCourseCentre(String number) {
        enterHome(number);
        openParentArea();
        phone.tap(479, 240);
        phone.waitSeconds(3);
        // The course centre opens as an Android activity, so the wait checks the phone's activity
        // list and not the stage.
        waitUntil(() -> !phone.activities.isEmpty(), 60);
    }

    /** Whether the app sent the backend a request to this path for this user. */
    protected boolean sent(String path, String uid) {
        for (Map<String, String> request : server.requests()) {
            // Matches on the end of the path, so callers give only the action name without its
            // leading segments.
            if (request.get("_path").endsWith(path) && uid.equals(request.get("uid"))) {
                return true;
            }
        }
        return false;
    }

    /** The u_cls_is_comp of a user's class as the provider keeps it (the record must exist). */
    protected static int completed(String uid, String classId) {
        // Queries the content provider by uid and class id. Try-with-resources closes the cursor,
        // and the assertion fails when no row matches.
        try (Cursor record = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.elrotro.story.huawei.provider/update_class"), null,
                "uid = ? AND u_cls_id = ?", new String[]{uid, classId}, null)) {
            assertTrue(record.moveToFirst());
            return record.getInt(record.getColumnIndexOrThrow("u_cls_is_comp"));
        }
    }

    /** Plays on until the phone shows what is asked, for at most this many seconds of real time. */
    protected void waitUntil(BooleanSupplier shown, float seconds) {
        // The deadline is measured in real time from float seconds; 60 gives 60e9 ns. On timeout
        // the method returns without an error, so callers assert after it.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!shown.getAsBoolean() && System.nanoTime() < end) {
            phone.waitSeconds(0.25f);
        }
    }
}
