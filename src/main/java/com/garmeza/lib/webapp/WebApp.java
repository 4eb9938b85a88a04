/*
 * Bridges the embedded web app and native code in both directions. Outgoing calls are queued with
 * queueJSFunction and dispatched by a GarmezaJSCommandQueue thread, which starts the first time
 * the page sends initialized. Incoming calls arrive through callNativeFunction, which dispatches
 * on the function name to logging, activity launches, engine callbacks or store links.
 * webViewDidFinishLoad asks the engine to initialize the JS side.
 */
package com.garmeza.lib.webapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.garmeza.lib.GarmezaEngine;
import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.observers.IGarmezaWebappResponseCallback;
import com.garmeza.lib.observers.IGarmezaWebappResponseHandler;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;
import com.garmeza.lib.utils.Utilities;
import com.garmeza.lib.webview.WebviewActivity;
import com.garmeza.lib.webview.WebviewManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApp implements IGarmezaWebappResponseHandler {

	// JS function names called by the webapp
	public static final String JS_FUNCTION_INITIALIZED = "initialized";
	public static final String JS_FUNCTION_DEBUG = "debug";
	public static final String JS_FUNCTION_WARN = "warn";
	public static final String JS_FUNCTION_ERROR = "error";
	public static final String JS_FUNCTION_LOG = "log";
	public static final String JS_FUNCTION_EXIT = "exit";
	public static final String JS_FUNCTION_SHOWLOOTSIE = "showWebView";

	// JS Function names
		public static final String JS_FUNAME_INIT = "init";
	public static final String JS_FUNAME_GETUSERACHIEVEMENTS = "getUserAchievements";
	public static final String JS_FUNAME_GETUSERREWARDS = "getUserRewards";
	public static final String JS_FUNAME_ACHIEVEMENTREACHED = "achievementReached";
	public static final String JS_FUNAME_SENDUSERACTIVITY = "sendUserActivity";
	public static final String JS_FUNAME_SETLOCATION = "setLocation";
	public static final String JS_FUNAME_ACHIEVEMENTCONFIRMED = "achievementConfirmed";
	public static final String JS_FUNAME_ACHIEVEMENTFAILED = "achievementFailed";
	public static final String JS_FUNAME_GETAPISETTING = "getAPISetting";
	public static final String JS_FUNAME_SETRENDERINGMODE = "setRenderingMode";
	public static final String JS_FUNAME_APPSTOREURL = "appStoreURL";
    public static final String JS_FUNAME_GETVIEWHTML = "getViewHTML";
    public static final String JS_FUNAME_GETVIEWCSS = "getViewCSS";


    public static final String WEBAPP_ANDROID_INTERFACE = "android";
	public static final String WEBAPP_PREKITKAT_JSCMD_FUNCTION_NAME = "commandAppend";
	public static final String WEBAPP_PACKAGE_KEY = "id";
	public static final String WEBAPP_MARKET_URI = "market://details?id=";
	public static final String WEBAPP_MARKET_URL = "http://play.google.com/store/apps/details?id=";
	public static final String SHOW_NOTIFICATION_ARG = "{\"id\":\"notification\"}";
	public static final String SDK_ENABLED = "'sdk.enabled'";

	private static final String TAG = "WebApp";
	/**
	 * Checked for each reward in GetUserRewardsCallback; when true, every small image URL is also
	 * prefetched.
	 */
	public static final boolean PRE_CACHE_REWARD_IMAGES_OPTION = true;
	public static final String LOCATION_DEFAULT = "default";
	public static final String MSG_TRUE = "true";
	public static final String MSG_FALSE = "false";

	// queue and thread for java script commands
	private ArrayList<JSCommand> webappComQueue = new ArrayList<JSCommand>();
	/**
	 * Created on the first initialized message and never replaced, so later initialized messages
	 * reuse the same thread.
	 */
	private Thread webappComThread = null;

	public static final String JS_CMD_LIST_ARG = "{}";

	/**
	 * Collects small reward image URLs across every rewards response. Entries are only ever
	 * appended, so URLs from repeated responses accumulate.
	 */
	private ArrayList<String> rewardImageUrls = new ArrayList<String>();
		
	private GarmezaEngine garmeza = null;

	public WebApp() {
		// The engine reference is taken once here and used by every later call.
		garmeza = GarmezaManager.getInstance().getGarmeza();
	}

	/**
	 * queueJSFunction
	 * @param functionName
	 * @param json
	 * @param callback
	 */
	public void queueJSFunction(String functionName, JSONObject json, IGarmezaWebappResponseCallback callback) {
		DebugLog("GarmezaEngine: queueJSFunction: " + functionName + " " + Utilities.getThreadSignature());
		JSCommand jsCommand = new JSCommand(functionName, json, callback);
		// Locks the same list that the queue thread drains. The command is sent no sooner than
		// that thread's next one-second pass.
		synchronized (webappComQueue) {
			webappComQueue.add(jsCommand);
		}
	}

	/**
	 * clearCmdQ
	 */
	public void clearCmdQ() {
		synchronized (webappComQueue) {
			// Drops commands not yet dispatched. A command already handed to the UI thread still
			// runs.
			webappComQueue.clear();
		}
	}
	
	@Override
	public void callNativeFunction(String functionName,	JSONArray jsonarrayCommandArguments) {
		DebugJSLog1("GarmezaEngine: Webapp calling native function %s", functionName);
			
		// Every branch needs the manager, so a null one ends the call before any argument is read.
		WebviewManager wvm = garmeza.getWebviewManager();

		if(wvm == null) {
			Logs.e(TAG, "GarmezaEngine: callNativeFunction: pointer to WebviewManager is null!");
			return;
		}

		try {
			// Names must match exactly (compareTo equals 0). An unknown name falls through every
			// branch and is ignored. A null functionName throws NullPointerException here.
			if (functionName.compareTo(JS_FUNCTION_LOG) == 0) {
				// getString(0) throws JSONException on an empty array; the catch at the end
				// handles it.
				DebugJSLog1("<<<javascript<<<: %s", jsonarrayCommandArguments.getString(0));
			} 
			else if (functionName.compareTo(JS_FUNCTION_DEBUG) == 0) {
				DebugJSLog1("<<<javascript<<<(DEBUG): %s", jsonarrayCommandArguments.getString(0));
			} 
			else if (functionName.compareTo(JS_FUNCTION_WARN) == 0) {
				DebugJSLog1("<<<javascript<<<(WARN): %s", jsonarrayCommandArguments.getString(0));
			} 
			else if (functionName.compareTo(JS_FUNCTION_ERROR) == 0) {
				DebugJSLog1("<<<javascript<<<(ERROR): %s", jsonarrayCommandArguments.getString(0));
			} 
			else if (functionName.compareTo(JS_FUNCTION_EXIT) == 0) {
				DebugJSLog1("GarmezaEngine: javascript command: exiting webapp", "");
				garmeza.closeWebviewActivity();
			} 
			else if(functionName.compareTo(JS_FUNCTION_SHOWLOOTSIE) == 0) {
				DebugJSLog1("GarmezaEngine: javascript command: showWebView");
				
				// launch the webview unless the current activity already is the WebviewActivity
				Activity activityContext = garmeza.getLwm().getActivityContext();
				
				if(activityContext == null)
				{
					Logs.e(TAG, "Error: activity context of GarmezaWindowManager is invalid!");
				}
				else
				{
					// No relaunch happens when the current activity is already WebviewActivity, so
					// the webview is not opened on top of itself.
					if(!(activityContext instanceof WebviewActivity)) {	// showWebView function not pressed in webviewactivity
						DebugLog("GarmezaEngine: javascript command: showWebView not by webviewactivity ");
						GarmezaManager.showWebView(activityContext);
					}
				}
			} 
			// commands coming from webapp
			else if (functionName.compareTo(JS_FUNCTION_INITIALIZED) == 0) {
				// An empty argument list ignores the message entirely: no flag update, no thread,
				// and no rewards request.
				if(jsonarrayCommandArguments.length() > 0) {
					// update engine flag
					garmeza.setWebappInitialized(jsonarrayCommandArguments.getBoolean(0));
					// run thread for java script processing, one per queue however often the page reports in
					if (webappComThread == null) {
						GarmezaJSCommandQueue runnableQueue = new GarmezaJSCommandQueue(wvm, webappComQueue);
						webappComThread = new Thread(runnableQueue);
						webappComThread.start();
					}
					// get the user's rewards
					class GetUserRewardsCallback implements IGarmezaWebappResponseCallback {
						public void onResponse(String message) {
							DebugLog1("GarmezaEngine: GetUserRewardsCallback: %s", message);
							try{
								// An empty string and the literal text null are treated the same
								// as a missing reply.
								if (null != message && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase("null")) {
									JSONObject jsonWebMessage = new JSONObject(message);
									JSONArray jsonRewardsArray = jsonWebMessage.getJSONArray("rewards");

									String rewardImageSmall = "";

									for (int i = 0; i < jsonRewardsArray.length(); i++) {
										JSONObject rewardObj = jsonRewardsArray.getJSONObject(i);
										DebugLog1("GarmezaEngine: GetUserRewardsCallback: found reward %d", i);
										// A reward without image_urls or an S key throws
										// JSONException, which ends the loop. Later rewards in the
										// same reply are skipped, but URLs already added stay.
										JSONObject rewardImagesObj = rewardObj.getJSONObject("image_urls");
										DebugLog1("GarmezaEngine: GetUserRewardsCallback: found rewards image_urls");
										rewardImageSmall = rewardImagesObj.getString("S");
										DebugLog1("GarmezaEngine: GetUserRewardsCallback: rewardImage[%d]: %s", i, rewardImageSmall);
										rewardImageUrls.add(rewardImageSmall);
										if (PRE_CACHE_REWARD_IMAGES_OPTION) {
											Picasso picasso = Picasso.with(GarmezaManager.getInstance().getApp());
											// fetch downloads the image into Picasso's cache
											// without a target, so later loads of the same URL can
											// be served from the cache.
											picasso.load(rewardImageSmall).fetch();
										}
									}//---- end of for loop----

								}//---- end if json null check
								else{
									Logs.e(TAG, "GetUserRewardsCallback: NULL message, No action taken!!");
								}
							}//-----end of try block-----
							catch (JSONException e) {
								Logs.e(TAG, "GarmezaEngine: GetUserRewardsCallback: Exception: " + e.getMessage());
								e.printStackTrace();
							}
						}
					}//----end of GetUserRewardsCallback---
					IGarmezaWebappResponseCallback getUserRewardsCallback = new GetUserRewardsCallback();
					JSONObject obj = new JSONObject();
					// Sent through the queue, so the rewards request goes out on the thread's next
					// pass rather than immediately.
					wvm.getWebapp().queueJSFunction(JS_FUNAME_GETUSERREWARDS, obj, getUserRewardsCallback);

					// once webapp is initialized, enquire the API settings
					if(garmeza.isWebappInitialized()) {
						garmeza.getApiSettingJS();

					}
				}	
			} 
			else if (functionName.compareTo(JS_FUNAME_SETRENDERINGMODE) == 0) {
                garmeza.setScreenOrientation(jsonarrayCommandArguments.getString(0));
			} 
			else if (functionName.compareTo(JS_FUNAME_ACHIEVEMENTCONFIRMED) == 0) {
				// The handler is notified before the notification is shown.
				garmeza.achievementReachedCBHandler.onSucess();
				DebugJSLog1("GarmezaEngine: javascript command: achievementConfirmed");
				garmeza.showNotification();
			} 
			else if (functionName.compareTo(JS_FUNAME_ACHIEVEMENTFAILED) == 0) {
				garmeza.achievementReachedCBHandler.onfail();
				DebugJSLog1("GarmezaEngine: javascript command: achievementFailed");
            }
			else if (functionName.compareTo(JS_FUNAME_APPSTOREURL) == 0) {
	            // Without an open WebviewActivity, the store link is ignored.
	            if(wvm.getWebviewActivity() != null) {
		            DebugJSLog1("GarmezaEngine: javascript command: appStoreURL");
		            Uri uri = Uri.parse(jsonarrayCommandArguments.getString(0));
					// Only the id query parameter is used: an id of x is appended to
					// WEBAPP_MARKET_URI. A URL with no id gives null, which concatenates as the
					// text null.
					String appPackageName = uri.getQueryParameter(WEBAPP_PACKAGE_KEY);

					try {
						// If nothing handles the market scheme, the same id is opened through
						// WEBAPP_MARKET_URL instead; a failure of that second launch is not
						// caught.
						wvm.getWebviewActivity().startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(WEBAPP_MARKET_URI + appPackageName)));
					} catch (ActivityNotFoundException anfe) {
							// if market app is not installed, open a browser with google play
						wvm.getWebviewActivity().startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(WEBAPP_MARKET_URL + appPackageName)));
	                }
                }
            }
		}
		catch (JSONException e) {
            // A missing or malformed argument in any branch ends up here. Steps completed before
            // the throw keep their effect.
            Logs.e(TAG, "JSONException: " + e.getMessage());
			e.printStackTrace();
		}
	}
	//-----callback method from IGarmezaWebappResponseHandler--------
	@Override
	public void webViewDidFinishLoad(String urlString) {
		// Each invocation triggers initJS again.
		DebugLog("GarmezaEngine: webViewDidFinishLoad: %s", urlString);
		// initialize the webapp
		garmeza.initJS();
	}

	/**
	 * Logs only when debugLevel is above 0. msg is used as a String.format pattern, so a literal
	 * percent sign in it must be doubled.
	 */
	private void DebugLog(String msg, Object...args) {
		if(Globals.debugLevel > 0)
			Logs.v(TAG, String.format(msg, args));
	}

	/**
	 * Logs only when debugLevel is above 1.
	 */
	private void DebugLog1(String msg, Object...args) {
		if(Globals.debugLevel > 1)
			Logs.v(TAG, String.format(msg, args));
	}
	
	/**
	 * Logs only when debugJavascriptLevel is above 0, independent of debugLevel.
	 */
	private void DebugJSLog1(String msg, Object...args) {
		if(Globals.debugJavascriptLevel > 0)
			Logs.v(TAG, String.format(msg, args));
	}

}
