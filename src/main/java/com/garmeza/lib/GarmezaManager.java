/*
 * Holds one GarmezaManager per process, created by init() after an OS check, and routes static
 * calls from the host app to the GarmezaEngine it owns. Most static entry points gate on
 * isRunning(). Achievement and web view calls also require isWebAppLoaded(), then post the engine
 * call to a Handler so it runs on a later pass of the calling thread's message loop. Instance
 * methods forward to the engine for session timing, location, user activity and web view access.
 * onDestroy() terminates the engine and clears the singleton, so isRunning() stays false until
 * init() runs again.
 */
package com.garmeza.lib;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.garmeza.Garmeza;
import com.garmeza.lib.observers.IGarmezaWebappResponseCallback;
import com.garmeza.lib.parser.NativeRenderManager;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;
import com.garmeza.lib.webview.WebviewManager;
import com.garmeza.lib.window.observers.IAchievementReached;
import com.garmeza.lib.window.observers.IInitializationCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton in front of GarmezaEngine. Static entry points check isRunning() first,
 * and on failure they log an error instead of throwing.
 */
public class GarmezaManager {

    /**
     * Overwritten on every init() call that passes the OS check, even when the singleton already
     * exists and keeps the callback it was first built with.
     */
    public static IInitializationCallback initcb;

    /**
     * Set only by init() and cleared by terminate(); getInstance() returns it, so null means not
     * yet initialized or already destroyed.
     */
    private static GarmezaManager garmezaManager = null;

    private Application garmezaAppcontext = null;

    private SharedPreferences garmezaPrefs = null;

    private GarmezaEngine garmeza = null;

    private String appKey;

    private static final String TAG = "Garmeza Routing Manager";

    /**
     * The engine is built inside this constructor, before init() stores the new object in
     * garmezaManager, so getInstance() still returns null while the engine's constructor runs.
     */
    private GarmezaManager(Application a, String ak, IInitializationCallback cb) {
        DebugLog("GarmezaManager");
        garmezaAppcontext = a;
        appKey = ak;
        garmezaPrefs = PreferenceManager
                .getDefaultSharedPreferences(garmezaAppcontext);
        garmeza = new GarmezaEngine(garmezaAppcontext, appKey,cb);
    }

    /**
     * When preInitializationChecks() fails, nothing is created beyond the error log. A second call
     * while an instance exists keeps the old application, key and engine.
     */
    public static void init(Application a, final String ak, IInitializationCallback cb) {
        if (preInitializationChecks() == true) {
            initcb = cb;
            if (garmezaManager != null) {
                DebugLog("Garmeza is already initialized");
            } else {
                garmezaManager = new GarmezaManager(a, ak, cb);
            }
        }
    }

