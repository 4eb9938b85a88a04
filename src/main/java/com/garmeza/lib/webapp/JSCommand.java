/*
 * Bundles a JavaScript function name, its JSON argument and the response callback so that a queued
 * call can be dispatched later by GarmezaJSCommandQueue.
 */
package com.garmeza.lib.webapp;

import com.garmeza.lib.observers.IGarmezaWebappResponseCallback;

import org.json.JSONObject;

public class JSCommand {
	String functionName;
	JSONObject json;
	IGarmezaWebappResponseCallback callback;

	public JSCommand(String functionName, JSONObject json, IGarmezaWebappResponseCallback callback) {
		super();
		this.functionName = functionName;
		this.json = json;
		this.callback = callback;
	}
	
}
