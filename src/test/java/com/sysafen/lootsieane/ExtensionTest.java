/*
 * Drives Extension as the AIR runtime would: initialize, create a context, hand it an activity,
 * call its functions by key with FREObject arguments, and finally dispose. setUp only serves the
 * web app and connects the device. The SDK starts only when the init function runs with the key.
 */
package com.sysafen.lootsieane;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.garmeza.Garmeza;
import com.garmeza.SdkRun;
import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.webview.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import rewards.webapp.RewardsWebApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native extension as the AIR runtime drives it: context, functions by key, dispose. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {

    private Extension extension;
    private FREContext context;
    private Map<String, FREFunction> functions;

    @Before
    public void setUp() {
        SdkRun.serve();
        RewardsWebApp.connectDevice(RuntimeEnvironment.getApplication());
        extension = new Extension();
        extension.initialize();
        // The context type is not used: any type, including "other" below, returns this same
        // context.
        context = extension.createContext("ignored");
        context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        functions = context.getFunctions();
    }

    @After
    public void tearDown() {
        Garmeza.onDestroy();
    }

    private void initSdk() {
        // The key goes in as the first argument. The wait ends once the manager is running and the
        // web app has loaded.
        functions.get(InitFunction.KEY).call(context, new FREObject[] { FREObject.newObject(SdkRun.KEY) });
        SdkRun.waitFor("web app loaded", () -> GarmezaManager.isRunning()
                && GarmezaManager.getInstance().getGarmeza().isWebappLoaded());
    }

    @Test
    public void oneContextWithTheThreeFunctions() {
        assertSame(context, extension.createContext("other"));
        assertEquals("Extension", ((ExtensionContext) context).getIdentifier());
        // Init, show achievement and show web view are the three keys.
        assertEquals(3, functions.size());
    }

    @Test
    public void initFunctionStartsTheSdkWithTheKey() {
        initSdk();
        assertTrue(Garmeza.isRunning());
        // The first call the web app receives carries the key as appKey.
        assertTrue(RewardsWebApp.calls.get(0).contains("\"appKey\":\"" + SdkRun.KEY + "\""));
    }

    @Test
    public void showAchievementFunctionReportsTheAchievement() {
        initSdk();
        functions.get(ShowAchievementFunction.KEY).call(context, new FREObject[] { FREObject.newObject("first-win") });
        SdkRun.waitFor("achievement reached", () -> RewardsWebApp.reached.contains("first-win"));
    }

    @Test
    public void showWebViewFunctionStartsTheWebView() {
        initSdk();
        // The web view function takes no arguments, and runFor lets the posted start of
        // WebviewActivity happen.
        functions.get(ShowWebViewFunction.KEY).call(context, new FREObject[0]);
        SdkRun.runFor(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void callsWithoutArgumentAreCaughtAndLogged() {
        // With no arguments, both functions return null instead of throwing, and the SDK stays
        // stopped.
        assertNull(functions.get(InitFunction.KEY).call(context, new FREObject[0]));
        assertNull(functions.get(ShowAchievementFunction.KEY).call(context, new FREObject[0]));
        assertFalse(Garmeza.isRunning());
        // Each function logs under its own tag, and the second entry holds the error text. For
        // show achievement, that text reports the out-of-bounds index into the empty argument
        // array.
        assertEquals("ERROR", ShadowLog.getLogsForTag("Extension.initFunctionKey").get(1).msg);
        assertTrue(ShadowLog.getLogsForTag("Extension.showAchievementFunctionKey").get(1).msg.contains("out of bounds"));
    }

    @Test
    public void disposeShutsTheSdkDown() {
        initSdk();
        // Disposing the extension stops the running SDK.
        extension.dispose();
        assertFalse(Garmeza.isRunning());
    }
}
