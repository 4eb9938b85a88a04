/*
 * Acts as the webview's page-load client. It fades the view in when the first page finishes and
 * tells the response handler. It also turns every loaded resource URL that starts with the bridge
 * prefix into a native call: the rest of the URL is URL-decoded, parsed as a JSON object with a
 * functionname and optional args, and the args are normalised to a JSONArray before
 * callNativeFunction receives them. Page loads and resource loads share only the handler and the
 * one-shot fade flag.
 */
package com.garmeza.lib.webview;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garmeza.lib.observers.IGarmezaWebappResponseHandler;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Watches page loads of the webview and forwards calls made through
 * "https://garmeza-bridge/" resource URLs to the native response handler.
 */
public class BrowserHook extends WebViewClient
{
    private static final String TAG = "BrowserHook";

    /**
     * Compared case-sensitively against the start of each resource URL; whatever follows it is the
     * URL-encoded JSON payload.
     */
    private static final String GARMEZA_JS_BRIDGE_PREFIX = "https://garmeza-bridge/";

    /**
     * Set after the first finished page, so the fade-in and webViewDidFinishLoad happen once per
     * instance; GarmezaWebview builds a fresh instance on each restart, so a restart starts false
     * again.
     */
    private boolean performedFadeInAnimation = false;

    private IGarmezaWebappResponseHandler mResponseHandler = null;
    
    public BrowserHook(IGarmezaWebappResponseHandler responseHandler)
    {
        mResponseHandler = responseHandler;
        performedFadeInAnimation = false;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        DebugLog("BrowserHook: onPageStarted: %s", url);
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
        DebugLog1("BrowserHook: onLoadResource: %s", url);
        
        // Works like a startsWith check: a URL shorter than the prefix or differing in case is
        // treated as an ordinary resource and ignored.
        if (url.regionMatches(0, GARMEZA_JS_BRIDGE_PREFIX, 0, GARMEZA_JS_BRIDGE_PREFIX.length())) 
        {
            // remove prefix string and parse the string
            String subStr = url.substring(GARMEZA_JS_BRIDGE_PREFIX.length(), url.length());
            DebugLog1("BrowserHook: GARMEZA_JS_BRIDGE_PREFIX found: %s", subStr);
            
            try
            {
                // Percent escapes are expanded and plus signs become spaces, so a payload of
                // %7B%22functionname%22%3A%22close%22%7D becomes {"functionname":"close"}.
                String decodedStr = URLDecoder.decode(subStr, "UTF-8");
                DebugLog1("BrowserHook: decodedStr: %s", decodedStr);
                
                decodeJSON(decodedStr);
            }
            catch (UnsupportedEncodingException e)
            {
                Logs.e(TAG, "URLDecode error for string \"" + subStr + "\" " + e.getMessage());
                e.printStackTrace();
            }
            
        }
        
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        DebugLog1("BrowserHook: onPageFinished: %s", url);
        
        // Any exception from the animation or from the handler is logged and swallowed, so this
        // callback never throws back into the WebView.
        try
        {
            // Only the first finished load is handled; later navigations inside the same webview
            // neither animate nor notify the handler.
            if (!performedFadeInAnimation) 
            {
                Animation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setDuration(200);
                view.startAnimation(fade);
                // GarmezaWebview creates the view hidden, so making it visible here is what first
                // reveals the page.
                view.setVisibility(View.VISIBLE);
                performedFadeInAnimation = true;
                
                mResponseHandler.webViewDidFinishLoad(url);
            }
            
        } catch (Exception e)
        {
            Logs.e(TAG, "Exception error onPageFinished " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        DebugLog1("BrowserHook: shouldOverrideUrlLoading: %s", url);
        return super.shouldOverrideUrlLoading(view, url);
    }
    
    @Override
     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
         Logs.e(TAG, "Error: Some browsing issue");
         Logs.e("WebviewError", " Error code : " + Integer.toString(errorCode) 
                 + "Error Description :" + description
                 + "Failing URL" + failingUrl);
         
         super.onReceivedError(view, errorCode, description, failingUrl);
     }

    
    /**
     * Turns one decoded payload into one callNativeFunction call. A payload that is not a JSON
     * object, or lacks a string functionname, raises JSONException, which is only logged, so no
     * native call is made.
     */
    private void decodeJSON(String jsonStr)
    {
        try
        {
            JSONObject json = new JSONObject(jsonStr);
            String functionName = json.getString("functionname");
            
            DebugLog1("decodeJSON: functionname: %s", functionName);
            
            // The args value is always delivered as a JSONArray: an array is passed unchanged, an
            // object or any other value becomes the single element, and a missing args gives an
            // empty array. For example {"functionname":"f","args":"x"} yields ["x"].
            if (json.has("args"))
            {
                Object testObj = json.get("args");
                
                if (testObj instanceof JSONArray)
                {
                        
                    JSONArray argsArray = (JSONArray) testObj;
                    int length = argsArray.length();
                    
                    // This loop only logs each argument; an element that cannot be read as a
                    // string prints a stack trace but does not stop the native call below.
                    for (int i = 0; i < length; i++) 
                    {
                        try
                        {
                            String arg = argsArray.getString(i);
                            DebugLog1("args[%d] %s", i, arg);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    
                    mResponseHandler.callNativeFunction(functionName, argsArray);
                }
                else if (testObj instanceof JSONObject)
                {
                    JSONArray argsArray = new JSONArray();
                    argsArray.put(testObj);
                    mResponseHandler.callNativeFunction(functionName, argsArray);
                }
                else {
                    
                    if (testObj instanceof String) {
                        final String arg = (String) testObj;
                        DebugLog1("args: %s", arg);
                    }
                    
                    JSONArray argsArray = new JSONArray();
                    argsArray.put(0, testObj);
                    mResponseHandler.callNativeFunction(functionName, argsArray);
                }
                
            }
            else
            {
                JSONArray argsArray = new JSONArray();
                mResponseHandler.callNativeFunction(functionName, argsArray);
            }
            
        } catch (JSONException e)
        {
            Logs.e(TAG, "JSONException: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale)
    {
        super.onScaleChanged(view, oldScale, newScale);
        
        Logs.e(TAG, "Scale changed");
    }

    
    /**
     * Writes verbose logs at debug level 1 and above; the message is only formatted when the level
     * allows it.
     */
    private void DebugLog(String msg, Object... args)
    {
        if (Globals.debugLevel > 0)
            Logs.v(TAG, String.format(msg, args));
    }

    /**
     * Same as DebugLog but needs debug level 2 or higher; it carries the per-resource and payload
     * traces.
     */
    private void DebugLog1(String msg, Object... args)
    {
        if (Globals.debugLevel > 1) 
            Logs.v(TAG, String.format(msg, args));
    }
    
}
