/*
 * Checks the achievement notification flow end to end under Robolectric. Each test starts the SDK
 * with the served key and the "first-win" achievement through SdkRun.start and calls
 * Garmeza.AchievementReached against a fresh activity. It then runs the main looper until the
 * window appears, checking the page calls the web app records and the callbacks the Events object
 * collects. tearDown stops the SDK so the next test's init starts clean.
 */
package com.garmeza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeza.lib.webview.WebviewActivity;
import com.garmeza.lib.window.GarmezaWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rewards.webapp.RewardsWebApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {

    private SdkRun.Events events;
    private Activity game;

    @Before
    public void setUp() {
        events = SdkRun.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Garmeza.onDestroy();
    }

    /**
     * Waits until the newest dialog is a GarmezaWindow that is showing and returns it; if some
     * other dialog is shown later, the wait runs until it times out.
     */
    private static GarmezaWindow waitForWindow() {
        SdkRun.waitFor("window", () -> ShadowDialog.getLatestDialog() instanceof GarmezaWindow
                && ShadowDialog.getLatestDialog().isShowing());
        return (GarmezaWindow) ShadowDialog.getLatestDialog();
    }

    private static ViewGroup container(Dialog window) {
        // The view tagged 0 is the window's clickable container, which holds the three sections
        // checked below.
        return (ViewGroup) window.getWindow().getDecorView().findViewWithTag(0);
    }

    @Test
    public void confirmedAchievementShowsDrawnWindowThatAnimatesAndCloses() {
        Garmeza.AchievementReached(game, "first-win", Garmeza.BOTTOM_RIGHT_POSITION, events);
        GarmezaWindow window = waitForWindow();
        // So far there is one success callback, and the page was asked for the notification CSS
        // with the bottom-right location that BOTTOM_RIGHT_POSITION maps to.
        assertEquals("[success]", events.achievement.toString());
        assertEquals("[first-win]", RewardsWebApp.reached.toString());
        assertTrue(RewardsWebApp.calls.contains("getViewCSS({\"id\":\"notification\",\"location\":\"bottomRight\"})"));

        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, window.getWindow().getAttributes().gravity);
        assertEquals(320, window.getWindow().getAttributes().width);
        ViewGroup sections = container(window);
        assertEquals(3, sections.getChildCount());
        TextView title = (TextView) sections.findViewWithTag(310);
        assertEquals("First win", title.getText().toString());
        ImageView badge = (ImageView) sections.findViewWithTag(210);
        // The badge image arrives after the window does, so the test waits for its drawable to
        // become a bitmap before checking its 60-pixel width.
        SdkRun.waitFor("sprite frame", () -> badge.getDrawable() instanceof BitmapDrawable);
        assertEquals(60, ((BitmapDrawable) badge.getDrawable()).getBitmap().getWidth());

        // the translate keyframe moves the window while the animation runs, then it closes itself
        SdkRun.waitFor("window to move", () -> window.getWindow().getAttributes().y != 24);
        SdkRun.waitFor("window to close", () -> !window.isShowing());
        // Closing on its own adds no callback, so the list still holds only the success.
        assertEquals("[success]", events.achievement.toString());
    }

    @Test
    public void clickOnWindowRunsItsOnClickInThePage() {
        // This achievement's onClick is "showWebView", so a click is passed to the page instead of
        // being handled in the window.
        RewardsWebApp.defineAchievement(SdkRun.KEY, "collector", "Collector", "showWebView");
        Garmeza.AchievementReached(game, "collector", Garmeza.TOP_LEFT_POSITION, events);
        GarmezaWindow window = waitForWindow();

        container(window).performClick();
        // The click reports expanded at once; the page call and the web view start come later,
        // which is why the test waits for them.
        assertEquals("[success, expanded]", events.achievement.toString());
        SdkRun.waitFor("web view", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(RewardsWebApp.calls.contains("showWebView({})"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        SdkRun.waitFor("window to close", () -> !window.isShowing());
    }

    @Test
    public void clickOnWindowWithoutOnClickOpensTheWebView() {
        Garmeza.AchievementReached(game, "first-win", Garmeza.TOP_LEFT_POSITION, events);
        GarmezaWindow window = waitForWindow();

        container(window).performClick();
        // With no onClick defined, 100 ms of looper time is enough for the click to open the web
        // view and close the window.
        SdkRun.runFor(100);
        assertEquals("[success, expanded]", events.achievement.toString());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(window.isShowing());
    }

    @Test
    public void undefinedAchievementFails() {
        Garmeza.AchievementReached(game, "no-such-id", Garmeza.TOP_LEFT_POSITION, events);
        SdkRun.waitFor("callback", () -> !events.achievement.isEmpty());
        assertEquals("[failed]", events.achievement.toString());
        // A failed achievement opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void twoArgumentFormShowsTheWindowAtTheDefaultPosition() {
        Garmeza.AchievementReached(game, "first-win");
        GarmezaWindow window = waitForWindow();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, window.getWindow().getAttributes().gravity);
        // The two-argument form passes no callback, so the recorder stays empty; TOP with
        // CENTER_HORIZONTAL is the default position.
        assertEquals("[]", events.achievement.toString());
    }

    @Test
    public void disabledHookWindowParsesTheNotificationWithoutWindowUntilDefault() {
        Garmeza.setConfiguration(Garmeza.GARMEZA_CONFIGURATION.DISABLE_IN_GAME_HOOK_WINDOW);
        Garmeza.AchievementReached(game, "first-win", Garmeza.TOP_LEFT_POSITION, events);
        // With the window disabled, the notification CSS is still fetched and success is still
        // reported, and 300 ms more shows that no dialog appears late.
        SdkRun.waitFor("notification CSS", () -> RewardsWebApp.calls.toString().contains("getViewCSS"));
        SdkRun.runFor(300);
        assertEquals("[success]", events.achievement.toString());
        assertNull(ShadowDialog.getLatestDialog());

        // The configuration stays set between calls, so it is put back to DEFAULT before the
        // window is expected again.
        Garmeza.setConfiguration(Garmeza.GARMEZA_CONFIGURATION.DEFAULT);
        Garmeza.AchievementReached(game, "first-win", Garmeza.TOP_LEFT_POSITION, events);
        assertNotNull(waitForWindow());
    }
}
