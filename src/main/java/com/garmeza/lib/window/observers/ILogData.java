/*
 * Receives each log event as a single string message argument.
 */
package com.garmeza.lib.window.observers;

public interface ILogData {
	public void onLogEvent( String msgJson );
}
