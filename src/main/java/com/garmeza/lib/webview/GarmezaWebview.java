/*
 * Owns a single WebView and its two clients. startWebview records the URL and response handler,
 * and restartWebview destroys any previous view, builds a hidden new one wired to a fresh JSHook
 * and BrowserHook, applies settings and loads the URL. attchWebview and detachWebview move that
 * same instance in and out of a host layout and toggle its zoom and long-click behaviour, while
 * onPause, onResume and destroy forward lifecycle calls. Every public method tolerates a missing
 * view by logging instead of failing.
 */
package com.garmeza.lib.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.observers.IGarmezaWebappResponseHandler;
import com.garmeza.lib.utils.Logs;

@SuppressLint("SetJavaScriptEnabled")
public class GarmezaWebview {

    private WebView webview;

    private BrowserHook wvClient = null;

    private JSHook jsClient = null;
    /**
     * Kept so restartWebview can load the same page again; null means nothing is loaded.
     */
    private String webviewUrl = null;
    private IGarmezaWebappResponseHandler responseHandler = null;

    private Context context;
    private Activity hostActivity;

    private static final String TAG = GarmezaWebview.class.getName();

    /**
     * Package-private; the host activity stays null until setWebviewActivity is called.
     */
    GarmezaWebview(Context ctx) {
        context = ctx;
        hostActivity = null;
    }

    public WebView getWebview() {
        return webview;
    }

    public void setWebview(WebView webview) {
        this.webview = webview;
    }

    public BrowserHook getBrowserHook() {
        return wvClient;
    }

    public void setBrowserHook(BrowserHook wvClient) {
        this.wvClient = wvClient;
    }

    public JSHook getJsHook() {
        return jsClient;
    }

    /**
     * The hook is stored even with no webview yet and installed as chrome client only if one
     * exists, which is why restartWebview calls this after creating the view.
     */
    public void setJsHook(JSHook jsClient) {
        this.jsClient = jsClient;
        if (webview != null) {
            webview.setWebChromeClient(jsClient);
        }
    }

    @SuppressLint("JavascriptInterface")
    private void setWebviewSettings() {

        // Wide viewport, overview mode and the tiny initial scale together make the page start
        // zoomed out to fit the view width.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setInitialScale(1);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setLoadsImagesAutomatically(true);
    }

    /**
     * Needs both a KitKat-or-later device and the debuggable flag on the app; a non-debuggable
     * build never turns on content debugging here.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setWebviewSettingsKitkat(){
        // Web contents can be inspected only in a debuggable build of the app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
    }

    /**
     * Both fields must be set before restartWebview, which reads them to build the BrowserHook and
     * choose the page to load.
     */
    public void startWebview(String mUrl, IGarmezaWebappResponseHandler inputResponseHandler) {
        webviewUrl = mUrl;
        responseHandler = inputResponseHandler;
        restartWebview();
    }

    public void restartWebview() {
        // The context is refreshed from GarmezaManager on every restart, replacing the one given
        // to the constructor.
        context = GarmezaManager.getInstance().getApp();
        // An existing view is destroyed first so each restart owns exactly one WebView.
        if (webview != null) {
            destroy();
        }
        webview = new WebView(context);
        setJsHook(new JSHook(context));
        wvClient = new BrowserHook(responseHandler);
        webview.setWebViewClient(wvClient);

        // Starts hidden; BrowserHook's first onPageFinished fades it in and makes it visible.
        webview.setVisibility(View.GONE);
        webview.getSettings().setDomStorageEnabled(true);

        // With no URL the view is still created and hooked up, but stays blank with only DOM
        // storage set.
        if (webviewUrl == null) {

            Logs.e(TAG, "startWebview: URL is invalid!");

        } else {
            // Javascript is enabled
            webview.clearCache(true);
            // JavaScript and the other settings are applied before loadUrl so the first page
            // already runs with them.
            setWebviewSettings();
            setWebviewSettingsKitkat();

            webview.loadUrl(webviewUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public WebView attchWebview() {

        // Returns null when no view exists, so callers must check before adding the result to a
        // layout.
        if (webview == null) {

            Logs.e(TAG, "GarmezaWebview: attchWebview: webview is uninitialized!");

            return webview;
        }

        // A view can have only one parent, so it is unparented first; removeAllViews empties the
        // whole old parent, not just this view.
        if (webview.getParent() != null) {
            Logs.e(TAG, "This webview has a parent view still");
            ViewGroup parent = (ViewGroup) webview.getParent();
            parent.removeAllViews();
        }

        webview.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webview.setVisibility(View.VISIBLE);
        // Zoom and long-click are enabled only while attached; detachWebview turns them off again.
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        webview.setLongClickable(true);
        // consume long clicks so no context menu is shown
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webview.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        return webview;
    }

    /**
     * Hides and unparents the view but keeps it alive, so a later attchWebview shows the same
     * page; destroy is the call that frees it.
     */
    public void detachWebview() {

        if (webview == null) {
            Logs.e(TAG, "GarmezaWebview: detachWebview: webview is uninitialized!");
        } else {
            webview.setVisibility(View.GONE);
            if (webview != null) {
                ViewGroup parentViewGroup = (ViewGroup) webview.getParent();
                if (parentViewGroup != null) {
                    // removeAllViewsInLayout removes the children without requesting a new layout
                    // pass.
                    parentViewGroup.removeAllViewsInLayout();
                }
            }
            webview.getSettings().setBuiltInZoomControls(false);
            webview.getSettings().setSupportZoom(false);
            webview.setLongClickable(false);
        }
    }

    public Activity getWebviewActivity() {
        return hostActivity;
    }

    public void setWebviewActivity(Activity webviewActivity) {
        this.hostActivity = webviewActivity;
    }

    /**
     * pauseTimers and resumeTimers act on all WebViews in the process, not only this one.
     */
    public void onPause() {

        if (webview == null) {
            Logs.e(TAG, "GarmezaWebview: onPause: webview is uninitialized!");
        } else {
            webview.onPause();
            webview.pauseTimers();
        }
    }

    public void onResume() {
        if (webview == null) {
            Logs.e(TAG, "GarmezaWebview: onResume: webview is uninitialized!");
        } else {
            webview.onResume();
            webview.resumeTimers();
        }
    }

    /**
     * Afterwards the field is null, so attach, pause, resume and destroy only log until
     * restartWebview builds a new view.
     */
    public void destroy() {
        if (webview == null) {
            Logs.e(TAG, "GarmezaWebview: destroy: webview is uninitialized!");
        } else {
            webview.removeAllViews();
            webview.destroy();
            webview = null;
        }
    }

    /**
     * Replaces the JavaScript hook with a new JSHook on the current context; the view keeps its
     * page and its BrowserHook.
     */
    public void reset() {
        jsClient = null;
        setJsHook(new JSHook(context));
        Logs.e(TAG, "JS has been restarted");
    }
}
