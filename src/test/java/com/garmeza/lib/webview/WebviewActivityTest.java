/*
 * Drives WebviewActivity the way the game reaches it: Garmeza.showWebView starts it by intent, and
 * each test builds the activity from that intent and runs its lifecycle. The tests check that the
 * activity hosts the SDK's page and that back, the page's exit and destroy close or detach it.
 * They also check that non-persistent mode rebuilds the page, how store links are opened, and how
 * rendering modes set the orientation. setUp starts the SDK and a plain game activity, and
 * tearDown restores persistence and stops the SDK.
 */
package com.garmeza.lib.webview;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.WebView;

import com.garmeza.Garmeza;
import com.garmeza.SdkRun;
import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.utils.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rewards.webapp.RewardsWebApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * Lists filled by the SDK's callbacks, such as achievement results and init events, as
     * returned by SdkRun.start.
     */
    private SdkRun.Events events;
    private Activity game;
    private Application app;

    @Before
    public void setUp() {
        events = SdkRun.start();
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // One test turns persistence off, and the flag is static, so it is set back to true before
        // the next test.
        Globals.webview_persistance_mode = true;
        Garmeza.onDestroy();
    }

    /** Garmeza.showWebView as the game calls it, then the activity it starts. */
    private ActivityController<WebviewActivity> openWebView() {
        Garmeza.showWebView(game);
        // The intent is started asynchronously, so this waits for it. peek leaves it queued and
        // the next line takes it off, so later getNextStartedActivity calls see only new intents.
        SdkRun.waitFor("web view intent", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the page is attached by the time this returns.
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup();
    }

    @Test
    public void showWebViewShowsThePageAndBackClosesIt() {
        // The achievement's result arrives first as success, and closing the web view later adds
        // closed to the same list.
        Garmeza.AchievementReached(game, "first-win", Garmeza.DEFAULT_POSITION, events);
        SdkRun.waitFor("achievement", () -> !events.achievement.isEmpty());
        ActivityController<WebviewActivity> controller = openWebView();
        WebviewActivity activity = controller.get();
        // The activity shows the SDK's existing page rather than a new WebView, inside its own
        // layout.
        assertSame(RewardsWebApp.page(), activity.webview);
        assertSame(activity.layout, activity.webview.getParent());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("[success, closed]", events.achievement.toString());

        // persistent mode keeps the page and only takes it out of the activity
        controller.pause().stop().destroy();
        assertNull(activity.webview.getParent());
        assertSame(activity.webview, RewardsWebApp.page());
    }

    @Test
    public void pagesExitClosesTheWebViewAndPauseResumeReachIt() {
        ActivityController<WebviewActivity> controller = openWebView();
        WebView page = controller.get().webview;
        // The activity passes its pause and resume on to the WebView.
        controller.pause();
        assertTrue(shadowOf(page).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(page).wasOnResumeCalled());

        // The page's exit request is handled by posted work, so runFor lets it run before the
        // check.
        RewardsWebApp.exit();
        SdkRun.runFor(100);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void closingRebuildsThePageWhenNotPersistent() {
        // With persistence off, destroy also destroys the WebView and the SDK loads a new page. A
        // second init event marks that reload.
        Globals.webview_persistance_mode = false;
        ActivityController<WebviewActivity> controller = openWebView();
        WebView first = controller.get().webview;
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        assertTrue(shadowOf(first).wasDestroyCalled());
        SdkRun.waitFor("page reloaded", () -> events.init.size() == 2);
        assertNotSame(first, RewardsWebApp.page());
        assertNotSame(first, GarmezaManager.getInstance().getWebview());
    }

    @Test
    public void appStoreUrlOpensTheMarketOrElseTheBrowser() {
        ActivityController<WebviewActivity> controller = openWebView();
        RewardsWebApp.appStoreURL("https://store.example/app?id=com.example.game");
        SdkRun.runFor(100);
        assertEquals(Uri.parse("market://details?id=com.example.game"),
                shadowOf(controller.get()).getNextStartedActivity().getData());

        // no market app: only a browser takes the store's web page
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.example.game");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With activity checks on, starting an intent that nothing resolves throws. Only the
        // browser is registered for the Play web address, so the market intent fails and the
        // activity falls back to the web address.
        shadowOf(app).checkActivities(true);
        RewardsWebApp.appStoreURL("https://store.example/app?id=com.example.game");
        SdkRun.runFor(100);
        assertEquals(web, shadowOf(controller.get()).getNextStartedActivity().getData());
    }

    @Test
    public void renderingModeSetsTheRequestedOrientation() {
        // A mode set before opening is applied when the activity is created.
        Garmeza.setRenderingMode(Garmeza.RENDER_LANDSCAPE);
        ActivityController<WebviewActivity> controller = openWebView();
        WebviewActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        RewardsWebApp.setRenderingMode("portrait");
        SdkRun.runFor(100);
        // A mode sent from the page takes effect when the activity handles the next configuration
        // change.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        Garmeza.setRenderingMode(Garmeza.RENDER_DEFAULT);
        // RENDER_DEFAULT is applied on resume and maps to the sensor orientation.
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }
}
