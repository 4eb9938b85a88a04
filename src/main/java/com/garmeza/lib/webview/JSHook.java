/*
 * Chrome client that hands each JavaScript prompt from the page to the next waiting response
 * callback and answers the prompt itself.
 */
package com.garmeza.lib.webview;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garmeza.lib.observers.IGarmezaWebappResponseCallback;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.util.ArrayList;
import java.util.List;

/**
 * Chrome client of the SDK's webview. The page answers through a JavaScript prompt: each
 * message goes to the oldest response callback, which is then dropped, and the prompt is
 * answered so that no dialog shows.
 */
public class JSHook extends WebChromeClient {

    private static final String TAG = "JSHook";

    /**
     * Callbacks are answered first in, first out, so they must be added in the same order in which
     * the page sends its replies; a reply with no callback waiting is only logged.
     */
    private List<IGarmezaWebappResponseCallback> callbackList = new ArrayList<IGarmezaWebappResponseCallback>();

    public JSHook(Context ctx) {
        super();
    }

    public void addResponseCallback(IGarmezaWebappResponseCallback callback) {
        callbackList.add(callback);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (Globals.debugJavascriptLevel > 0) {
            Logs.v(TAG, "JSHook: onJsPrompt: " + message);
        }

        if (callbackList.size() > 0) {
            // A null entry still consumes its reply, which keeps later callbacks matched to later
            // messages.
            IGarmezaWebappResponseCallback callback = callbackList.remove(0);
            if (callback != null) {
                callback.onResponse(message);
            }
        } else {
            Logs.e(TAG, "JSHook: no callback exists for message");
        }

        // confirm() answers the prompt, and returning true tells the webview that the client
        // handled it.
        result.confirm();
        return true;
    }
}
