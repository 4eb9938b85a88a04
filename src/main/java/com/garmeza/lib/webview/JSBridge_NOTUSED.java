/*
 * A JavaScript-callable reload method that only writes an error-level log line.
 */
package com.garmeza.lib.webview;

import android.webkit.JavascriptInterface;

import com.garmeza.lib.utils.Logs;

public class JSBridge_NOTUSED {

    
    @JavascriptInterface
    public void reload() {
        Logs.e("JSI", " Garmeza JSI reload() been called ..");
    }
}
