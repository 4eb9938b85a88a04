package com.garmeza.lib.window;

import android.app.Activity;
import android.view.Gravity;
import android.view.WindowManager;

import com.garmeza.Garmeza;
import com.garmeza.SdkRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Where GarmezaWindow.positionThisWindow puts the window for each placement of the body. */
@RunWith(RobolectricTestRunner.class)
public class WindowPositionTest {

    private static final String HTML = "<html><body><div id=\"banner\"></div></body></html>";

    @After
    public void tearDown() {
        Garmeza.onDestroy();
    }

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
        assertEquals(Gravity.toString(Gravity.TOP | Gravity.LEFT) + " 17,25", placed(game, "top: 20px; left: 10px;"));
        assertEquals(Gravity.toString(Gravity.TOP | Gravity.RIGHT) + " 17,25", placed(game, "top: 20px; right: 10px;"));
        assertEquals(Gravity.toString(Gravity.TOP | Gravity.CENTER_HORIZONTAL) + " 7,25", placed(game, "top: 20px;"));
        assertEquals(Gravity.toString(Gravity.BOTTOM | Gravity.LEFT) + " 17,35", placed(game, "bottom: 30px; left: 10px;"));
        assertEquals(Gravity.toString(Gravity.BOTTOM | Gravity.RIGHT) + " 17,35", placed(game, "bottom: 30px; right: 10px;"));
        assertEquals(Gravity.toString(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) + " 7,35", placed(game, "bottom: 30px;"));
        assertEquals(Gravity.toString(Gravity.CENTER_VERTICAL | Gravity.LEFT) + " 17,5", placed(game, "left: 10px;"));
        assertEquals(Gravity.toString(Gravity.CENTER_VERTICAL | Gravity.RIGHT) + " 17,5", placed(game, "right: 10px;"));
        assertEquals(Gravity.toString(Gravity.CENTER) + " 7,5", placed(game, ""));
    }
}
