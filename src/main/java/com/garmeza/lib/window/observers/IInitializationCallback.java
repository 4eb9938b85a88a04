/*
 * Declares two callbacks, one reporting successful initialization, one reporting failure.
 */
package com.garmeza.lib.window.observers;

public interface IInitializationCallback {
	public void onInitSuccess();
	public void onInitFailure();
}
