package com.sysafen.lootsieane;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.garmeza.Garmeza;

/**
 * Opens the Garmeza web view over the current activity and ignores any arguments.
 */
public class ShowWebViewFunction implements FREFunction {
	
	/** ShowWebViewFunction key name */
	public static final String KEY = "showWebViewFunctionKey";
	private String tag;
	
	private static Activity activity;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Cast outside the try block, so any other context type throws to the caller.
		ExtensionContext ctx = (ExtensionContext) context;
		tag = ctx.getIdentifier() + "." + KEY;
		Log.i(tag, "Invoked " + KEY);

		try {
											
			// Fetched again on every call, so the static field holds the most recent activity.
			activity = ctx.getActivity();
			
			Garmeza.showWebView(activity);
						
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
			e.printStackTrace();
		}

		// No return objects
		return null;
	}

}
