package com.sysafen.lootsieane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.garmeza.Garmeza;

/**
 * Extension class creating the <code>ExtensionContext</code> that the Air
 * runtime invokes
 **/
public class Extension implements FREExtension {
	
	/** Extension name */
	private static final String EXT_NAME ="Extension";
	
	private String tag = EXT_NAME+"Extension"+"Class";
	
	private ExtensionContext context;
	
	
	@Override
	public FREContext createContext(String contextType) {
		Log.i(tag,"Creating context");
		// Only one context is created per Extension. Later calls return it and ignore the
		// argument.
		if (this.context ==null){
			this.context = new ExtensionContext(EXT_NAME);
		}
		return context;
	}

	@Override
	public void dispose() {
		Log.i(tag,"Disposing extension");
		// Garmeza is shut down here, but the cached context is kept.
		Garmeza.onDestroy();
	}

	@Override
	public void initialize() {
		Log.i(tag,"Initialize");
	}

}
