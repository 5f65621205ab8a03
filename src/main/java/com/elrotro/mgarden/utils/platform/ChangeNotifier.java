/*
 * Counts learning time per Application with a one-second daemon timer and notifies observers once
 * at five minutes left and once at time up. start and resume set flags and create the timer on
 * first use. stop and pause only clear flags, so the timer keeps ticking, and a tick counts only
 * while started or resumed, outside settings mode and with the limit on. Changing the limit or the
 * switch through the static setters resets the count.
 */
package com.elrotro.mgarden.utils.platform;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.utils.classdata.Prefs;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The learning-time limit of an Application. While the child is learning (started or resumed,
 * and not in the parent settings) the time counts; with the limit on (the parent's
 * "isCloseLearningControl" false) observers hear 0 when five minutes are left and 1 when the
 * time is up. Other values pass through notifyChanged (2 closes the video player).
 */
public class ChangeNotifier extends Observable {
    public static final int FIVE_MINUTES_LEFT = 0, TIME_UP = 1;
    static final long TICK = 1000L;

    /**
     * One notifier per Application; getInstance is synchronized for access to this map.
     */
    private static final Map<Application, ChangeNotifier> instances = new HashMap<>();

    private Timer timer;
    private boolean started, resumed, settingsMode;
    private long learnedMillis;
    private boolean warned, timeUp;

    public static synchronized ChangeNotifier getInstance(Application app) {
        ChangeNotifier notifier = instances.get(app);
        if (notifier == null) {
            notifier = new ChangeNotifier();
            instances.put(app, notifier);
        }
        return notifier;
    }

    /** What tells whether the child may still learn now. */
    public static ChangeNotifier getTimeChecker(Application app) {
        return getInstance(app);
    }

    public static void setLearnTime(Application app, int minutes) {
        Preferences prefs = Prefs.getPreferences();
        prefs.putInteger("learnTime", minutes);
        prefs.flush();
        getInstance(app).restart();
    }

    public static void setLearningControlClosed(Application app, boolean closed) {
        Preferences prefs = Prefs.getPreferences();
        prefs.putBoolean("isCloseLearningControl", closed);
        prefs.flush();
        getInstance(app).restart();
    }

    public static void notifyChanged(Application app, int what) {
        getInstance(app).setChanged();
        // Observable notifies only after setChanged and then clears the flag, so each call reaches
        // the observers once.
        getInstance(app).notifyObservers(what);
    }

    @Override
    public synchronized void setChanged() {
        // Overridden to make setChanged public; Observable declares it protected.
        super.setChanged();
    }

    public synchronized void start() {
        started = true;
        schedule();
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized void resume() {
        resumed = true;
        schedule();
    }

    public synchronized void pause() {
        resumed = false;
    }

    public synchronized void setSettingsMode(boolean settingsMode) {
        this.settingsMode = settingsMode;
    }

    /** True while the limit is off or learning time is left. */
    public synchronized boolean isTimeValid() {
        return isControlClosed() || learnedMillis < limitMillis();
    }

    /**
     * Defaults to true, so the limit is off until it is turned on.
     */
    private static boolean isControlClosed() {
        return Prefs.getPreferences().getBoolean("isCloseLearningControl", true);
    }

    private static long limitMillis() {
        // Defaults to 15 minutes: 15 × 60 × 1000 = 900000 ms.
        return Prefs.getPreferences().getInteger("learnTime", 15) * 60 * 1000L;
    }

    private synchronized void restart() {
        learnedMillis = 0;
        warned = false;
        timeUp = false;
    }

    private void schedule() {
        if (timer == null) {
            // A daemon thread, so it does not keep the process alive; it is created only once, on
            // the first start or resume.
            timer = new Timer("learning-time", true);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, so observers are called on that thread too.
                    tick(TICK);
                }
            }, TICK, TICK);
        }
    }

    /** Counts elapsed learning time and tells the observers when a threshold is passed. */
    synchronized void tick(long millis) {
        // Either started or resumed is enough for the time to count.
        if (!(started || resumed) || settingsMode || isControlClosed()) {
            return;
        }
        learnedMillis += millis;
        long left = limitMillis() - learnedMillis;
        // With 15 minutes this fires after 600 counted ticks (300000 ms left). A limit of 5
        // minutes or less warns on the first tick, and a limit of 0 skips the warning because left
        // is never above 0.
        if (!warned && left <= 5 * 60 * 1000L && left > 0) {
            warned = true;
            setChanged();
            notifyObservers(FIVE_MINUTES_LEFT);
        }
        // Fires once; only a restart through the setters lets it fire again.
        if (!timeUp && left <= 0) {
            timeUp = true;
            setChanged();
            notifyObservers(TIME_UP);
        }
    }
}
