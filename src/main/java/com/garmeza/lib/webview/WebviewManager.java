/*
 * Owns one GarmezaWebview and its JS hook, builds them on the main thread after construction, and
 * forwards lifecycle, attach, detach and reset calls to them. Each of those calls checks for null
 * and logs instead of throwing. Native code reaches JavaScript through callJSFunction. Below
 * KitKat it loads a javascript: URL, and the page answers through the onData bridge method, paired
 * with callers by a first-in-first-out list of callbacks. From KitKat on it calls
 * evaluateJavascript, and the answer arrives in a ValueCallback and is unescaped before delivery.
 * Calls made off the main thread are moved onto it, and startWebview must have succeeded before
 * any other call does real work.
 */
package com.garmeza.lib.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.net.NetworkIO;
import com.garmeza.lib.observers.IGarmezaWebappResponseCallback;
import com.garmeza.lib.observers.IGarmezaWebappResponseHandler;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;
import com.garmeza.lib.utils.Utilities;
import com.garmeza.lib.webapp.WebApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebviewManager {

    // Data
    private static final String TAG = WebviewManager.class.getName();

    /**
     * Only stored and returned by getmResponseHandler and setmResponseHandler; nothing else in
     * this class reads it.
     */
    private IGarmezaWebappResponseHandler mResponseHandler = null;

    // Webview
    private WebView webview = null;
    /**
     * Null until startWebview succeeds, and null again after destroy(); every public method checks
     * it before use and only logs when it is null.
     */
    GarmezaWebview garmezaWeb = null;
    private Context context = null;
    private Handler handler = null;

    // JS hook
    private JSHook jsClient = null;
    /**
     * Callbacks waiting for onData answers to pre-KitKat calls, in call order. Each call appends
     * one entry and each onData removes the head, so answers are matched to calls by order alone.
     * A null callback still takes a slot.
     */
    private List<IGarmezaWebappResponseCallback> callbackList = new ArrayList<IGarmezaWebappResponseCallback>();
    /**
     * Created in the constructor and handed to GarmezaWebview as its response handler;
     * clearCallbacks clears the command queue of whatever instance this field holds at that
     * moment.
     */
    private WebApp webapp;


    /**
     * Posts startWebview to a Handler on the calling thread's Looper instead of running it inline,
     * so the webview is created after the current message finishes. Because startWebview refuses
     * to run off the main thread, the constructor must be called on the main thread.
     */
    public WebviewManager(String mUrl) {
        DebugLog("WebviewManager:");
        context = GarmezaManager.getInstance().getApp();
        webapp = new WebApp();
        handler = new Handler();
        Runnable bgd = new Runnable() {
            @Override
            public void run() {
                startWebview(mUrl, webapp);
            }
        };
        handler.post(bgd);
    }

    /**
     * starts the webview and preloads the url (mUrl)
     * @param url
     * @param webapp
     */
    private void startWebview(String url, IGarmezaWebappResponseHandler webapp) {

        // Off the main thread this returns early, leaving garmezaWeb null, so every later call
        // only logs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // this method can ONLY be called from the MAIN thread, otherwise the webviews wont load properly.
            Logs.e(TAG, "WebViewManager: startWebview:" + url + " ERROR function not called on the main thread!");
            return;
        }

        // now check if internet exist thenn call webview initializer;
        if (! NetworkIO.isConnected()) {
            // When offline nothing is created, so garmezaWeb and webview stay null and
            // callJSFunction takes its uninitialized branch.
            Logs.e(TAG, "Internet not available .Webview is not going to start!! Aborted");
            return;
        }

        garmezaWeb = new GarmezaWebview(context);
        garmezaWeb.startWebview(url, webapp);

        // Must follow garmezaWeb.startWebview, because it caches the webview and hook that call
        // set up.
        initializeWebView();

        DebugLog("WebviewManager: PreLoaded the URL: %s", url);
    }

    /**
     * Caches the wrapper's webview and JS hook. It is re-run after every restart so that
     * callJSFunction and setJSHookCallback use the current instances. Below KitKat it also
     * registers this object as the JavaScript interface, so the page can call onData.
     */
    private void initializeWebView() {
        webview = garmezaWeb.getWebview();
        jsClient = garmezaWeb.getJsHook();

        // setup JS interface in webview
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // only for API 18 and below do we need to do this
            webview.addJavascriptInterface(this, WebApp.WEBAPP_ANDROID_INTERFACE);
        }
    }

    /**
     * destroy
     */
    public void destroy() {

        // Clears the reference after destroying it, unlike onDestroy, so later calls take their
        // uninitialized branches.
        if (garmezaWeb != null) {
            garmezaWeb.destroy();
            garmezaWeb = null;

        } else {
            Logs.e(TAG, "WebviewManager: destroy: webview is uninitialized!");
        }
    }

    /**
     * set the JS hook of the webview to a new value
     * @param jshook
     */
    public void setJSHook(JSHook jshook) {

        // Updates both the wrapper and the cached jsClient, so setJSHookCallback targets the new
        // hook.
        if (garmezaWeb != null) {
            garmezaWeb.setJsHook(jshook);
            jsClient = jshook;
        } else {
            Logs.e(TAG, "WebviewManager: setJSHook: webview is uninitialized!");
        }
    }

    /**
     * adds a response callback to the JS hook.
     *
     * @param callback
     */
    public void setJSHookCallback(IGarmezaWebappResponseCallback callback) {

        // Adds the callback to whichever hook jsClient holds at the time of the call. reset and
        // detachWebview re-read that field from garmezaWeb.
        if (jsClient == null) {
            Logs.e(TAG, "setJSHookCallback: jsHook is uninitialized!");
        } else {
            jsClient.addResponseCallback(callback);
        }
    }

    /**
     * This method is called when you expect to use the view again,
     * usually in the activity onResume callback.
     */
    public WebView attachWebview() {

        DebugLog("WebviewManager: attchWebview");

        // Returns null when startWebview never created the wrapper, so callers must handle a null
        // view.
        if (garmezaWeb == null) {
            Logs.e(TAG, "WebviewManager: attchWebview: webview is uninitialized!");
            return null;
        }

        return garmezaWeb.attchWebview();
    }

    /**
     * This method is used to detach a webview from its activity.
     * - If Globals.webview_persistance_mode = true, it will only detach and hold webview.
     * - Otherwise the webview is destroyed and restarted.
     */
    public void detachWebview() {
        DebugLog("WebviewManager: detachWebview");

        if (garmezaWeb != null) {

            // In non-persistent mode the wrapper is destroyed and restarted, and initializeWebView
            // must run again so the cached webview and jsClient point at the restarted instances.
            // Otherwise the same instance is only detached and is there for the next
            // attachWebview.
            if (!Globals.webview_persistance_mode) {
                garmezaWeb.destroy();
                garmezaWeb.restartWebview();
                initializeWebView();

            } else {
                garmezaWeb.detachWebview();

            }

        } else {
            Logs.e(TAG, "WebviewManager: detachWebview: webview is uninitialized!");
        }
    }

    /**
     * onPause
     */
    public void onPause() {

        if (garmezaWeb != null) {
            garmezaWeb.onPause();

        } else {
            Logs.e(TAG, "WebviewManager: onPause: webview is uninitialized!");
        }
    }

    /**
     * onResume
     */
    public void onResume() {
        if (garmezaWeb != null) {
            garmezaWeb.onResume();

        } else {
            Logs.e(TAG, "WebviewManager: onResume: webview is uninitialized!");
        }
    }

    /**
     * Returns the activity of the Webview
     * @return
     */
    public Activity getWebviewActivity() {

        // Stays null when the wrapper was never created.
        Activity activity = null;

        if (garmezaWeb != null) {
            activity = garmezaWeb.getWebviewActivity();

        } else {
            Logs.e(TAG, "WebviewManager: onResume: webview is uninitialized!");
        }

        return activity;
    }

    public WebApp getWebapp() {
        return webapp;
    }
    public void setWebapp(WebApp webapp) {
        this.webapp = webapp;
    }


    public void setWebviewActivity(Activity activity) {

        if (garmezaWeb != null) {
            garmezaWeb.setWebviewActivity(activity);

        } else {
            Logs.e(TAG, "WebviewManager: setWebviewActivity: webview is uninitialized!");
        }
    }

    /**
     * clears the webview
     */
    public void reset() {

        if (garmezaWeb != null) {
            garmezaWeb.reset();
            // Re-reads the hook after reset so jsClient matches whatever hook garmezaWeb holds
            // afterwards.
            jsClient = garmezaWeb.getJsHook();

        } else {
            Logs.e(TAG, "WebviewManager: reset: webview is uninitialized!");
        }
    }

    public void onDestroy() {

        // Destroys the wrapper but keeps the reference, so later calls still reach the destroyed
        // wrapper instead of logging.
        if (garmezaWeb != null) {
            garmezaWeb.destroy();

        } else {
            Logs.e(TAG, "WebviewManager: onDestroy: webview is uninitialized!");
        }
    }

    public IGarmezaWebappResponseHandler getmResponseHandler() {
        return mResponseHandler;
    }
    public void setmResponseHandler(IGarmezaWebappResponseHandler mResponseHandler) {
        this.mResponseHandler = mResponseHandler;
    }

    //***************************************
    // Javascript Implementations
    //***************************************

    /**
     * callJSFunction
     *
     * passes the JSON object as string arguments.
     *
     * @param functionName
     * @param jsonObj
     * @return
     */
    @JavascriptInterface
    public String callJSFunction(String functionName, JSONObject jsonObj, IGarmezaWebappResponseCallback callback) {

        // Serialises the object with toString and passes the text on as literal JavaScript
        // argument source. jsonObj must be non-null, because toString is called for the log
        // arguments even when logging is off.
        DebugJSLog("callJSFunction: %s (%s)", functionName, jsonObj.toString());

        /* call JS function... */
        return callJSFunction(functionName, jsonObj.toString(), callback);
    }

    /**
     * callJSFunction
     *
     * dispatches to the pre-KITKAT or KITKAT implementation depending on the API level.
     *
     * @param functionName
     * @param parmStr
     * @return
     */
    @JavascriptInterface
    public String callJSFunction(String functionName, String parmStr, IGarmezaWebappResponseCallback garmezaCallback) {

        // Stays "" for the pre-KitKat and uninitialized paths; the KitKat path also yields "",
        // because its answer arrives asynchronously through the callback.
        String retval = "";

        DebugJSLog("callJSFunction: %s (%s)", functionName, parmStr);

        // A null webview means startWebview never completed, so the call is dropped and the
        // callback is neither queued nor invoked.
        if (webview == null) {
            // startWebview did not create one, e.g. the device was offline
            Logs.e(TAG, "WebviewManager: callJSFunction: webview is uninitialized!");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            /* call JS function... */
            callJsFunction_preKitkat(functionName, parmStr, garmezaCallback);
        } else {
            /* call JS function... */
            retval = callJSFunction_Kitkat(functionName, parmStr, garmezaCallback);
        }
        return retval;
    }

    /**
     * callJsFunction_preKitkat: call JS function for API level < 19
     * @param functionName
     * @param params
     */
    private void callJsFunction_preKitkat(final String functionName,
                                          final String params,
                                          IGarmezaWebappResponseCallback garmezaCallback) {

        // Wraps the call so its result is passed to android.onData. params is pasted into the
        // source unchanged and must already be valid JavaScript. For example, "f" and {"a":1} give
        // javascript:android.onData(f({"a":1})).
        final String webAppFunction = "javascript:android.onData(" + functionName + "(" + params + "))";

        // Queued before the load, so the answer is paired with this call in onData even if it
        // arrives quickly.
        callbackList.add(garmezaCallback);

        /* if already on main thread then this operation should happen quickly and instantly */
        if (Looper.getMainLooper().equals(Looper.myLooper()) ) {

            // call JS function and wait for it to call the delegate's method after it completes...
            webview.loadUrl(webAppFunction);

        } else {

            // An AsyncTask with an empty doInBackground, used only because onPostExecute runs on
            // the main thread, where loadUrl is called.
            class RunOnUIThreadTask extends AsyncTask<String, Void, String> {

                @Override
                protected String doInBackground(String... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    DebugJSLog("WebviewManager: callJSFunction called from thread: %s",Utilities.getThreadSignature());

                    webview.loadUrl(webAppFunction);
                }
            }
            new RunOnUIThreadTask().execute("");

        }

    }

    /**
     * onData
     * @param jsonDatastr
     */
    @JavascriptInterface
    public void onData(String jsonDatastr) {

        DebugJSLog("WebviewManager: JavascriptInterface: onData: %s", jsonDatastr);

        // Normalises a missing answer: null, "" and "null" in any letter case, and exactly
        // "undefined", all reach the callback as "".
        if (jsonDatastr == null) {
            Logs.e(TAG, "WebviewManager: JavascriptInterface: onData: NULL Message");
            jsonDatastr = "";
        }

        if (jsonDatastr != null) {
            /* fix null data */
            if (jsonDatastr.equalsIgnoreCase("") ||
                    jsonDatastr.equalsIgnoreCase("null") ||
                    jsonDatastr.compareTo("undefined") == 0) {

                jsonDatastr = "";
            }
        }

        /* There should only be one callback at a given moment,
         * so for now only the first element is sent.
         *
         * Also note: There should always be a callback in the queue (otherwise there is a mismatch)
         * TODO: I could potentially verify that the first element in the que is the one we expect.
         */
        if (callbackList.size() > 0) {

            /* this callback corresponds to the CMD from CMDQ */
            IGarmezaWebappResponseCallback iService = callbackList.get(0);

            // The head of the queue is answered and removed even when it is null. A message that
            // arrives with an empty queue is logged and dropped.
            DebugJSLog("WebviewManager: JavascriptInterface: callbacks: %d", callbackList.size());

            /* call back to sender */
            if (iService != null) {
                iService.onResponse(jsonDatastr);
            }

            /* delete callback from queue */
            callbackList.remove(0);

        } else {
            /* we could have had a Javascript CMD before the page loaded. Eg. injection through onPageFinished() */
            DebugJSLog("WebviewManager: JavascriptInterface: no callback exists for message");
        }
    }

    /**
     * callJSFunction
     *
     * for KITKAT and above only.
     *
     * @param functionName
     * @param parmStr
     * @return
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String callJSFunction_Kitkat(final String functionName, final String parmStr, final IGarmezaWebappResponseCallback garmezaCallback) {

        // Always returns ""; the real answer goes to garmezaCallback from the Callback class
        // below.
        String retval = "";

        DebugJSLog("callJSFunction_Kitkat: %s (%s)", functionName, parmStr);

        /**
         *  native implementation
         */
        class Callback implements ValueCallback<String> {
            /**
             * evaluateJavascript hands back the result JSON-encoded, so string results arrive
             * quoted and escaped and are unescaped here before delivery.
             */
            @Override
            public void onReceiveValue(String message) {

                /** convert \" to " */
                DebugJSLog1("WebviewManager: callJSFunction_Kitkat: ValueCallback: onReceiveValue: %s", message);

                // With no caller callback the value is discarded. This path never adds to
                // callbackList, so it does not disturb onData pairing.
                if (garmezaCallback != null) {
                    // Turns \" into " and then strips one leading and one trailing quote. For
                    // example, the raw value "{\"a\":1}", with its outer quotes, becomes {"a":1}.
                    String val = message.replaceAll("\\\\\"", "\"").replaceAll("^\"", "").replaceAll("\"$","");
                    val = val.replaceAll("\\\\u003C", "<").replaceAll("\\\\u003E", ">").replaceAll("\\\\n", "\n");

                    DebugJSLog("WebviewManager: callJSFunction_Kitkat: ValueCallback: onReceiveValue: decoded: %s", val);

                    garmezaCallback.onResponse(val);
                }
                //---------------------------------------------
                // TODO: most likely we will have an issue in this case(see below)
                //---------------------------------------------
                // onReceiveValue returns this: Received value: ""{\"sdk\":19,\"webview\":\"5.0.18\",\"ordered\":false,\"ping\":false,\"metrics\":false,\"billing\":false}""
                // jsonstr without quotes, will it still be formatted properly? I dont think so...
                // Also what if they send us a json string without quotes at start and end??
                //
            }
        };

        ValueCallback<String> mCallback = new Callback();

        if (Looper.getMainLooper().equals(Looper.myLooper()) ) {
            /* if already on main thread then this operation should happen quickly and instantly */

            DebugJSLog("WebviewManager: callJSFunction_Kitkat called from UI thread: %s",Utilities.getThreadSignature());

            // call JS function and wait for it to call the delegate's method after it completes...
            String webapp_cmd = functionName + "(" + parmStr+")";
            // The call text is functionName(parmStr). For example, "f" with {"a":1} gives
            // f({"a":1}).
            webview.evaluateJavascript(webapp_cmd, mCallback);

        } else {
            /* otherwise we need to execute on the UI thread */

            class RunOnUIThreadTask extends AsyncTask<String, Void, String> {

                @Override
                protected String doInBackground(String... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    DebugJSLog("WebviewManager: callJSFunction_Kitkat called from thread: %s",Utilities.getThreadSignature());

                    String webapp_cmd = functionName + "(" + parmStr+")";
                    // Same call made from onPostExecute, which runs on the main thread; mCallback
                    // is captured from the enclosing method.
                    webview.evaluateJavascript(webapp_cmd, mCallback);

                }
            }
            new RunOnUIThreadTask().execute("");
        }

        return retval;
    }


    /**
     * clears the callbacks
     */
    public void clearCallbacks() {

        // clear callbacks
        callbackList.clear();

        // clear jsControllers command Queue
        webapp.clearCmdQ();
    }

    // LOGS

    private static void DebugLog(String msg, Object... args) {
        // String.format runs only when the level check passes, but the caller still evaluates the
        // arguments.
        if (Globals.debugLevel > 0) {
            Logs.v(TAG, String.format(msg, args));
        }
    }

    private void DebugLog1(String msg, Object... args) {
        // Logs only at debugLevel 2 or higher.
        if (Globals.debugLevel > 1) {
            Logs.v(TAG, String.format(msg, args));
        }
    }

    private static void DebugJSLog(String msg, Object... args) {
        // Gated by debugJavascriptLevel instead of debugLevel, so JavaScript logging is switched
        // separately.
        if (Globals.debugJavascriptLevel > 0) {
            Logs.v(TAG, String.format(msg, args));
        }
    }

    private void DebugJSLog1(String msg, Object... args) {
        // Logs only at debugJavascriptLevel 2 or higher.
        if (Globals.debugJavascriptLevel > 1) {
            Logs.v(TAG, String.format(msg, args));
        }
    }

}
