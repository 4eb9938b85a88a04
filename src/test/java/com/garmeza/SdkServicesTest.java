/*
 * Robolectric tests that drive the SDK end to end through the Garmeza facade, GarmezaManager and
 * the RewardsWebApp that records what the SDK sends it. They cover the GPS setting and location
 * reporting, the user-achievements reply, session metrics on pause and resume, and the log level,
 * log callback and log buffer. Each test starts the SDK through SdkRun and then blocks in
 * SdkRun.waitFor until a list it watches fills. tearDown destroys the SDK and resets the shared
 * logging settings, so a level or callback set by one test does not reach the next.
 */
package com.garmeza;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.device.Device;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rewards.webapp.RewardsWebApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {

    /**
     * onDestroy runs first, then the static log callback is cleared and logging is set to
     * DISABLED, because the logging tests raise the level and install callbacks.
     */
    @After
    public void tearDown() {
        Garmeza.onDestroy();
        Logs.setLogCallback(null);
        Globals.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.DISABLED);
    }

    /** Starts the SDK with GPS set as asked between Garmeza.init and the web app's load. */
    private static ShadowLocationManager startWithGps(Garmeza.GARMEZA_CONFIGURATION gps) {
        Application app = RuntimeEnvironment.getApplication();
        // The fine-location permission is granted and only GPS_PROVIDER is enabled, so a listener
        // the SDK registers can sit only on the GPS provider, which the tests count.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SdkRun.serve();
        SdkRun.Events events = SdkRun.init(SdkRun.KEY);
        Garmeza.setConfiguration(gps);
        SdkRun.waitFor("init", () -> !events.init.isEmpty());
        return locations;
    }

    @Test
    public void gpsOnSendsTheLocationFixToTheWebApp() throws Exception {
        ShadowLocationManager locations = startWithGps(Garmeza.GARMEZA_CONFIGURATION.ENABLE_GPS);
        // Exactly one GPS listener is expected once the SDK has started, and the device JSON has
        // no location key until a fix is delivered.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertFalse(Device.getJsonRepresentation().has("location"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.25);
        fix.setTime(System.currentTimeMillis());
        // a comma is the decimal mark here, but the coordinates keep a point
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            locations.simulateLocation(fix);
            SdkRun.waitFor("setLocation", () -> !RewardsWebApp.locations.isEmpty());

            // Both the web app and the device JSON get "latitude,longitude" with six decimals: 1.5
            // becomes 1.500000 and 2.25 becomes 2.250000, joined by a comma that must not be
            // confused with a German decimal comma.
            assertEquals("1.500000,2.250000", RewardsWebApp.locations.get(0).getString("location"));
            assertEquals("1.500000,2.250000", Device.getJsonRepresentation().getString("location"));
        } finally {
            // Restored in finally so a failed assertion does not leave GERMANY as the default
            // locale for later tests.
            Locale.setDefault(locale);
        }
        // After the one fix is delivered, no listener is left on any provider, so the SDK stops
        // listening after a single location.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsOffRegistersNoLocationListener() throws Exception {
        ShadowLocationManager locations = startWithGps(Garmeza.GARMEZA_CONFIGURATION.DISABLE_GPS);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // With GPS off the location key is still present, holding "-1.0,-1.0", a one-decimal form
        // unlike the six-decimal form of a real fix.
        assertEquals("-1.0,-1.0", Device.getJsonRepresentation().getString("location"));
    }

    @Test
    public void userAchievementsReplyReachesTheCallback() throws Exception {
        SdkRun.Events events = SdkRun.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Waiting for events.achievement makes sure the achievement is recorded before the test
        // asks for the list of achievements.
        Garmeza.AchievementReached(game, "first-win", Garmeza.DEFAULT_POSITION, events);
        SdkRun.waitFor("achievement", () -> !events.achievement.isEmpty());

        List<String> replies = new ArrayList<String>();
        // The reply arrives as a JSON string through the callback; the first entry of its
        // "achievements" array must carry the id given above and the title the web app returns for
        // it.
        GarmezaManager.getInstance().getUserAchievements(replies::add);
        SdkRun.waitFor("reply", () -> !replies.isEmpty());
        JSONObject reached = new JSONObject(replies.get(0)).getJSONArray("achievements").getJSONObject(0);
        assertEquals("first-win", reached.getString("id"));
        assertEquals("First win", reached.getString("title"));

        // a manager kept past onDestroy refuses the call
        GarmezaManager stopped = GarmezaManager.getInstance();
        // The manager kept in stopped outlives onDestroy; runFor(100) gives any late reply time to
        // arrive, and the list must still hold only the first reply.
        Garmeza.onDestroy();
        stopped.getUserAchievements(replies::add);
        SdkRun.runFor(100);
        assertEquals(1, replies.size());
    }

    @Test
    public void pauseAndResumeSendSessionMetrics() throws Exception {
        SdkRun.start();
        // Pausing then resuming must produce two metrics in this order: the session end first,
        // then the session begin.
        GarmezaManager.getInstance().onPause();
        GarmezaManager.getInstance().onResume();
        SdkRun.waitFor("metrics", () -> RewardsWebApp.userActivity.size() == 2);

        assertEquals("SessionEndTimestamp", RewardsWebApp.userActivity.get(0).getString("metric"));
        assertEquals("SessionBeginTimestamp", RewardsWebApp.userActivity.get(1).getString("metric"));
        // The begin metric carries value 1 and a time in seconds, since now is currentTimeMillis
        // divided by 1000, which must lie within 60 seconds of the test's clock.
        assertEquals(1, RewardsWebApp.userActivity.get(1).getInt("value"));
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(now - RewardsWebApp.userActivity.get(1).getLong("time")) < 60);
    }

    @Test
    public void logLevelCallbackAndBuffer() {
        // VERBOSE must leave debugLevel at 0, and it can be set before the SDK is started.
        Garmeza.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.VERBOSE);
        assertEquals(0, Globals.debugLevel);

        SdkRun.start();
        // ENABLE_PARSER_LOGGING sets debugParserLevel to 1 without changing debugLevel, so parser
        // logging is a separate switch.
        Garmeza.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.ENABLE_PARSER_LOGGING);
        assertEquals(1, Globals.debugParserLevel);
        assertEquals(0, Globals.debugLevel);

        List<String> events = new ArrayList<String>();
        GarmezaManager.getInstance().getGarmeza().setLogCallback(events::add);
        // All 30 error logs reach the callback, but the buffer keeps only the last 25: 30 − 25 =
        // 5, so it runs from "message 5" to "message 29". substring(1) drops the buffer's first
        // character before splitting on newlines, and each entry is the bare message with no tag.
        for (int i = 0; i < 30; i++) {
            Logs.e("test", "message " + i);
        }
        assertEquals(30, events.size());
        String[] buffer = GarmezaManager.getLogBuffer().substring(1).split("\n");
        assertEquals(25, buffer.length);
        assertEquals("message 5", buffer[0]);
        assertEquals("message 29", buffer[24]);
    }

    @Test
    public void pageLogCallsAreLoggedAtJavascriptLevel() {
        SdkRun.start();
        List<String> events = new ArrayList<String>();
        GarmezaManager.getInstance().getGarmeza().setLogCallback(events::add);
        // Logs.LOG_LEVEL is a static field, so its value is saved here and restored in finally
        // whatever the assertions do.
        int logLevel = Logs.LOG_LEVEL;
        Logs.LOG_LEVEL = 4;
        Garmeza.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.ENABLE_JAVASCRIPT_LOGGING);
        try {
            // A "log" call comes out with no level tag; debug, warn and error add their level in
            // upper case in parentheses. containsAll is used because other SDK logs may reach the
            // same callback.
            RewardsWebApp.log("log", "hello");
            RewardsWebApp.log("debug", "details");
            RewardsWebApp.log("warn", "careful");
            RewardsWebApp.log("error", "broken");
            SdkRun.runFor(100);
        } finally {
            Logs.LOG_LEVEL = logLevel;
        }
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList("<<<javascript<<<: hello",
                "<<<javascript<<<(DEBUG): details", "<<<javascript<<<(WARN): careful",
                "<<<javascript<<<(ERROR): broken")));
        // Once JavaScript logging is disabled, a page log must not appear anywhere in the
        // callback's text, even after 100 ms of running.
        Garmeza.setLogLevel(Globals.GARMEZA_LOGGING_LEVEL.DISABLE_JAVASCRIPT_LOGGING);
        events.clear();
        RewardsWebApp.log("log", "quiet");
        SdkRun.runFor(100);
        assertFalse(events.toString().contains("quiet"));
    }
}
