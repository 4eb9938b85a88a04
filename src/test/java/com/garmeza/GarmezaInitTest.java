/*
 * Covers the SDK's start and stop paths. These include init with a served, refused or disabled
 * key, init with and without a callback, and the offline fallback to the default web app. Other
 * tests check the page replies that decide success or failure, and which calls are refused after
 * onDestroy. The tests share the SDK's static state, so tearDown stops the SDK and restores
 * persistent webview mode, which one test turns off, before the next test runs.
 */
package com.garmeza;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.ValueCallback;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.net.IndexJsonParsing;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.webapp.GarmezaJSCommandQueue;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import rewards.webapp.RewardsWebApp;
import rewards.webapp.WebAppShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GarmezaInitTest {

    @After
    public void tearDown() {
        Globals.webview_persistance_mode = true;
        Garmeza.onDestroy();
    }

    @Test
    public void initWithServedKeySucceedsRunsAndPrefetchesRewards() {
        SdkRun.serve();
        RewardsWebApp.addReward(SdkRun.KEY, RewardsWebApp.assetUrl(RewardsWebApp.REWARD));
        SdkRun.Events events = SdkRun.init(SdkRun.KEY);
        SdkRun.waitFor("init callback", () -> !events.init.isEmpty());
        assertEquals("[success]", events.init.toString());
        assertTrue(Garmeza.isRunning());
        // The first recorded page call carries the key as its appKey field.
        assertTrue(RewardsWebApp.calls.get(0).contains("\"appKey\":\"" + SdkRun.KEY + "\""));
        // Waits until the reward image added above has been fetched from the served assets, which
        // shows that init prefetches rewards.
        SdkRun.waitFor("reward image", () -> RewardsWebApp.served.contains("/" + RewardsWebApp.REWARD));
        // the app is not debuggable, so its web contents can't be inspected
        assertFalse(WebAppShadow.contentsDebuggingEnabled);
    }

    private static int commandQueueThreads() {
        int count = 0;
        // Counts a live thread once if any frame of its stack belongs to GarmezaJSCommandQueue
        // itself; the break keeps a thread with several such frames from being counted twice.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(GarmezaJSCommandQueue.class.getName())) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void pageReportingInitializedAgainKeepsOneCommandQueue() throws Exception {
        SdkRun.Events events = SdkRun.start();
        int threads = commandQueueThreads();
        // When the page reports initialized a second time, the SDK runs its init callback again;
        // equal thread counts show that no second command queue was started.
        GarmezaManager.getInstance().getWebviewManager().getWebapp().callNativeFunction("initialized", new JSONArray().put(true));
        SdkRun.waitFor("second init callback", () -> events.init.size() == 2);
        assertEquals(threads, commandQueueThreads());
    }

    @Test
    public void indexThatIsNotJsonFallsBackToTheDefaultWebApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RewardsWebApp.connectDevice(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        // offline, the SDK fetches no index and starts no web view
        Garmeza.init(app, SdkRun.KEY);
        SdkRun.runFor(100);
        // The private jsonLookup is reached by reflection and given an HTML error page where the
        // index JSON would be; after that, the SDK's URL is the default web app's.
        Method lookup = IndexJsonParsing.class.getDeclaredMethod("jsonLookup", String.class);
        lookup.setAccessible(true);
        lookup.invoke(new IndexJsonParsing(), "<html>Service unavailable</html>");
        SdkRun.runFor(100);
        assertEquals("https://webapp.rewardsdk.example/prod-default/index.html", GarmezaManager.getInstance().getGarmeza().getURL());

        // with no web view, a call to the page is dropped instead of failing
        GarmezaManager.getInstance().getWebviewManager().callJSFunction("getViewHTML", "{}", null);
    }

    @Test
    public void initWithKeyTheWebAppRefusesFails() {
        SdkRun.serve();
        SdkRun.Events events = SdkRun.init("unknown-key");
        SdkRun.waitFor("init callback", () -> !events.init.isEmpty());
        assertEquals("[failure]", events.init.toString());
    }

    @Test
    public void disabledSdkFailsInitAndRefusesAchievements() {
        RewardsWebApp.reset();
        // The key is served with the SDK disabled, so init fails even though the achievement
        // exists.
        RewardsWebApp.serveKey(SdkRun.KEY, false);
        RewardsWebApp.defineAchievement(SdkRun.KEY, "first-win", "First win", null);
        SdkRun.Events events = SdkRun.init(SdkRun.KEY);
        SdkRun.waitFor("init callback", () -> !events.init.isEmpty());
        assertEquals("[failure]", events.init.toString());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // persistent mode: the web app never loaded, so the manager refuses the call
        Garmeza.AchievementReached(game, "first-win", Garmeza.DEFAULT_POSITION, events);
        // After 200 ms no callback at all has arrived, because the call was refused before it
        // reached the page.
        SdkRun.runFor(200);
        assertEquals("[]", events.achievement.toString());

        // Outside persistent mode the same call reports failed instead, and the page is never
        // asked for achievementReached.
        Globals.webview_persistance_mode = false;
        Garmeza.AchievementReached(game, "first-win", Garmeza.DEFAULT_POSITION, events);
        SdkRun.runFor(200);
        assertEquals("[failed]", events.achievement.toString());
        assertFalse(RewardsWebApp.calls.toString().contains("achievementReached"));
    }

    @Test
    public void initWithoutCallbackLoadsTheWebApp() {
        SdkRun.serve();
        RewardsWebApp.connectDevice(RuntimeEnvironment.getApplication());
        Garmeza.init(RuntimeEnvironment.getApplication(), SdkRun.KEY);
        // Without a callback, the only sign of success is the loaded web app.
        SdkRun.waitFor("web app loaded", () -> GarmezaManager.getInstance().getGarmeza().isWebappLoaded());
        assertTrue(Garmeza.isRunning());
    }

    @Test
    public void onDestroyStopsTheSdkAndInitWorksAgain() {
        SdkRun.start();
        Garmeza.onDestroy();
        assertFalse(Garmeza.isRunning());
        // onDestroy also drops the log buffer; a second start then succeeds, so stopping leaves no
        // state that blocks init.
        assertNull(GarmezaManager.getLogBuffer());

        SdkRun.Events again = SdkRun.start();
        assertEquals("[success]", again.init.toString());
        assertTrue(Garmeza.isRunning());
    }

    @Test
    public void callsAfterOnDestroyAreRefusedWithAnErrorLog() {
        SdkRun.start();
        Garmeza.onDestroy();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the log keeps only the messages logged after onDestroy.
        ShadowLog.clear();

        assertFalse(Garmeza.isRunning());
        Garmeza.AchievementReached(game, "first-win");
        Garmeza.AchievementReached(game, "first-win", Garmeza.TOP_LEFT_POSITION, new SdkRun.Events());
        Garmeza.showWebView(game);
        Garmeza.setRenderingMode(Garmeza.RENDER_PORTRAIT);
        Garmeza.setConfiguration(Garmeza.GARMEZA_CONFIGURATION.DISABLE_GPS);
        SdkRun.runFor(100);

        List<String> errors = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garmeza Routing Manager")) {
            // Each message is cut to its first 20 characters, or fewer if it is shorter, so
            // "AchievementReached:G" matches the message from either AchievementReached form.
            errors.add(item.msg.substring(0, Math.min(20, item.msg.length())));
        }
        assertTrue(errors.toString(), errors.contains("AchievementReached:G"));
        assertTrue(errors.contains("showWebView:WebApp n"));
        assertTrue(errors.contains("setRenderingMode:Gar"));
        assertTrue(errors.contains("setConfiguration SDK"));
        // The refused showWebView started no activity.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void initRepliesOtherThanTrueFailInit() {
        SdkRun.serve();
        SdkRun.Events events = SdkRun.init("unknown-key");
        SdkRun.waitFor("init callback", () -> !events.init.isEmpty());
        ShadowWebView page = shadowOf(RewardsWebApp.page());
        assertTrue(page.getLastEvaluatedJavascript().startsWith("init("));
        ValueCallback<String> initReply = page.getLastEvaluatedJavascriptCallback();

        // Replays replies to the init evaluation through its callback. An empty string and "true"
        // add no callback and leave the one failure, while null and "maybe" each add a failure,
        // for three in all.
        initReply.onReceiveValue("\"\"");
        initReply.onReceiveValue("\"true\"");
        assertEquals("[failure]", events.init.toString());
        initReply.onReceiveValue("null");
        initReply.onReceiveValue("\"maybe\"");
        assertEquals("[failure, failure, failure]", events.init.toString());
    }

    @Test
    public void apiSettingReplyEnablesOrDisablesTheSdk() {
        SdkRun.Events events = SdkRun.start();
        GarmezaManager.getInstance().getGarmeza().getApiSettingJS();
        ShadowWebView page = shadowOf(RewardsWebApp.page());
        assertEquals("getAPISetting('sdk.enabled')", page.getLastEvaluatedJavascript());
        ValueCallback<String> settingReply = page.getLastEvaluatedJavascriptCallback();
        // The page's own reply to the setting request adds the second success; the replays below
        // go straight to its callback.
        SdkRun.waitFor("web app's reply", () -> events.init.size() == 2);

        // The trace runs as follows: "false" adds a failure, null and an empty string add nothing
        // so the size stays 3, and "yes" adds a success.
        settingReply.onReceiveValue("\"false\"");
        assertEquals("[success, success, failure]", events.init.toString());
        settingReply.onReceiveValue("null");
        settingReply.onReceiveValue("\"\"");
        assertEquals(3, events.init.size());
        settingReply.onReceiveValue("\"yes\"");
        assertEquals("[success, success, failure, success]", events.init.toString());
    }
}
