/*
 * Keeps the orientation the game or web app has asked for and applies it to an Activity. The value
 * can be set as an integer constant or as a web app string mapped onto those constants.
 * renderScreenWith() later turns the stored value into an Android orientation request.
 */
package com.garmeza.lib.device;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

public class GarmezaScreenOrientation {

    private static final String TAG = "GarmezaScreenOrientation";

    public static int SCREEN_PORTRAIT = 1;
    public static int SCREEN_LANDSCAPE = 2;
    public static int SCREEN_AUTO = 4;

    private String WEBAPP_SCREEN_PORTRAIT = "portrait";
    private String WEBAPP_SCREEN_LANDSCAPE = "landscape";
    private String WEBAPP_SCREEN_AUTO = "automatic";

    /**
     * Starts as SCREEN_AUTO, so calling renderScreenWith() before any set requests sensor
     * orientation.
     */
    private int reqScreenOrientation = SCREEN_AUTO;

    public int getOrientationState() {
        return reqScreenOrientation;
    }

    /**
     * Stores the int unchecked; any value other than SCREEN_PORTRAIT or SCREEN_LANDSCAPE is
     * rendered like SCREEN_AUTO.
     */
    public void setRequestedScreenOrientation(int reqOrientationState) {
        DebugLog("GarmezaScreenOrientation: Orientation requested set to %d",
                reqOrientationState);
        this.reqScreenOrientation = reqOrientationState;
    }

    /**
     * Matching ignores case, so "Landscape" maps to SCREEN_LANDSCAPE, and unknown strings fall
     * back to SCREEN_AUTO. requestedState must be non-null, since equalsIgnoreCase is called on
     * it.
     */
    public void setRequestedScreenOrientation(String requestedState) {

        DebugLog(
                "GarmezaScreenOrientation: Webapp requested Orientation : %s",
                requestedState);
        int reqOrientationState = SCREEN_AUTO;
        if (requestedState.equalsIgnoreCase(WEBAPP_SCREEN_PORTRAIT)) {
            reqOrientationState = SCREEN_PORTRAIT;
        } else if (requestedState.equalsIgnoreCase(WEBAPP_SCREEN_LANDSCAPE)) {
            reqOrientationState = SCREEN_LANDSCAPE;
        } else if (requestedState.equalsIgnoreCase(WEBAPP_SCREEN_AUTO)) {
            reqOrientationState = SCREEN_AUTO;
        } else {
            reqOrientationState = SCREEN_AUTO;

        }
        setRequestedScreenOrientation(reqOrientationState);

    }

    public void renderScreenWith(Activity act) {

        if( act == null){
            Logs.e(TAG,"Activity context null , No further action is required for rendering");
            return;
        }
        if (reqScreenOrientation == SCREEN_PORTRAIT) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (reqScreenOrientation == SCREEN_LANDSCAPE) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // Covers SCREEN_AUTO and any other stored value, letting the sensor pick the
            // orientation.
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }


    private void DebugLog(String format, Object... args) {
        if (Globals.debugLevel > 0) {
            Logs.v(TAG, String.format(format, args));
        }

    }

}
