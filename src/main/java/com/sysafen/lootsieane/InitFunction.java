package com.sysafen.lootsieane;

import android.app.Application;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.garmeza.Garmeza;

/**
 * Initializes Garmeza with the key string passed as the first argument.
 */
public class InitFunction implements FREFunction {

	/** InitFunction key name */
	public static final String KEY = "initFunctionKey";
	private String tag;
	
	private static Application application;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// This cast is outside the try block, so any other FREContext type throws to the caller.
		ExtensionContext ctx = (ExtensionContext) context;
		tag = ctx.getIdentifier() + "." + KEY;
		Log.d(tag, "Invoked " + KEY);

		try {
			
			// If there is no argument, this throws and the catch below logs it. Garmeza is then
			// left uninitialized.
			FREObject pkObj = args[0];
			String pk = pkObj.getAsString();

			// Garmeza gets the application, not the activity.
			application = context.getActivity().getApplication();
			
			Log.d(tag,"PublicKey received, attempting to init v1.4");
			
			Log.d(tag,pk);
			
			Garmeza.init(application,pk);
						
		} catch (Exception e) {
			Log.d(tag, "ERROR");
			Log.d(tag, e.getMessage());
			e.printStackTrace();
		}

		// No return objects
		return null;
	}
}
