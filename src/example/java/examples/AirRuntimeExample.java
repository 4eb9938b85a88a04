/*
 * Drives the extension the way its host runtime would, printing each step. It sets up the served
 * key and achievement, launches a bare activity, builds the extension context and calls its three
 * functions through the map that getFunctions returns. Each call only starts work on the SDK's
 * threads, so every step waits with SdkRun.waitFor for a visible result before the next one: the
 * web app loaded, the notification window showing, the web view activity started and the
 * notification closed again. Disposing the extension comes last.
 */
package examples;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.garmeza.Garmeza;
import com.garmeza.SdkRun;
import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.window.GarmezaWindow;
import com.sysafen.lootsieane.Extension;
import com.sysafen.lootsieane.InitFunction;
import com.sysafen.lootsieane.ShowAchievementFunction;
import com.sysafen.lootsieane.ShowWebViewFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import rewards.webapp.RewardsWebApp;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Adobe AIR runtime's part for the native extension, under Robolectric: it launches an
 * activity for the extension to run in, loads the extension, hands its context that activity,
 * calls the three functions by key and disposes the extension. The rewards web app stand-in
 * (stubs/webapp) answers the SDK. Run: mvn -q test -Dtest=AirRuntimeExample
 */
@RunWith(RobolectricTestRunner.class)
public class AirRuntimeExample {

    private static final String APP_KEY = "demo-app-key";

    private static void say(String line) {
        System.out.println(line);
    }

    @Test
    public void run() {
        // Clears what earlier runs left in the web app before this run's key and achievement are
        // defined.
        RewardsWebApp.reset();
        RewardsWebApp.serveKey(APP_KEY, true);
        RewardsWebApp.defineAchievement(APP_KEY, "first-win", "First win", null);
        Application app = RuntimeEnvironment.getApplication();
        RewardsWebApp.connectDevice(app);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        say("runtime: launched " + activity.getClass().getName());
        Extension extension = new Extension();
        // initialize runs before createContext, and the context gets its activity before any
        // function is called.
        extension.initialize();
        FREContext context = extension.createContext("");
        context.setActivity(activity);
        Map<String, FREFunction> functions = context.getFunctions();
        say("runtime: context functions " + functions.keySet());

        functions.get(InitFunction.KEY).call(context, new FREObject[] { FREObject.newObject(APP_KEY) });
        // The achievement call waits until the web app has loaded, because GarmezaInitTest shows
        // that in persistent mode a call made before then is refused.
        SdkRun.waitFor("the web app", () -> GarmezaManager.getInstance().getGarmeza().isWebappLoaded());
        say(InitFunction.KEY + "(" + APP_KEY + "): SDK running " + Garmeza.isRunning() + ", web app "
                + GarmezaManager.getInstance().getGarmeza().getURL());

        functions.get(ShowAchievementFunction.KEY).call(context, new FREObject[] { FREObject.newObject("first-win") });
        SdkRun.waitFor("the notification", () -> ShadowDialog.getLatestDialog() instanceof GarmezaWindow
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog window = ShadowDialog.getLatestDialog();
        // Tag 310 is the view that AchievementTest reads as the achievement's title, here "First
        // win".
        TextView title = (TextView) window.getWindow().getDecorView().findViewWithTag(310);
        say(ShowAchievementFunction.KEY + "(first-win): notification window opened, showing \"" + title.getText() + "\"");

        functions.get(ShowWebViewFunction.KEY).call(context, new FREObject[0]);
        // peek leaves the started intent queued, so getNextStartedActivity below still finds it.
        SdkRun.waitFor("the web view", () -> shadowOf(app).peekNextStartedActivity() != null);
        say(ShowWebViewFunction.KEY + "(): started " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The notification closes on its own after its animation, so dispose runs only after every
        // window this run opened is gone.
        SdkRun.waitFor("the notification to close", () -> !window.isShowing());
        extension.dispose();
        say("runtime: extension disposed, SDK running " + Garmeza.isRunning());
    }
}
