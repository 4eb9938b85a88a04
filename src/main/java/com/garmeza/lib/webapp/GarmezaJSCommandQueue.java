/*
 * Runs as a background polling loop that drains a command list shared with WebApp. It hands at
 * most one command per second to the UI thread, which calls WebviewManager.callJSFunction. WebApp
 * adds to and clears the same list object, and both sides lock on it. The interrupt flag is
 * checked once at the top of each pass.
 */
package com.garmeza.lib.webapp;

import android.os.AsyncTask;

import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;
import com.garmeza.lib.utils.Utilities;
import com.garmeza.lib.webview.WebviewManager;

import java.util.ArrayList;

public class GarmezaJSCommandQueue implements Runnable {
	private ArrayList<JSCommand> webappComQueue = null;
    private static String TAG = GarmezaJSCommandQueue.class.getName();
    
	private WebviewManager wvm = null;

	public GarmezaJSCommandQueue(WebviewManager inputWVM, ArrayList<JSCommand> inputCommandQueue) {
		wvm = inputWVM;
		webappComQueue = inputCommandQueue;
	}

	/**
	 * webappComThread
	 * Thread to Javascript communication
	 */
	public void run() {
		while(true) {
			// if thread interrupted, terminate
			if(Thread.interrupted()) {
				DebugLog("GarmezaEngine: webappComThread: thread interrupted! " + Utilities.getThreadSignature());
				return;
			}
			try {
				// the UI thread adds and clears commands while this thread takes them
				synchronized (webappComQueue) {
					if (webappComQueue.size() > 0) {
						// Peeks at the head without removing it. Removal comes after the task is
						// started, still under the lock, so commands leave in first-in, first-out
						// order.
						final JSCommand jsCommand = webappComQueue.get(0);
						DebugLog("GarmezaEngine: webappComThread(outer): " +
								jsCommand.functionName + " " + Utilities.getThreadSignature());
						// access UI and Garmeza resources in UI thread
						class PostJSFunctionTask extends AsyncTask<String,Void,String>
						{

							@Override
							protected String doInBackground(String... params)
							{
								// No background work is done; the task exists so that
								// onPostExecute runs the JS call on the UI thread.
								return null;
							}

							@Override
							protected void onPostExecute(String result) {
								DebugLog("GarmezaEngine: webappComThread(inner): " + jsCommand.functionName +
										" " + Utilities.getThreadSignature());
								wvm.callJSFunction(jsCommand.functionName, jsCommand.json, jsCommand.callback);
							}
						}

						// execute java script function
						new PostJSFunctionTask().execute("");	
						// remove command from queue
						webappComQueue.remove(0);
					}
				}
				// Sleeping outside the lock lets producers add commands in the meantime. It also
				// limits dispatch to one command per pass, so five queued commands take about five
				// seconds to go out.
				Thread.sleep(1000); // one second
			} catch (Exception e) {
                Logs.e(TAG, "GarmezaJSCommandQueue: run exception " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	private void DebugLog(String msg, Object...args) {
		if(Globals.debugLevel > 0)
			Logs.v(TAG, String.format(msg, args));
	}

}
