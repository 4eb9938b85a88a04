/*
 * Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre): see FREExtension.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/** One context of an extension: its functions by key, and the activity the runtime runs in. */
public abstract class FREContext {

    private Activity activity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /**
     * Null until setActivity runs; real AIR returns the runtime's activity.
     */
    public Activity getActivity() {
        return activity;
    }

    /** Called by the runtime when it hands its activity to the context. */
    public void setActivity(Activity runtimeActivity) {
        activity = runtimeActivity;
    }
}
