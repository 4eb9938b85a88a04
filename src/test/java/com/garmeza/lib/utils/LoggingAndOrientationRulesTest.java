/*
 * Checks three pieces of static SDK behaviour. The first is how each logging level sets one flag
 * per part of the SDK in Globals. The second is how Logs filters messages by LOG_LEVEL and passes
 * them to a callback and its buffer. The third is how GarmezaScreenOrientation turns a rendering
 * mode into the activity's requested orientation. The Globals flags, the log callback and
 * Logs.LOG_LEVEL are all static, so every test restores what it changes.
 */
package com.garmeza.lib.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.garmeza.lib.device.GarmezaScreenOrientation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggingAndOrientationRulesTest {

    @After
    public void tearDown() {
        // The log flags and the callback live in static fields that outlive a test, so resetting
        // them here stops one test's VERBOSE setting or collecting callback from leaking into the
        // next.
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.DISABLED);
        Logs.setLogCallback(null);
    }

    /**
     * Joins the five flags in a fixed order: basic, JavaScript, parser, render, animation. Each
     * digit in the expected strings below therefore names one part, and the assertions expect each
     * flag to print as a single 0 or 1.
     */
    private static String levels() {
        return "" + Globals.debugLevel + Globals.debugJavascriptLevel + Globals.debugParserLevel
                + Globals.debugRenderLevel + Globals.debugAnimationLevel;
    }

    @Test
    public void eachLogLevelSwitchesItsPartOfTheSdk() {
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.VERBOSE);
        assertEquals("11111", levels());
        // Starting from all on, clearing basic (first digit) and render (fourth digit) leaves
        // 01101, so each level changes only its own flag.
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.DISABLE_BASIC_LOGGING);
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.DISABLE_RENDER_LOGGING);
        assertEquals("01101", levels());
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.DISABLE_JAVASCRIPT_LOGGING);
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.DISABLE_PARSER_LOGGING);
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.DISABLE_ANIMATION_LOGGING);
        assertEquals("00000", levels());
        // From all off, enabling basic and animation sets just the first and last digits, giving
        // 10001.
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.ENABLE_BASIC_LOGGING);
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.ENABLE_ANIMATION_LOGGING);
        assertEquals("10001", levels());
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.ENABLE_JAVASCRIPT_LOGGING);
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.ENABLE_PARSER_LOGGING);
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.ENABLE_RENDER_LOGGING);
        assertEquals("11111", levels());
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.DISABLED);
        assertEquals("00000", levels());
        // The level's toString is expected in sentence case, not as the constant's name.
        assertEquals("Enable_basic_logging", Globals.GARMEZA_LOGGING_LEVEL.ENABLE_BASIC_LOGGING.toString());
    }

    @Test
    public void logsReachTheBufferOnlyAtTheirLevelAndWithACallback() {
        // LOG_LEVEL is a plain static field, so it is saved here and restored in finally; an
        // exception inside the block then cannot leave a changed level for later tests.
        int level = Logs.LOG_LEVEL;
        List<String> events = new ArrayList<String>();
        try {
            // Logged before any callback is set: the later assertions show this message reaches
            // neither the list nor the buffer.
            Logs.e("t", "unheard");
            Logs.setLogCallback(events::add);
            // At INFO, error, warning and info pass while debug and verbose are dropped. Raising
            // the level to VERB afterwards lets the later verbose message through.
            Logs.LOG_LEVEL = Logs.INFO;
            Logs.e("t", "error");
            Logs.w("t", "warning");
            Logs.i("t", "info");
            Logs.d("t", "debug");
            Logs.v("t", "verbose");
            Logs.LOG_LEVEL = Logs.VERB;
            Logs.v("t", "verbose now");
        } finally {
            Logs.LOG_LEVEL = level;
        }
        assertEquals("[error, warning, info, verbose now]", events.toString());
        String dump = Logs.getBufferDump();
        // Messages are stored one per line in the order they were logged. Only the tail is
        // checked, since the dump may hold earlier lines.
        assertTrue(dump.endsWith("\nerror\nwarning\ninfo\nverbose now"));
        assertTrue(!dump.contains("unheard"));
    }

    @Test
    public void renderingModesMapToActivityOrientations() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GarmezaScreenOrientation orientation = new GarmezaScreenOrientation();
        // A new instance starts in automatic mode.
        assertEquals(GarmezaScreenOrientation.SCREEN_AUTO, orientation.getOrientationState());

        // Mode names match regardless of case ("Portrait" against "landscape"). An unknown name
        // such as "sideways" falls back to the sensor orientation, just as "automatic" does.
        String[] modes = { "Portrait", "landscape", "automatic", "sideways" };
        int[] expected = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_SENSOR };
        for (int i = 0; i < modes.length; i++) {
            orientation.setRequestedScreenOrientation(modes[i]);
            orientation.renderScreenWith(activity);
            assertEquals(modes[i], expected[i], activity.getRequestedOrientation());
        }
        // The int overload takes the same constants, and an unknown value such as 99 also ends at
        // the sensor orientation.
        orientation.setRequestedScreenOrientation(GarmezaScreenOrientation.SCREEN_LANDSCAPE);
        orientation.renderScreenWith(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        orientation.setRequestedScreenOrientation(99);
        orientation.renderScreenWith(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        // Passes only if rendering with no activity returns without throwing.
        orientation.renderScreenWith(null);
    }
}
