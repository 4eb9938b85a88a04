package com.sysafen.lootsieane;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.garmeza.Garmeza;

/**
 * Reports the achievement ID in the first argument to Garmeza for the current activity.
 */
public class ShowAchievementFunction implements FREFunction {

	/** ShowAchievementFunction key name */
	public static final String KEY = "showAchievementFunctionKey";
	private String tag;
	
	private static Activity activity;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Cast outside the try block, so any other context type throws to the caller.
		ExtensionContext ctx = (ExtensionContext) context;
		tag = ctx.getIdentifier() + "." + KEY;
		Log.i(tag, "Invoked " + KEY);

		try {
			
			// If there is no argument, this throws into the catch below. The call then just
			// returns null.
			FREObject achievementIdObj = args[0];
			String achievementId = achievementIdObj.getAsString();
			
			activity = ctx.getActivity();
			
			Garmeza.AchievementReached(activity,achievementId);
						
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
			e.printStackTrace();
		}

		// No return objects
		return null;
	}
}
