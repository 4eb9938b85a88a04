package com.garmeza.lib.observers;

import org.json.JSONArray;

//interface to be implemented by the Java side of the WebView communication
public interface IGarmezaWebappResponseHandler {

    //Called when the webview has finished loading the given url
    void webViewDidFinishLoad(String url);

    //Called from the webapp to invoke a native function with the given params
    void callNativeFunction(String functionName, JSONArray params);
}
