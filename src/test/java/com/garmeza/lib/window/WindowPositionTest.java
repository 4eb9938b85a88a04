/*
 * Shows GarmezaWindow dialogs built from HTML and CSS and reads back each window's gravity and
 * offsets. It then checks how GarmezaWindowManager handles show and close calls made off the main
 * thread, and that a window built while the SDK is stopped draws nothing.
 */
package com.garmeza.lib.window;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.WindowManager;

import com.garmeza.Garmeza;
import com.garmeza.SdkRun;
import com.garmeza.lib.GarmezaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Where GarmezaWindow puts the window for each placement of the body, and when it shows or closes. */
@RunWith(RobolectricTestRunner.class)
public class WindowPositionTest {

    private static final String HTML = "<html><body><div id=\"banner\"></div></body></html>";

    @After
    public void tearDown() {
        Garmeza.onDestroy();
    }

    /**
     * Each body is 300 by 90 with 5px vertical and 7px horizontal padding. The window is shown
     * only long enough to read its layout attributes, then dismissed.
     */
    private static String placed(Activity activity, String placement) {
        String css = "<style>body { width: 300px; height: 90px; padding: 5px 7px; " + placement
                + " } #banner { width: 100%; height: 100%; }</style>";
        GarmezaWindow window = new GarmezaWindow(activity, HTML, css);
        window.show();
        WindowManager.LayoutParams attributes = window.getWindow().getAttributes();
        window.dismiss();
        return Gravity.toString(attributes.gravity) + " " + attributes.x + "," + attributes.y;
    }

    @Test
    public void gravityAndOffsetFollowTheBodysEdges() {
        SdkRun.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // An edge given in the CSS picks that side's gravity, and the offset is the edge distance
        // plus the padding on that axis: top 20 + 5 = 25, left 10 + 7 = 17.
        assertEquals(Gravity.toString(Gravity.TOP | Gravity.LEFT) + " 17,25", placed(game, "top: 20px; left: 10px;"));
        assertEquals(Gravity.toString(Gravity.TOP | Gravity.RIGHT) + " 17,25", placed(game, "top: 20px; right: 10px;"));
        // With no horizontal edge the window centres horizontally, and x is only the padding, 7.
        assertEquals(Gravity.toString(Gravity.TOP | Gravity.CENTER_HORIZONTAL) + " 7,25", placed(game, "top: 20px;"));
        // bottom 30 + 5 gives a y of 35, and right uses the same 17 as left.
        assertEquals(Gravity.toString(Gravity.BOTTOM | Gravity.LEFT) + " 17,35", placed(game, "bottom: 30px; left: 10px;"));
        assertEquals(Gravity.toString(Gravity.BOTTOM | Gravity.RIGHT) + " 17,35", placed(game, "bottom: 30px; right: 10px;"));
        assertEquals(Gravity.toString(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) + " 7,35", placed(game, "bottom: 30px;"));
        // With no vertical edge the window centres vertically, and y is only the padding, 5.
        assertEquals(Gravity.toString(Gravity.CENTER_VERTICAL | Gravity.LEFT) + " 17,5", placed(game, "left: 10px;"));
        assertEquals(Gravity.toString(Gravity.CENTER_VERTICAL | Gravity.RIGHT) + " 17,5", placed(game, "right: 10px;"));
        assertEquals(Gravity.toString(Gravity.CENTER) + " 7,5", placed(game, ""));
    }

    private static int windowsShowing() {
        int showing = 0;
        // getShownDialogs also lists dialogs that were dismissed, so only GarmezaWindows that are
        // still showing are counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            showing += dialog instanceof GarmezaWindow && dialog.isShowing() ? 1 : 0;
        }
        return showing;
    }

    @Test
    public void windowsShownFromAnotherThreadReplaceEachOtherAndCloseBeforeShowing() throws Exception {
        SdkRun.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GarmezaWindowManager windows = GarmezaManager.getInstance().getGarmeza().getLwm();
        windows.setActivityContext(game);
        String css = "<style>body { width: 300px; height: 90px; } #banner { width: 100%; height: 100%; }</style>";

        // Off the main thread, showWindow only posts its work, so nothing shows until the main
        // looper idles. Of the two windows requested, only one is left showing.
        Thread twice = new Thread(() -> {
            windows.showWindow(HTML, css);
            windows.showWindow(HTML, css);
        });
        twice.start();
        twice.join();
        ShadowLooper.idleMainLooper();
        assertEquals(1, windowsShowing());

        windows.closeWindow();
        Thread once = new Thread(() -> windows.showWindow(HTML, css));
        once.start();
        once.join();
        // Close is called before the looper has run the posted show, and after idling nothing is
        // showing.
        windows.closeWindow();
        ShadowLooper.idleMainLooper();
        assertEquals(0, windowsShowing());
    }

    @Test
    public void windowForAPageReferenceWhileTheSdkIsStoppedDrawsNothing() {
        // The SDK is not started in this test, and afterwards the window's decor holds no view
        // tagged with the Integer 0.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GarmezaWindow window = new GarmezaWindow(game, HTML);
        window.show();
        assertNull(window.getWindow().getDecorView().findViewWithTag(0));
        window.dismiss();
    }
}
