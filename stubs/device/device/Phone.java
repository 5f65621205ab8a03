// Stand-in for the phone (stubs/device): Robolectric is the Android host; this drives what it lacks. It
// starts the launcher activity as Android does, plays the GL thread on the main looper (one frame a 60th
// of a second of game time), sends touches and keys through libGDX's own AndroidInput, brings up the
// activities the app starts, and tells what is on the screen.
package device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.utils.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public static final int WIDTH = 1423, HEIGHT = 800;
    /**
     * AndroidGraphics measures the real time since its last frame; frames() sets lastFrameTime
     * this far back, so each frame's delta is this fixed 60th of a second whatever real time
     * passed.
     */
    private static final long FRAME_NANOS = 1000000000L / 60;
    private static final Field LAST_FRAME_TIME, TIMER_THREAD;
    private static final Method ON_ACTIVITY_RESULT;

    static {
        try {
            LAST_FRAME_TIME = AndroidGraphics.class.getDeclaredField("lastFrameTime");
            LAST_FRAME_TIME.setAccessible(true);
            TIMER_THREAD = Timer.class.getDeclaredField("thread");
            TIMER_THREAD.setAccessible(true);
            ON_ACTIVITY_RESULT = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            ON_ACTIVITY_RESULT.setAccessible(true);
        } catch (NoSuchFieldException | NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    private final GL10 gl10 = Gl.gl10();
    private final ActivityController<AndroidLauncher> controller;
    public final AndroidLauncher launcher;
    private final AndroidGraphics graphics;
    /** The activities started over the launcher, the front one last. */
    public final List<Activity> activities = new ArrayList<>();
    /** The request codes of the activities started for a result (by the one under each). */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private boolean ended;
    private Toast lastToast;
    /** The last intent handed to another app (an installer, a browser, WeChat), and whether the screen told it. */
    public Intent handedOn;
    private boolean handedOnShown;

    static {
        // As on Android, a thread's uncaught exception is logged.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            e.printStackTrace();
        });
        // GameActivity runs in a process of its own and ends it with System.exit; here that process is
        // this VM, so its exit ends only its activity.
        System.setSecurityManager(new SecurityManager() {
            // Every permission check passes, where the default SecurityManager refuses what the
            // access policy does not grant; only an exit called from GameActivity's code is
            // refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                    if (element.getClassName().startsWith(GameActivity.class.getName())) {
                        // the thread ends with the lesson's process, reported to no crash handler
                        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
                        });
                        throw new SecurityException("the lesson's process ends");
                    }
                }
            }
        });
    }

    /** Starts the app; runs inside Robolectric's sandbox. */
    public Phone() {
        // The phone plays any video or sound it is given; each lasts a second of game time here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // It is on Wi-Fi, its storage has 8 GB free (blocks of 4 KB), and WeChat is installed.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000000, 2000000, 2000000);
        try {
            WeChat.install();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        launcher = controller.get();
        graphics = (AndroidGraphics) launcher.getGraphics();
        graphics.onSurfaceCreated(gl10, null);
        graphics.setGL20(Gl.gl20());
        graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
        frames(1);
    }

    /** Runs n frames; threads and the network get a few real milliseconds each. */
    public void frames(int n) {
        // On a phone the GL thread draws on its own while the main thread runs; here drawing and
        // the main looper take turns on this one thread, so work posted to either runs only at its
        // turn in this loop.
        for (int i = 0; i < n && !ended; i++) {
            // an activity finished by a touch or a key leaves before the main looper runs on
            startActivities();
            try {
                LAST_FRAME_TIME.setLong(graphics, System.nanoTime() - FRAME_NANOS);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            graphics.onDrawFrame(gl10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(FRAME_NANOS));
            if (launcher.isFinishing()) {
                end();
                return;
            }
            startActivities();
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** True once the app has ended (its launcher finished, as back twice does). */
    public boolean ended() {
        return ended;
    }

    /**
     * Ends the finished launcher as Android does: paused, stopped and destroyed, while a GL thread of its own
     * takes the pause and the destroy that libGDX waits for.
     */
    private void end() {
        ended = true;
        Thread glThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                graphics.onDrawFrame(gl10);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GLThread");
        glThread.start();
        controller.pause().stop().destroy();
        glThread.interrupt();
        try {
            glThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The user leaves the app for another one and comes back to it. */
    public void awayAndBack() {
        // libGDX waits for the GL thread to take the pause; here that thread is the main looper, so
        // the wait runs out (4 s) and the next frame takes it.
        ActivityController<? extends Activity> front = activities.isEmpty() ? controller : controllers.get(activities.get(activities.size() - 1));
        front.pause().stop();
        frames(1);
        front.restart().resume();
        frames(2);
    }

    /** Plays on until find gives an actor, for at most this many seconds of real time; that actor or null. */
    public Actor waitFor(String textOrClass, float seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (find(textOrClass) == null && System.nanoTime() < end) {
            frames(1);
        }
        return find(textOrClass);
    }

    public void waitSeconds(float seconds) {
        frames(Math.max(1, Math.round(seconds * 60)));
    }

    public Stage stage() {
        return GameApp.getInstance().getScreen();
    }

    /** A tap at stage coordinates (y up), as the screen lists them. */
    public void tap(float x, float y) {
        // quick in real time too: libGDX's gesture detector takes a touch held over 1.1 s for a long press
        Vector2 at = stage().stageToScreenCoordinates(new Vector2(x, y));
        touch(MotionEvent.ACTION_DOWN, at, 1);
        touch(MotionEvent.ACTION_UP, at, 2);
    }

    /** Taps the middle of the actor that find gives. */
    public void tap(String textOrClass) {
        Actor actor = find(textOrClass);
        if (actor == null) {
            throw new IllegalArgumentException("nothing shows " + textOrClass + " on\n" + screen());
        }
        Vector2 middle = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        tap(middle.x, middle.y);
    }

    /** The last visible actor drawn (the one on top) that shows this text or is of this simple class name; null before the game shows a stage. */
    public Actor find(String textOrClass) {
        return stage() == null ? null : find(stage().getRoot(), textOrClass);
    }

    private static Actor find(Group group, String key) {
        for (int i = group.getChildren().size - 1; i >= 0; i--) {
            Actor actor = group.getChildren().get(i);
            if (!actor.isVisible()) {
                continue;
            }
            Actor inside = actor instanceof Group ? find((Group) actor, key) : null;
            if (inside != null) {
                return inside;
            }
            if (key.equals(actor.getClass().getSimpleName()) || key.equals(textOf(actor))) {
                return actor;
            }
        }
        return null;
    }

    private static String textOf(Actor actor) {
        if (actor instanceof Label) {
            return ((Label) actor).getText().toString();
        } else if (actor instanceof TextField) {
            return ((TextField) actor).getText();
        } else if (actor instanceof TextButton) {
            return ((TextButton) actor).getText().toString();
        }
        return null;
    }

    public void drag(float x1, float y1, float x2, float y2) {
        Vector2 from = stage().stageToScreenCoordinates(new Vector2(x1, y1));
        Vector2 to = stage().stageToScreenCoordinates(new Vector2(x2, y2));
        touch(MotionEvent.ACTION_DOWN, from, 2);
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, from.cpy().lerp(to, i / 5f), 2);
        }
        touch(MotionEvent.ACTION_UP, to, 2);
    }

    /** A touch held at stage coordinates for 1.5 s of real time, as a long press. */
    public void hold(float x, float y) {
        Vector2 at = stage().stageToScreenCoordinates(new Vector2(x, y));
        touch(MotionEvent.ACTION_DOWN, at, 1);
        long end = System.nanoTime() + 1500000000L;
        while (System.nanoTime() < end) {
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, at, 2);
    }

    /** A touch to the front activity (a lesson's game, a page) or, with none, to the game. */
    private void touch(int action, Vector2 at, int framesAfter) {
        long now = SystemClock.uptimeMillis();
        // Unlike a real gesture, whose events share the down time of its first touch, each event
        // here gets a down time equal to its own event time, with one pointer at the given screen
        // point.
        MotionEvent event = MotionEvent.obtain(now, now, action, at.x, at.y, 0);
        if (activities.isEmpty()) {
            graphics.getView().dispatchTouchEvent(event);
        } else {
            activities.get(activities.size() - 1).dispatchTouchEvent(event);
        }
        event.recycle();
        frames(framesAfter);
    }

    /** Text typed into the focused field. */
    public void type(String text) {
        // The whole text arrives as one ACTION_MULTIPLE key event with KEYCODE_UNKNOWN, where a
        // keyboard sends a down and an up for each key.
        graphics.getView().dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, 0, 0));
        frames(2);
    }

    /** The back key, to the dialog in front, else to the front activity or, with none, to the game. */
    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (!activities.isEmpty()) {
            Activity front = activities.get(activities.size() - 1);
            // The front activity gets onBackPressed directly, with none of the back key events a
            // phone would send it first.
            front.onBackPressed();
        } else {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                graphics.getView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                frames(2);
            }
        }
        frames(2);
    }

    /** What the web view of the front activity does when the page it shows goes to this address. */
    public void followLink(String url) {
        WebView web = page();
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        frames(2);
    }

    /** Calls a method of the nativeAndroid bridge of the page in front as its script would; what it returns. */
    public Object js(String method, String... args) throws Exception {
        Object bridge = shadowOf(page()).getJavascriptInterface("nativeAndroid");
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length
                    && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = candidate.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
                }
                candidate.setAccessible(true);
                Object result = candidate.invoke(bridge, values);
                frames(2);
                return result;
            }
        }
        throw new IllegalArgumentException("no bridge method " + method + " of " + args.length + " arguments");
    }

    /** The web view of the page in front. */
    private WebView page() {
        return (WebView) front().findViewById(front().getResources().getIdentifier("can_content_view", "id", front().getContext().getPackageName()));
    }

    /** Clicks the view of the front activity or dialog with this id name. */
    public void click(String idName) {
        View root = front();
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        View view = root.findViewById(id != 0 ? id : root.getResources().getIdentifier(idName, "id", "android"));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        view.performClick();
        frames(2);
    }

    private View front() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).getWindow().getDecorView();
    }

    /** Brings up the activity started last, over the launcher; the launcher comes back when all are gone. */
    private void startActivities() {
        boolean covered = !activities.isEmpty();
        Activity from = activities.isEmpty() ? launcher : activities.get(activities.size() - 1);
        Intent intent = shadowOf(from).getNextStartedActivity();
        int requestCode = intent == null ? -1 : shadowOf(from).getNextStartedActivityForResult().requestCode;
        if (intent != null && from.getPackageManager().resolveActivity(intent, 0) != null) {
            ActivityInfo resolved = from.getPackageManager().resolveActivity(intent, 0).activityInfo;
            intent.setClassName(resolved.packageName, resolved.targetActivity != null ? resolved.targetActivity : resolved.name);
        }
        boolean toWeChat = intent != null && intent.getComponent() != null && WeChat.PACKAGE.equals(intent.getComponent().getPackageName());
        // An intent that resolves to no activity here is only recorded and nothing runs for it,
        // where a phone would open the app that handles it.
        if (intent != null && (intent.getComponent() == null || toWeChat)) {
            handedOn = intent;
            handedOnShown = false;
        }
        if (toWeChat) {
            WeChat.take(from, intent);
        } else if (intent != null && intent.getComponent() != null) {
            // the activity in front is covered
            (covered ? controllers.get(from) : controller).pause().stop();
            // The covered activity was paused and stopped just above, before this one is created;
            // on Android it is paused first but stopped only once the new one shows.
            ActivityController<? extends Activity> started = Robolectric.buildActivity(activityClass(intent), intent).setup();
            controllers.put(started.get(), started);
            activities.add(started.get());
            if (requestCode >= 0) {
                requestCodes.put(started.get(), requestCode);
            }
            covered = true;
        }
        // a finished activity leaves the screen (a lesson's GL thread, which its pause waits for, does not run here),
        // its result goes to the activity that started it for one, and an activity that comes to the front again resumes
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).isFinishing()) {
                Integer code = requestCodes.remove(activities.get(i));
                Activity finished = activities.remove(i);
                controllers.remove(finished);
                boolean uncovered = i == activities.size() && i > 0;
                if (uncovered) {
                    controllers.get(activities.get(i - 1)).restart();
                }
                if (code != null) {
                    try {
                        // When the finished activity was the first over the launcher, the launcher
                        // gets its result while still stopped, before the restart below, where
                        // Android delivers it after onStart and just before onResume.
                        ON_ACTIVITY_RESULT.invoke(i > 0 ? activities.get(i - 1) : launcher, code, shadowOf(finished).getResultCode(),
                                shadowOf(finished).getResultIntent());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
                if (uncovered) {
                    controllers.get(activities.get(i - 1)).resume();
                }
            }
        }
        if (covered && activities.isEmpty()) {
            // A lesson runs in a process of its own on a phone, and the launcher's keeps libGDX's statics; here the
            // lesson's game took them over, and libGDX's timer thread (long presses, delayed tasks) ended when it did.
            // The launcher gets them back (the next timer task starts a new thread) before what the gone activity
            // sent (its broadcasts, the provider's changes) arrives, and then it is back.
            Gdx.app = launcher;
            Gdx.input = launcher.getInput();
            Gdx.audio = launcher.getAudio();
            Gdx.files = launcher.getFiles();
            Gdx.graphics = graphics;
            Gdx.net = launcher.getNet();
            try {
                TIMER_THREAD.set(null, null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            controller.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What is on the screen: the front activity or dialog and its views, or the stage and its actors. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        View front = front();
        if (front != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            out.append(dialog != null && dialog.isShowing() ? dialog.getClass().getName()
                    : activities.get(activities.size() - 1).getClass().getName()).append('\n');
            views(front, out, "  ");
        } else if (stage() != null) {
            out.append(stage().getClass().getName()).append('\n');
            actors(stage().getRoot(), out, "  ");
        }
        if (handedOn != null && !handedOnShown) {
            handedOnShown = true;
            out.append("Handed to another app: ").append(handedOn).append('\n');
        }
        // a toast that showed since the last look
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            if (toast.getView() == null) {
                out.append("Toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
            } else {
                out.append("Toast\n");
                views(toast.getView(), out, "  ");
            }
        }
        return out.toString();
    }

    private static void views(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (!id.isEmpty() || view instanceof TextView) {
            out.append(indent).append(view.getClass().getSimpleName()).append(' ').append(id);
            if (view instanceof TextView) {
                out.append(" \"").append(((TextView) view).getText()).append('"');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    private static void actors(Group group, StringBuilder out, String indent) {
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) {
                continue;
            }
            Vector2 at = actor.localToStageCoordinates(new Vector2());
            out.append(indent).append(actor.getClass().getSimpleName());
            if (actor.getName() != null) {
                out.append(" '").append(actor.getName()).append('\'');
            }
            out.append(String.format(" (%.0f,%.0f %.0fx%.0f)", at.x, at.y, actor.getWidth() * actor.getScaleX(), actor.getHeight() * actor.getScaleY()));
            if (textOf(actor) != null) {
                out.append(" \"").append(textOf(actor)).append('"');
            }
            // the atlas region an image shows, as "select_head02"
            if (actor instanceof Image && ((Image) actor).getDrawable() instanceof TextureRegionDrawable
                    && ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion() instanceof TextureAtlas.AtlasRegion) {
                out.append(" [").append(((TextureAtlas.AtlasRegion) ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion()).name).append(']');
            }
            out.append('\n');
            if (actor instanceof Group && !(actor instanceof TextButton)) {
                actors((Group) actor, out, indent + "  ");
            }
        }
    }
}
