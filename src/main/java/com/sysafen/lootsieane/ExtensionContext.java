/*
 * Context object for the extension: it maps each function key to its handler and logs under its
 * identifier when disposed.
 */
package com.sysafen.lootsieane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension's context: maps each function key that ActionScript calls to its function.
 */
public class ExtensionContext extends FREContext {

	private final String identifier;

	public ExtensionContext(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// A new map with new function objects is built on every call, so a caller holding an
		// earlier map keeps its own instances.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put(InitFunction.KEY, new InitFunction());
		functions.put(ShowAchievementFunction.KEY, new ShowAchievementFunction());
		functions.put(ShowWebViewFunction.KEY, new ShowWebViewFunction());
		return functions;
	}

	@Override
	public void dispose() {
		Log.i(identifier, "Disposing context");
	}
}