    private static boolean preInitializationChecks() {

        boolean rc = true;
        // Devices below API 18 (JELLY_BEAN_MR2) are rejected, so init() leaves garmezaManager null
        // and every later isRunning() check fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logs.e(TAG,
                    "Garmeza Engine cannot be started as the device OS is not in the acceptable range ");
            rc = false;
        }
        return rc;
    }

    /**
     * Same flow as the four-argument overload below, but passes null for both location and
     * callback.
     */
    public static void AchievementReached(final Activity a,
                                          final String achievementId) {

        DebugLog("AchievementReached: %s", achievementId);
        // new Handler() binds to the Looper of the calling thread, so this must be called from a
        // thread that has one, such as the UI thread; the post defers the engine call to a later
        // message.
        Handler achievementReachedHandler = new Handler();
        if (!isWebAppLoaded()) {
            Logs.e(TAG,
                    "AchievementReached:Garmeza SDK is not running OOPS!!No further action required ABORTing ");
        } else {
            achievementReachedHandler.post(new Runnable() {
                public void run() {
                    DebugLog("GarmezaManager: handler starting Achievement reached in game hook");
                    getInstance().getGarmeza().achievementReached(a, achievementId, null,null);
                }
            });
        }
    }

    /**
     * Passes location and callback through to the engine unchanged once the web app check
     * succeeds.
     */
    public static void AchievementReached(final Activity a,
                                          final String achievementId, final String location, final IAchievementReached callback) {

        DebugLog("AchievementReached: %s", achievementId);
        Handler achievementReachedHandler = new Handler();
        if (!isWebAppLoaded()) {
            Logs.e(TAG,
                    "AchievementReached:Garmeza SDK is not running OOPS!!No further action required ABORTing ");
        } else {
            achievementReachedHandler.post(new Runnable() {
                public void run() {
                    DebugLog("GarmezaManager: handler starting Achievement reached in game hook");
                    getInstance().getGarmeza().achievementReached(a, achievementId,location,callback);
                }
            });

        }
    }

    public static void showWebView(final Activity a) {

        DebugLog("showWebView");
        Handler showWebviewHandler = new Handler();
        try {
            // The try covers only the check and the post; an exception thrown later inside run()
            // happens on the Handler's pass and is not caught here.
            if (!isWebAppLoaded()) {
                Logs.e(
                        TAG,
                        "showWebView:WebApp not loaded, No action is taken at this moment returning back");
            } else {

                showWebviewHandler.post(new Runnable() {
                    public void run() {
                        DebugLog("GarmezaManager: Handler starting the lootsiewebview");
                        getInstance().garmeza.displayWebview(a);
                    }
                });
            }
        } catch (Exception e) {
            Logs.e(TAG, "showWebView: unknown Exception: " + e.getMessage());
            e.printStackTrace();
        }

    }

    public static void setRenderingMode(int ScreenOrientation) {
        if (!isRunning()) {
            Logs.e(TAG,
                    "setRenderingMode:Garmeza SDK is not running OOPS!! NoAction is required!! ");
        } else {
            getInstance().getGarmeza().setScreenOrientation(ScreenOrientation);
        }
    }

    public static void setConfiguration(Garmeza.GARMEZA_CONFIGURATION garmezaConfiguration) {
        if (!isRunning()) {
            Logs.e(TAG, "setConfiguration SDK is not running OOPS!! NoAction is required!! ");
        } else {
            getInstance().getGarmeza().setConfiguration(garmezaConfiguration);
        }
    }


    /**
     * Logs an error on each false result, and callers such as isWebAppLoaded() may call this more
     * than once per check, so one failed call can write several error lines.
     */
    public static boolean isRunning() {
        boolean retCode = true;
        if (getInstance() == null) {
            retCode = false;
            Logs.e(TAG, "Garmeza Manager is not running !!!");
        } else if (getInstance().getGarmeza() == null) {
            retCode = false;
            Logs.e(TAG, "Garmeza Engine is not running !!!");
        }
        return retCode;
    }

    public static GarmezaManager getInstance() {
        return garmezaManager;
    }

    private static boolean isWebAppLoaded() {

        // Parsed as (isRunning() && persistent) ? engine.isWebappLoaded() : (!persistent &&
        // isRunning()). With persistence on, the engine's loaded flag decides; with it off,
        // running is enough; persistence on while not running gives false.
        return isRunning() && Globals.webview_persistance_mode ? getInstance()
                .getGarmeza().isWebappLoaded()
                : !Globals.webview_persistance_mode && isRunning();
    }

    /**
     * After this, getInstance() returns null and the static entry points log and return until
     * init() is called again.
     */
    public static void onDestroy() {
        if (isRunning()) {
            getInstance().terminate();
        }
    }

    public static void setLogLevel(Globals.GARMEZA_LOGGING_LEVEL loglevel) {

        DebugLog("setLogLevel");
        if (isRunning()) {

            getInstance().getGarmeza().setLogLevel(loglevel);
        }
    }

    /**
     * Returns null, not an empty string, when the SDK is not running.
     */
    public static String getLogBuffer() {
        return !isRunning() ? null : getInstance().getGarmeza()
                .getLogBuffer();
    }

    /**
     * Unlike the static methods, this has no isRunning() check, and the engine field is read when
     * the posted Runnable runs, not when start() is called.
     */
    public void start(final String webappURL) {

        Handler garmezaEngineStarter = new Handler();
        garmezaEngineStarter.post(new Runnable() {
            @Override
            public void run() {
                DebugLog("GarmezaManager: started garmeza handler");
                garmeza.start(webappURL);
            }
        });
    }

    public void getUserAchievements( IGarmezaWebappResponseCallback callback) {

        DebugLog("getUserAchievements");

        // With persistence off, a running SDK is enough. Otherwise the web app must also be
        // loaded. A failed check only logs, and the callback is never invoked.
        if((!Globals.webview_persistance_mode) && isRunning()){

            garmeza.getUserAchievements(callback);

        }
        else {
            if(!isRunning() || !isWebAppLoaded()){
                Logs.e(TAG, "Either Garmeza is not up and running or Webapp is not loaded!!Not taking any further action");
            }
            else {
                garmeza.getUserAchievements(callback);
            }
        }
    }

    /**
     * Builds {metric, time, value: 1}, where time is whole seconds since the epoch cast to int:
     * 1234567890123 ms gives 1234567890. A JSONException is printed and the possibly partial
     * object is still sent.
     */
    private void sendSessionTime(String metricName) {

        JSONObject jsonThing = new JSONObject();
        try {
            jsonThing.put("metric", metricName);
            jsonThing.put("time",
                    (int) (System.currentTimeMillis() / 1000));
            jsonThing.put("value", 1);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        sendUserActivity(jsonThing);
    }

    /**
     * Together with onResume() this brackets a session. Neither checks isRunning(), so both rely
     * on the engine field still being set.
     */
    public void onPause() {
        // log time at this moment
        sendSessionTime("SessionEndTimestamp");

    }

    public void onResume() {
        sendSessionTime("SessionBeginTimestamp");

    }

    private void sendUserActivity(JSONObject metric) {

        DebugLog("sendUserActivity");
        garmeza.sendUserActivity(metric);
    }

    /**
     * LocationUpdates calls this once, when its first fix arrives, with an object of the form
     * {location: "lat,lon"}.
     */
    public void setLocation(JSONObject location) {

        DebugLog("setLocation");
        garmeza.setLocation(location);
    }

    public void saveWebviewActivity(Activity a ) {
        DebugLog("saveWebviewActivity");
        if (!isRunning()) {
            Logs.e(TAG,
                    "saveWebviewActivity:Garmeza Engine not running , No action is taken at this moment returning back");
        } else {
            garmeza.saveCurrentlyRunningWebActivity(a);
        }
    }

    /**
     * Calls attachWebview() on the manager on every invocation; returns null when the engine is
     * not running.
     */
    public WebView getWebview() {
        WebView mWv = null;
        if (!isRunning()) {
            Logs.e(TAG,
                    "getWebview:Garmeza Engine not running , No action is taken at this moment returning back");
        } else {
            mWv = garmeza.getWebviewManager().attachWebview();
        }
        return mWv;
    }

    /**
     * In non-persistent mode the manager is destroyed and a fresh one started, so the next
     * getWebview() gets a new one. In persistent mode the web view is only detached, keeping the
     * loaded web app for reuse.
     */
    public void detachWebview() {
        if (!isRunning()) {
            Logs.e(TAG,
                    "getWebview:Garmeza Engine not running , No action is taken at this moment returning back");
        } else if (!Globals.webview_persistance_mode) {
            garmeza.getWebviewManager().destroy();
            garmeza.startWebviewManager();
        } else {
            garmeza.getWebviewManager().detachWebview();
        }

    }

    public WebviewManager getWebviewManager() {
        WebviewManager webviewManager = null;
        if (!isRunning()) {
            Logs.e(TAG,
                    "getWebviewManager:Garmeza Engine not running , No action is taken at this moment returning back");
        } else {
            webviewManager = garmeza.getWebviewManager();
        }
        return webviewManager;
    }

    public NativeRenderManager getNativeRenderManager() {

        NativeRenderManager renderManager = null;
        if (!isRunning()) {
            Logs.e(TAG,
                    "getNativeRenderManager:Garmeza Engine not running , No action is taken at this moment returning back");
        } else {
            renderManager = garmeza.getRenderManager();
        }

        return renderManager;

    }

    public GarmezaEngine getGarmeza() {
        return garmeza;
    }

    /**
     * The engine is stopped before both references are cleared; clearing garmezaManager is what
     * makes isRunning() false afterwards.
     */
    private void terminate() {
        garmezaManager.garmeza.terminate();
        garmeza = null;
        garmezaManager = null;

    }

    public Application getApp() {
        return garmezaAppcontext;
    }

    public SharedPreferences getGarmezaPrefs() {
        return garmezaPrefs;
    }

    /**
     * Skips String.format entirely when Globals.debugLevel is 0 or below.
     */
    private static void DebugLog(String format, Object... args) {
        if (Globals.debugLevel > 0) {
            Logs.v(TAG, String.format(format, args));
        }

    }

    @SuppressWarnings("unused")
    private void DebugLog1(String format, Object... args) {
        if (Globals.debugLevel > 1) {
            Logs.v(TAG, String.format(format, args));
        }

    }

}
