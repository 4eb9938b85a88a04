/*
 * Full-screen activity that hosts the shared webview from GarmezaManager inside a vertical
 * LinearLayout and registers itself with the manager. Pause and resume are forwarded to the
 * WebviewManager, and resume and configuration changes ask Garmeza to render the webview with this
 * activity. On destroy the webview is detached before the layout is emptied. Back navigates the
 * page history first and only closes through Garmeza when no earlier page remains.
 */
package com.garmeza.lib.webview;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

public class WebviewActivity extends Activity {

    GarmezaManager lm;
    WebviewManager wm;
    WebView webview;
    JSHook jsClient;
    LinearLayout layout;
    private static final String TAG = "WebviewActivity";

    /**
     * Runs at construction, before onCreate, so GarmezaManager and its Garmeza instance must
     * already exist when the activity is created.
     */
    public WebviewActivity() {
        lm = GarmezaManager.getInstance();
        wm = lm.getGarmeza().getWebviewManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog("WebviewActivity: onCreate");
        super.onCreate(savedInstanceState);

        // Acquire the layout to display.
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(llParams);
        // requestFeature must come before setContentView, which happens at the end of onCreate.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        DebugLog("WebviewActivity created with webview ");

        // finish only schedules the close; onCreate still runs to the end and attaches the
        // webview.
        if(GarmezaManager.isRunning()){}
        else{
            Logs.e(TAG, "Garmeza is not running. No way it can happen, display for user to restart the app and return");
            if(!this.isFinishing()){
                this.finish();
            }
        }


        // The same webview instance is shared with the manager; it is added only when the manager
        // has one.
        webview = lm.getWebview();
        if (webview == null) {
            Logs.e(TAG, "WebviewActivity: webview is uninitialized!");
        } else {
            layout.addView(webview);
        }

        setContentView(layout);
        lm.saveWebviewActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-renders the webview through Garmeza whenever a configuration change reaches this
        // activity.
        lm.getGarmeza().renderWebviewWith(this);
    }

    /**
     * Called from onResume; refetches the webview if onCreate found none, then lets Garmeza render
     * it with this activity.
     */
    private void display() {
        if (webview == null) {
            Logs.e(TAG, "Webview NULL");
            webview = lm.getWebview();
        }
        lm.getGarmeza().renderWebviewWith(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugLog("WebviewActivity: onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    public void onRetoreInstanceState(Bundle inState) {
        DebugLog("WebviewActivity: onRetoreInstanceState");
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onPause() {
        super.onPause();
        wm.onPause();
    }

    @Override
    public void onResume() {
        DebugLog("WebviewActivity: onResume");
            super.onResume();
        wm.onResume();
        display();
    }

    @Override
    public void onDestroy() {
        DebugLog("WebviewActivity: onDestroy");
        super.onDestroy();
        // remove webview from view
        lm.detachWebview();

        // The manager has already detached the webview, so clearing the layout removes whatever
        // children remain.
        layout.removeAllViews();
        DebugLog("WebviewActivity: onDestroy completed");

    }

    
    @Override
    public void onBackPressed() 
    {
        DebugLog("WebviewActivity: onBackPressed");

        // History is walked back page by page; only at the first page is Garmeza told the webview
        // closed and the activity finished.
        if( (webview != null) && (webview.canGoBack())) {
            webview.goBack();
        }
        else
        {
// Signal Garmeza that the webview is closed
            lm.getGarmeza().closeWebviewActivity();
            super.onBackPressed();
            this.finish();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    private void DebugLog(String msg, Object... args)
    {
        if (Globals.debugLevel > 0)
            Logs.v(TAG, String.format(msg, args));
    }

}
