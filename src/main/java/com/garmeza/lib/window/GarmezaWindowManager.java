package com.garmeza.lib.window;

import android.app.Activity;
import android.os.Looper;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;
import com.garmeza.lib.utils.Utilities;

/**
 * <p/>
 * Creates, manages and close the Garmeza window
 * 
 */
public class GarmezaWindowManager {

	private GarmezaWindow currentWindow = null; 	// window currently shown, if any
	private volatile Runnable pendingShow = null;	// window posted to the UI thread and not yet shown
	private Activity activityContext = null;
	private String TAG = GarmezaWindowManager.class.getName();

	/**
	 * Set context. This should be the application activity and not necessarily
	 * a view.
	 * 
	 * @param ctx the activity used to show the window
	 */
	public void setActivityContext(Activity ctx) {
		activityContext = ctx;

		// The activity also goes to the webview manager, and getActivityContext reads it back from
		// there rather than from activityContext.
		GarmezaManager.getInstance().getWebviewManager().setWebviewActivity(ctx);
	}
	
	/**
	 * Returns the activity context.
	 * @return Activity
	 */
	public Activity getActivityContext() {
		return GarmezaManager.getInstance().getWebviewManager().getWebviewActivity();
	}
	
	/**
	 * create a GarmezaWindow.
	 * 
	 * @param htmlStr html content of the window
	 * @param cssStr css content of the window
	 */
	public void showWindow(final String htmlStr, final String cssStr) {
		
		DebugLog( "showWindow: Garmeza window started successfully" );
		
		// Any window already shown is dismissed first, so at most one window is tracked at a time.
		closeWindow();

		// The call to currentWindow.show() must be performed on the UI thread.
		// Check if we are in a non UI thread
		if (Looper.getMainLooper().equals(Looper.myLooper())) {			
			// We're already running on the main UI thread.
			currentWindow = new GarmezaWindow(activityContext, htmlStr, cssStr);
			currentWindow.show();
		} else {

			DebugLog("GarmezaWindowManager: showWindow called from non ui thread: %s",Utilities.getThreadSignature()); 
			
			// The call did not originate on the main UI thread so we force the creation of the GarmezaWindow to be on the UI thread.
			pendingShow = new Runnable() {
				@Override
				public void run() {
					// A later showWindow or closeWindow has replaced or cancelled this window.
					if (pendingShow != this) {
						return;
					}
					pendingShow = null;
					DebugLog( "GarmezaWindowManager: showWindow called from thread: %s", Utilities.getThreadSignature() );
					currentWindow = new GarmezaWindow(activityContext, htmlStr, cssStr);
					currentWindow.show(); 
				}
			};
			activityContext.runOnUiThread(pendingShow);
		}
	}

	/**
	 * Close the Garmeza window if open.
	 */
	public void closeWindow() {
		pendingShow = null;
		if (null != currentWindow) {
			// Note: it should call the show and dismiss from the UI thread, otherwise
			// if we forget to dismiss the window we get 'Window leaks' in the logs.
			currentWindow.dismiss();
			// Clearing the reference makes a repeated closeWindow a no-op.
			currentWindow = null;
		}
	}
		
	/**
	 * Log data.
	 * @param msg format string
	 * @param args format arguments
	 */
	private void DebugLog(String msg, Object... args){
		// The message is formatted only when debugLevel is above zero.
		if( Globals.debugLevel > 0 )
			Logs.v(TAG, String.format(msg, args));
	}
}
