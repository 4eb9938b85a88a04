package com.garmeza;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;

import com.garmeza.lib.window.GarmezaWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {

    @After
    public void tearDown() {
        Garmeza.onDestroy();
    }

    @Test
    public void confirmedAchievementShowsWindowThatAnimatesAndCloses() {
        SdkRun.Events events = SdkRun.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        Garmeza.AchievementReached(game, "first-win", Garmeza.TOP_LEFT_POSITION, events);
        SdkRun.waitFor("window", () -> ShadowDialog.getLatestDialog() instanceof GarmezaWindow
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[success]", events.achievement.toString());
        Dialog window = ShadowDialog.getLatestDialog();
        assertEquals(Gravity.TOP | Gravity.LEFT, window.getWindow().getAttributes().gravity);
        ViewGroup container = (ViewGroup) window.getWindow().getDecorView().findViewWithTag(0);
        System.out.println("sections " + container.getChildCount());
        SdkRun.waitFor("window to close", () -> !window.isShowing());
    }
}
