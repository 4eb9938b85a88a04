/*
 * Stand-in for the rewards web app that the SDK loads in its WebView: a Robolectric shadow of
 * WebView (registered in robolectric.properties) that hands page loads and scripts to
 * RewardsWebApp, and notes whether web contents debugging was turned on. No browser or remote
 * service is involved.
 */
package rewards.webapp;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebAppShadow extends ShadowWebView {

    @RealObject
    private WebView webView;

    /** Whether the SDK let web contents be inspected remotely. */
    public static boolean contentsDebuggingEnabled;

    /**
     * Only records the flag, where WebView turns on remote debugging of its web contents.
     */
    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        contentsDebuggingEnabled = enabled;
    }

    /** Loads the page: its WebViewClient gets onPageStarted and onPageFinished on the main looper. */
    @Implementation
    @Override
    protected void loadUrl(String url) {
        // No page is fetched, unlike WebView: any URL reports a successful load.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
        RewardsWebApp.pageLoaded(webView, url);
    }

    /**
     * Runs a call of the page's JavaScript; the reply reaches the callback on the main looper. A
     * destroyed WebView runs nothing.
     */
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (!wasDestroyCalled()) {
            RewardsWebApp.evaluate(script, callback);
        }
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        RewardsWebApp.pageDestroyed(webView);
    }
}
