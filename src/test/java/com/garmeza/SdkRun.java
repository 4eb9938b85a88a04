/*
 * Shared helpers for the SDK tests. serve prepares the web app with the test key and achievement,
 * init starts the SDK with a recording Events object, and start does both and waits. waitFor and
 * runFor advance the main looper so that callbacks posted by the SDK's background threads get
 * delivered.
 */
package com.garmeza;

import android.app.Application;

import com.garmeza.lib.window.observers.IAchievementReached;
import com.garmeza.lib.window.observers.IInitializationCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rewards.webapp.RewardsWebApp;

import static org.junit.Assert.assertTrue;

/** Test helpers: runs the main looper while the SDK's threads work, and records its callbacks. */
public final class SdkRun {

    public static final String KEY = "app-key-1";

    private SdkRun() {
    }

    /** Runs the main looper, in steps of its clock, until the condition holds or 20 s pass. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any looper step, so a condition that already holds
        // returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass advances the looper's clock by 50 ms and runs whatever falls due, then
            // sleeps 10 ms of real time so the SDK's own threads can make progress.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for about the given real time. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The deadline is in real time, while each pass advances the looper 50 ms for at least 10
        // ms of real time, so the looper clock can move well past millis.
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /** The web app serves KEY, SDK enabled, with the achievement "first-win". */
    public static void serve() {
        RewardsWebApp.reset();
        RewardsWebApp.serveKey(KEY, true);
        RewardsWebApp.defineAchievement(KEY, "first-win", "First win", null);
    }

    /** Connects the device and calls Garmeza.init with the key, without waiting. */
    public static Events init(String key) {
        Application app = RuntimeEnvironment.getApplication();
        RewardsWebApp.connectDevice(app);
        Events events = new Events();
        // Returns before init completes; callers wait on events.init themselves.
        Garmeza.init(app, key, events);
        return events;
    }

    /** Serves KEY and starts the SDK with it, waiting for its init callback. */
    public static Events start() {
        serve();
        Events events = init(KEY);
        waitFor("init callback", () -> !events.init.isEmpty());
        return events;
    }

    /** Records the SDK's init and achievement callbacks by name. */
    public static class Events implements IInitializationCallback, IAchievementReached {
        /**
         * Callbacks are stored as short names in call order, so tests compare a list's toString,
         * for example "[success, expanded]".
         */
        public final List<String> init = new ArrayList<String>();
        public final List<String> achievement = new ArrayList<String>();

        @Override public void onInitSuccess() { init.add("success"); }
        @Override public void onInitFailure() { init.add("failure"); }
        @Override public void onGarmezaBarClosed() { achievement.add("closed"); }
        @Override public void onGarmezaSuccess() { achievement.add("success"); }
        @Override public void onGarmezaFailed() { achievement.add("failed"); }
        @Override public void onGarmezaBarExpanded() { achievement.add("expanded"); }
    }
}
