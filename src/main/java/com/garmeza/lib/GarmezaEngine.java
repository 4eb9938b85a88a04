package com.garmeza.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import com.garmeza.Garmeza;
import com.garmeza.lib.device.Device;
import com.garmeza.lib.device.GarmezaScreenOrientation;
import com.garmeza.lib.net.DownloadSpeedTest;
import com.garmeza.lib.net.IndexJsonParsing;
import com.garmeza.lib.observers.IGarmezaWebappResponseCallback;
import com.garmeza.lib.parser.NativeParser;
import com.garmeza.lib.parser.NativeRenderManager;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;
import com.garmeza.lib.webapp.WebApp;
import com.garmeza.lib.webapp.callbacks.AchievementReachedCB;
import com.garmeza.lib.webview.WebviewActivity;
import com.garmeza.lib.webview.WebviewManager;
import com.garmeza.lib.window.GarmezaWindowManager;
import com.garmeza.lib.window.observers.IAchievementReached;
import com.garmeza.lib.window.observers.IInitializationCallback;
import com.garmeza.lib.window.observers.ILogData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-application SDK state. It starts in two phases: the constructor stores the key and
 * schedules the index JSON lookup, and start(url) later builds the webview, window, render and
 * callback helpers. Most methods dereference those helpers without checking for null, so they must
 * only be called after start has run.
 */
public class GarmezaEngine
{
	private static final String TAG 			= "Garmeza Engine";
	  
	// Base app key for garmeza
	private String appKey = null;
	// Base url of the webapp
	private String webAppUrl = null;
	// webview manager for the entire webview creation process
	private WebviewManager wvm = null;
	// The layout manager for managing the native rendering of neta achievements
	private NativeRenderManager renderManager = null;
	// the garmeza window manager 
	private GarmezaWindowManager lwm = null;
	// state of whether the webapp is initialized
	private boolean webappInitialized = false;
	// For keeping track of whether the webapp is initialized properly or not
	private boolean webappLoaded 		= false;
	// Keeps track of the intial JS call for init being made 
	private boolean initJSCalled 	= false;
	// boolean for handaling SDK functionality 
	private boolean sdkEnabled 			= true;
	// boolean which tells whether teh notification window needs to display or not
	private boolean inGameHookWindowEnabled = true;
	// boolean to allow the developer to set the gps data collection on or off
	//Sets the state of location service
	private boolean locationSvcEnabled 		= true;
	// Location on the screen where the notification window is displayed
	private String notificationLocation = Garmeza.DEFAULT_POSITION;
	
	// Holds the current orientation state of the SCDK
	private GarmezaScreenOrientation screenOrientation = null;
	// Holds the referencce for the achievement reached callback
	public AchievementReachedCB achievementReachedCBHandler = null;
	
	// Holds the referencce for the init callback
	private IInitializationCallback initCallback = null;
	
	/** -----------------------------------Constructor-----------------------------------------*/
	GarmezaEngine(Application legApp,String appKey,IInitializationCallback callback)
	{
		// Must run on a thread with a Looper, because new Handler() binds to the calling thread's
		// Looper and fails without one.
		DebugLog("GarmezaEngine:");
		
		// Set the appKey
		setAppKey(appKey);
		
		// Read later by the getAPISetting and init responses. It may be null, and every use checks
		// for that.
		initCallback = callback;
		// For getting the appKey data
		Handler indexJsonHandler = new Handler();
		
		// This method post() will ensure that the indexJsonHandler is completely setup before calling the 
		// index json finder and downloader to ensure that the json parsing happens properly.
		indexJsonHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Runs on a later turn of this thread's Looper, so the constructor has already
				// returned when the index lookup starts.
				final IndexJsonParsing jsonIndexFinder = new IndexJsonParsing();
	        	jsonIndexFinder.start();
			}
		});
	}

	/**
	 *  This method is called from the GarmezaManager after the Url for the webapp has been set from 
	 * the index json and the GarmezaEngine needs to use that indicator as the go ahead sign to start the 
	 * SDK helper classes
	 * @param enginesURL
	 */
	void start(String enginesURL)
	{
		// Must be set before the speed-test thread and startWebviewManager, because both read
		// webAppUrl.
		webAppUrl = enginesURL;
		
		// The speed test runs on its own thread so start does not block. The thread is never
		// joined, and nothing here waits for its result.
		Thread t1 = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				DownloadSpeedTest.testDownloadSpeed(webAppUrl);	
			}
		});
		t1.start();
		// Initialize the webview parent class
		startWebviewManager();

		/**Initialize all the objects associated with the SDK*/
		// Creates the instance of the garmeza window manager 
		lwm = new GarmezaWindowManager();
		
		// Inits the rendering manager for the application
		renderManager = new NativeRenderManager(GarmezaManager.getInstance().getApp());		

		// Hook for all the achievements that are sent 
        registerCallbackHandlers();

        //screen orientation for the webapp rendering
        screenOrientation = new GarmezaScreenOrientation();
	}
	
	/*
	 *  Used to start the webview manager configs
	 * @return
	 */
	public void startWebviewManager()
	{
		// The state variable for whether the webapp is initialized or not
		webappInitialized = false;
		// For keeping track of whether the webapp is initialized properly or not
		webappLoaded 		= false;
		// Keeps track of the intial JS call for init being made 
		initJSCalled 	= false;
		// Creates the instance for the webviewmanager
		wvm = new WebviewManager(webAppUrl);
	}
	
	/**
	 * registeres all the callback handler
	 * @return void
	 */         
    private void registerCallbackHandlers()
    {
          	// cretes an object 
    	achievementReachedCBHandler = new AchievementReachedCB(); 
    }
    
    /**
     * Will unregister all the callback handlers and destroy them 
     * @return void
     */
    private void unRegisterCallbackHandlers()
    {
    	// The null check makes this safe to call twice. Afterwards achievementReached must not run
    	// until registerCallbackHandlers creates a new handler.
    	if(achievementReachedCBHandler != null)
    	{
    		achievementReachedCBHandler.unregister();
    		achievementReachedCBHandler = null;
    	}
    }
	
    
    /**
	     * Getter for the old callback handler
	     * @param No arguments
	     * @return AchievementReachedCB
	     */
   	 public AchievementReachedCB getAchievementReachedCBHandler() 
   	 {
			return achievementReachedCBHandler;
	 }   
	
	/**
	 * Starts the WebviewActivity from the given activity
	 * @param fromActivity
	 */
	public void displayWebview(Activity fromActivity) 
	{
		// If the webviewmanager is null this might be null after a sdk stop just create one!
		if(wvm == null)
			wvm = new WebviewManager(webAppUrl);
		
		// fromActivity must be non-null, because it is dereferenced here.
		DebugLog("GarmezaEngine: WebviewActivity called by %s",fromActivity.getLocalClassName());
		
		// Built from the Application context, so the launch does not depend on the caller's
		// activity.
		Intent intent = new Intent(GarmezaManager.getInstance().getApp(), WebviewActivity.class);
		// Required because the start below goes through getBaseContext(), which is not an Activity
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If a WebviewActivity is already in the task, the activities above it are finished and it
		// is reused instead of being stacked again.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		fromActivity.getBaseContext().startActivity(intent);
	}
	
	/**
	 * Stores the currently running webview activity in the webview manager
	 */
	public void saveCurrentlyRunningWebActivity(Activity fromActivity)
	{
		// The webview manager must be created by now!
		if(wvm != null && fromActivity != null)
		{
			wvm.setWebviewActivity(fromActivity);
		}
		else
		{
			Logs.e(TAG, "WebviewManager is down or calling webview activity is null");
		}
	}
	
	/*
	 * Returns the wevview manager object
	 * @return
	 */
	 public WebviewManager getWebviewManager()
	 {
		 return wvm;
	 }
	 
    /**
     * Used to get the garmeza window manager
     * @return The instance of the garmeza window manager that is to be used
     */
    public GarmezaWindowManager getLwm()
    {
    	return lwm;
    }
    
	/**
	 * Returns the appKey
	 * @return appKey
	 */
	public String getAppKey() 
	{
		return appKey;
	}
	
	/**
     * Get achievements which will be returns in a callback 
     * @param callback
     * @return void
     */
    boolean getUserAchievements( IGarmezaWebappResponseCallback callback)
    {
	         	DebugLog("GarmezaEngine: getUserAchievements:");
	        // sdkEnabled starts as true, so calls made before the getAPISetting reply arrives are
	        // still queued.
	        if (!sdkEnabled) 
	        {
					DebugLog("GarmezaEngine: SDK is NOT ENABLED for this application");  
					return false;
		    }
	          JSONObject obj = new JSONObject();
	          // Requires start() to have created wvm.
	          wvm.getWebapp().queueJSFunction( WebApp.JS_FUNAME_GETUSERACHIEVEMENTS, obj, callback);
	    	
    	return true;
    } 
	
    /**
     * method to send a user activity
     * @param json: The json object which has the info regarding the user activity
     * @return void
     * 
     */
    boolean sendUserActivity(JSONObject json)
    {
    	DebugLog("GarmezaEngine: sendUserActivity:");
		// Unlike getUserAchievements, this does not check sdkEnabled and always returns true.
		wvm.getWebapp().queueJSFunction(WebApp.JS_FUNAME_SENDUSERACTIVITY, json, null);
		
		return true;
    }

    /**
     * Make a webapp call which is meant for setting the location value for tracking.
     * @param json: The location data object
     * @return current success of operation
     */
    boolean setLocation(JSONObject json) 
    {    
    	DebugLog("GarmezaEngine: setLocation");
		wvm.getWebapp().queueJSFunction(WebApp.JS_FUNAME_SETLOCATION, json, null);
		
		return true;
	}
	
    /**
     * This method is a way for getting the acheivements reached with the help of the callbacks.
     * Call this method from your code when a level is reached in the game. This will cause a
     * window to be displayed that shows the achievement information to the user. The
     * IAchievementReached dialogDismissed() will be called when the window is dismissed.
     * 
     * @param ctx
     *            the context to be used for bitmaps (usually your activity)
     * @param achievementId
     *            In order to receive in-game achievement notifications,
     *            achievements must be defined beforehand. This parameter
     *            corresponds to a specific achievement that has been defined.
     * @param callback
     *            The callback class to receive after action is completed
     * @return void
     */
    void achievementReached(Activity ctx, String achievementId,IAchievementReached callback) 
    {
    	DebugLog("GarmezaEngine: achievementReached:"+ achievementId );
    	
    	// Call the overloaded function
    	achievementReached(ctx, achievementId, null, callback);
    }
    
    /** 
     * This method is a way for getting the acheivements reached with the help of the callbacks.
     * Call this method from your code when a level is reached in the game. This will cause a
     * window to be displayed that shows the achievement information to the user. The
     * IAchievementReached dialogDismissed() will be called when the window is dismissed.
     * 
     * @param ctx - the context to be used for bitmaps (usually your activity)
     * @param achievementId - In order to receive in-game achievement notifications,achievements must be defined beforehand. This parameter corresponds to a specific achivements that has been defined.
     * @param location - The position of the window; can be any of the following values
     *						<b> bottomLeft:</b> Sets the window to the left-bottom corener of the screen
     * 						<b>	bottomRight:</b> Sets the window to the right-bottom corener of the screen
     * 						<b> centerLeft:</b>  Sets the window to the center left of the screen
     * 						<b> centerRight:</b> Sets the window to the center right of the screen
     * 						<b> topLeft:</b> Sets the window to the top left of the screen
     * 						<b> top right:</b> Sets the window to the top right of the screen
     * @param callback - The callback class to receive after action is completed
     * @return void
     */
    public void achievementReached(Activity ctx, String achievementId,String location,IAchievementReached callback) 
	{
    	// The location is stored before any check, so a call that then fails still changes where
    	// the next notification appears. The most recent call's location wins when getViewCSS
    	// later reads notificationLocation.
    	DebugLog("GarmezaEngine: achievementReached:"+ achievementId );
    	/* Set the location so that the webapp can tell the library 
    	 * where to client wants to display the window on the screen */
    	// If the location is null
    	if(location == null)
    	{
    		// Set the notifier to be default 
    		notificationLocation = Garmeza.DEFAULT_POSITION;
    	}
    	else
    	{
    		// Set the location as given 
    		notificationLocation = location;
    	}
    	
    	// Registers the callback
    	achievementReachedCBHandler.register( callback);

    	// check if sdk enabled
    	if (!sdkEnabled) 
        {
            	// The callback was registered just above, so onfail reaches this caller's
            	// callback.
            	DebugLog("GarmezaEngine: SDK is NOT ENABLED for this application"); 
            	// This will raise the failure of the achievmentReached
            	achievementReachedCBHandler.onfail();
            	return;
        }
         
        /* store context to be used by the lootsiewindowmanager */
		lwm.setActivityContext(ctx) ;
		
        /*make a call to webapp to find whether this acheivementId exists or not*/
		
		// Create json object based on the achievementid that is passed through
        JSONObject json = new JSONObject();
        try
        {
        	// If put fails, the caller's callback gets onfail and nothing is queued to the webapp.
        	json.put("id", achievementId);
        }
        catch(JSONException e)
        {
        	// This will raise the failure of the achievmentReached
        	achievementReachedCBHandler.onfail();
        	e.printStackTrace();
        	// Break the control flow 
        	return;
        }

        // Queues the javascript function to be call with given string
        wvm.getWebapp().queueJSFunction(WebApp.JS_FUNAME_ACHIEVEMENTREACHED, json, null);

    }

    /**
	 * This method is used to set the desired debugging level for the garmeza
	 * libraries.
	 * 
	 * @param {OFF,
	 *            FATAL, ERROR, WARNING, INFO, DEBUG, TRACE} Sets the library
	 *            logging level
	 * @return No return value
	 */
    public void setLogLevel(Globals.GARMEZA_LOGGING_LEVEL loglevel) 
    {
    	Globals.setLogLevel(loglevel);
    }

    /*
	 * Returns the log buffer
	 * 
	 * @param No arguments
	 * 
	 * @return Buffer containing a dump of the log data
	 */
    public String getLogBuffer() 
    {
    	return Logs.getBufferDump();
    }

    /*
     * Sets the callback to receive the log data
     * @param callback The callback to receive the log dta
     * @return No return values
     */
    public void setLogCallback( ILogData callback) 
    {
    	Logs.setLogCallback(callback);
    }

   
    /**
	 * Sets the library appKey.
	 * 
	 * @param {appKey}
	 *            The applications Garmeza appKey
	 */
	private void setAppKey(String appKey) 
	{
		this.appKey = appKey;
	}
	
	public void closeWebviewActivity()
	{
		// Close the Webview Activity
		if( wvm == null )
		{
			Logs.e( TAG, "WebView Manager is NULL.This can never happen!!" );
		}
		else if( wvm.getWebviewActivity() == null )
		{
			Logs.e(TAG, "WebView Activity is NULL.Some thing is wrong!! May be its system performance issue!");
		}
		else
		{
			wvm.getWebviewActivity().finish();
			wvm.setWebviewActivity( null );
			wvm.clearCallbacks();
			// Runs only after the activity is finished and the webview callbacks are cleared, and
			// only on this branch. The two null branches above never call onclose.
			achievementReachedCBHandler.onclose();// close callback for acheivementReached
		}
	}
	
	/**
	 * Fetches the html and css info and displays the notification window.
	 */
	public void showNotification()
	{
		// First of two chained webapp calls: HTML, then CSS. The window appears only after both
		// replies are non-empty. An empty or null reply ends the chain with only a log line.
		class GetViewHtmlCallback implements IGarmezaWebappResponseCallback
		{
			@Override
			public void onResponse(String message)
			{
				DebugLog1("GarmezaEngine: showNotification: GetViewHtmlCallback: onResponse: %s", message);
				if(message==null || message.length()==0)
				{
					Logs.e(TAG, "showNotification: GetViewHtmlCallback: onResponse: invalid response: "+message);
				}
				else
				{
					// The HTML is captured here and carried into the CSS step, which needs both
					// strings.
					showNotication_GetViewCSS(message);
				}
			}
		}
		
		GetViewHtmlCallback callback = new GetViewHtmlCallback();
		wvm.callJSFunction(WebApp.JS_FUNAME_GETVIEWHTML,WebApp.SHOW_NOTIFICATION_ARG,callback);
	}
	
	/**
	 * Call the javascript function getViewCSS with the given json.
	 * This is called as the 2nd step to obtain css during notification window creation.
	 * It eventually shows the notification window, either through the window manager
	 * or through the native parser when the in game hook window is disabled.
	 * @param htmlStr
	 */
	private void showNotication_GetViewCSS(final String htmlStr)
	{
		class GetViewCSSCallback implements IGarmezaWebappResponseCallback
		{
			@Override
			public void onResponse(String message)
			{
				DebugLog1("GarmezaEngine: showNotification: GetViewCSSCallback: onResponse: %s",message);
				// The same empty check as the HTML step applies, so a missing CSS reply shows
				// nothing.
				if(message==null || message.length()==0)
				{
					Logs.e(TAG, "showNotification: GetViewCSSCallback: onResponse: invalid response: "+message);
				}
				else
				{
					String cssStr = message;
					// Call the notification activity to show the ui
		    		// Show window only if hook window is initialized
		            if (inGameHookWindowEnabled) 
		            {
		            	// lwm is created in start(), so this path requires start to have run.
		            	lwm.showWindow(htmlStr, cssStr);
		    		}
		            else
		            {
		            	DebugLog("GarmezaEngine: showNotification: GetViewCSSCallback: in game hook window disabled!");
		            	showNotificationWithoutInGameHookWindow(htmlStr, cssStr);
		            }
				}
			}
		}
		
		GetViewCSSCallback callback = new GetViewCSSCallback();
		
		// For a location of "topLeft" this produces {"id":"notification","location":"topLeft"}.
		String jsonStr = "{\"id\":\"notification\",\"location\":\"" + notificationLocation + "\"}";
		DebugLog("GarmezaEngine: showNotification: getViewCSS: json: "+jsonStr);
		
		/* Make a getViewCss call to the webapp with the json */
		wvm.callJSFunction(WebApp.JS_FUNAME_GETVIEWCSS,jsonStr,callback);
	}
	
	
	private void showNotificationWithoutInGameHookWindow(final String htmlStr,final String cssStr)
	{
        // Built on the Application context rather than an activity.
        NativeParser	nParser	= new NativeParser(GarmezaManager.getInstance().getApp());  //Create Native parser

    	nParser.parse(htmlStr, cssStr);
    	
    	nParser.getStuff();
	}

	/**
	 * Initiate the JS call with the sdk.enabled query to the webapp
	 * This will determine if the appkey sent in by the game has the SDK enabled or not
	 */
	public void getApiSettingJS() 
    {
		DebugLog("GarmezaEngine: getApiSettingJS:");
    	// If the webapp is not null 
		if( !webappInitialized )
		{
			Logs.e( TAG, "getApiSettingJS:  webapp is not initialized!" );
		}
		// Null check for the webviewmanager
		else if(wvm == null)
		{
			Logs.e( TAG, "getApiSettingJS:  webviewmanager not initialized!" );
		}
		else
		{	
			class Callback implements IGarmezaWebappResponseCallback
	    	{
				@Override
				public void onResponse(String message) 
				{
					DebugLog("GarmezaEngine: getApiSettingJS: onResponse: "+message);
					Logs.e( TAG,"GarmezaEngine: getApiSettingJS: onResponse: "+message);
					// The literal text "null" is treated the same as a missing reply.
					if( message == null || message.equalsIgnoreCase("null") || message.length() == 0)
					{
						Logs.e( TAG,"getApiSettingJS: invalid response: "+message);
					}
					else
					{
						// Only "false" (any case) disables the SDK. Any other non-empty reply
						// enables it and reports success. The false branch leaves webappLoaded
						// unchanged.
						if( message.equalsIgnoreCase(WebApp.MSG_FALSE) )
	    				{
							sdkEnabled = false;
							
						    if(initCallback != null)
				    			initCallback.onInitFailure();
						    
						    return;
	    				}
						else
						{
							sdkEnabled = true;
							// This is the only place in this class where webappLoaded becomes true
							// from a webapp reply.
							setWebappLoaded( sdkEnabled );
							if(initCallback != null)
				    			initCallback.onInitSuccess();
						}
					}
				}
	    	}

			Callback callback = new Callback();
			// The argument is a single-quoted JS string literal, not a JSON object.
			wvm.callJSFunction( WebApp.JS_FUNAME_GETAPISETTING, WebApp.SDK_ENABLED, callback );
			
		}
    }
	
	/**
	 * Calls the init javascript function of the webapp with the device information and appKey
	 * @return {nunc} returns none
	 */
	public void initJS() 
	{
		DebugLog("GarmezaEngine: initJS:");
		// Check to see that the webviewmanager is not null before processing
		if(wvm == null)
			Logs.e(TAG, "GarmezaEngine: initJS:  webviewmanager not initialized!");
		// If the initJSCalled has already been made then forget this 
		else if(initJSCalled)
		{
			// initJSCalled is cleared again only by startWebviewManager, so init reaches the
			// webapp once per webview manager.
			Logs.e(TAG,"GarmezaEngine: initJS: was already called!");
		}
		else
		{
			class InitJSCallback implements IGarmezaWebappResponseCallback
	    	{
				@Override
				public void onResponse(String message) 
				{
					DebugLog("GarmezaEngine: initJS: InitJSCallback: onResponse: "+message);
					
					if(message==null || message.length()==0)
					{
						Logs.e(TAG, "GarmezaEngine: initJS: InitJSCallback: onResponse: invalid response: "+message);
					}
					else 
					{
						// Anything but "true" means the initialization failed
						if(!message.equalsIgnoreCase(WebApp.MSG_TRUE))
						{
							// Only failure is reported here. Success is reported by the
							// getAPISetting reply in getApiSettingJS.
							if(initCallback != null)
								initCallback.onInitFailure();
						}
					}
				}
	    	};
			
	    	InitJSCallback callback = new InitJSCallback();
	    	
	    	 /*Store device information*/
			Device.build(locationSvcEnabled);     // Create device object
			// The device data reflects locationSvcEnabled at this moment, so a GPS
			// setConfiguration must come before initJS to affect it.
			JSONObject obj = Device.getJsonRepresentation();
			
			try 
	        {
	        	// If put throws, initJSCalled stays false and a later initJS call can try again.
	        	obj.put("appKey", appKey);
	        	// Queues the javascript function to be call with a string
				wvm.callJSFunction( WebApp.JS_FUNAME_INIT,obj.toString(),callback );

				// Sets the flag to true indicating that the initialization of the 
				// java script function has been done
				initJSCalled = true;
	        } 
			catch (JSONException e) 
	        {
				Logs.e(TAG, "GarmezaEngine: initJS: json exception: "+e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Calls a custom piece of javascript
	 */
	public void callJS(String commands)
	{
		// commands must be non-null. For example, "a;b" calls a and then b, each with "{}". split
		// drops trailing empty pieces, so "a;" calls only a, but "a;;b" also calls an empty name
		// in the middle.
		DebugLog("GarmezaEngine: callJS: %s",commands);
		
		// Split the commands into command objects
		String[] commandList = commands.split(";");
		
		// Traver throuh the list and call each of the js functions.
		for(int cmdIndex = 0; cmdIndex < commandList.length; cmdIndex++)
		{
			DebugLog("GarmezaEngine: callJS: %s",commandList[cmdIndex]);
			
			wvm.callJSFunction(commandList[cmdIndex],WebApp.JS_CMD_LIST_ARG,null);
		}
	}
	    
	public NativeRenderManager getRenderManager() 
	{
		return renderManager;
	}
	
	/**
	 * Destroys the webview manager and render manager and unregisters the callback handlers
	 */
	void terminate() 
	{
		// Destroys the webview manager
		wvm.destroy();
		// Both wvm and renderManager must exist, so terminate requires start to have run.
		renderManager.destroy();
            
		// reinitialize the variables for new instantiation on garmeza manager
		unRegisterCallbackHandlers();
            
	 }
	
	/**
	 * Will return the initialization state of the webapp
	 * @return Boolean
	 */
	public boolean isWebappInitialized() 
	{
		// Logs an error on every call that finds the webapp uninitialized.
		if(!webappInitialized)
			Logs.e(TAG,"WebApp is not Initialized properly!");
		
		return webappInitialized;
	}
	
	/**
	 * Will return the loaded state of the webapp
	 * @return Boolean
	 */
	public boolean isWebappLoaded() 
	{
		if(!webappLoaded)
			Logs.e(TAG,"WebApp is not loaded properly!");
		
		return webappLoaded;
	}
	
	/**
	 * Setter for the webviewload boolean
	 */
	public void setWebappLoaded(boolean waLoaded)
	{
		webappLoaded = waLoaded;
	}
	
	/**
	 * Sets the boolean value of webappInitialized
	 */
	public void setWebappInitialized(boolean waLoaded)
	{
		webappInitialized = waLoaded;
	}
	
	/**
	 * Set the screen orientation mode
	 * @param requestedState
	 * @return void
	 */
	public void setScreenOrientation(int requestedState) 
    {
		// If the screen orientation is not null
		if(screenOrientation != null)
			screenOrientation.setRequestedScreenOrientation(requestedState);
	}
	
	/**
	 * Sets the default configuration settings for Garmeza Library
	 * @param config
	 * @return void
	 */
	public void setConfiguration(Garmeza.GARMEZA_CONFIGURATION requestedConfiguration) 
	{
		// requestedConfiguration must be non-null, because it is dereferenced here before the
		// switch.
		DebugLog("GarmezaEngine: setConfiguration: %s",requestedConfiguration.toString());
		// DEFAULT turns both flags on. Every other value changes only its own flag.
		switch(requestedConfiguration)
		{
			case DEFAULT:
				locationSvcEnabled = true;
				inGameHookWindowEnabled =true;
				
				break;
				
			case ENABLE_GPS:
				locationSvcEnabled = true;
				
				break;
				
			case ENABLE_IN_GAME_HOOK_WINDOW:
				inGameHookWindowEnabled = true;
				
				break;
				
			case DISABLE_GPS:
				locationSvcEnabled = false;

				break;
				
			case DISABLE_IN_GAME_HOOK_WINDOW:
				inGameHookWindowEnabled = false;
				
				break;
		}
	}
	
	/**
	 * Set the screen orientation mode
	 * @param requestedState: can be <b> SCREEN_AUTO, SCREEN_LANDSCAPE, SCREEN_PORTRAIT </b>
	 * <b> SCREEN_AUTO </b> <br> The screen orientation is handle by the App screen orientation
	 * <b> SCREEN_LANDSCAPE </b> <br> Sets the garmeza window to landscape mode
	 * <b> SCREEN_PORTRAIT </b> <br> Sets the garmeza window to portrait mode
	 * @return void
	 */
	public void setScreenOrientation(String requestedState) 
    {
		// If the screen orientation is not null
		if(screenOrientation != null)
			screenOrientation.setRequestedScreenOrientation(requestedState);
	}
	
	
	
	/**
	 * This method handles the webview screen oriantation for the sdk
	 * @param act 
	 * @return void
	 */
	public void renderWebviewWith(Activity act) 
	{
		// If the screen orientation is not null
		if(screenOrientation != null)
			screenOrientation.renderScreenWith(act);
	}
	
	/**
	 * Method to fetch the screen oriantationstate that is currently ruinning
	 * @return
	 */
	public int getScreenOrientation()
	{
		// Falls back to SCREEN_AUTO when start() has not yet created the orientation helper.
		int orientationState = GarmezaScreenOrientation.SCREEN_AUTO;
		
		// There has to be a screen orientation defined particularly for the GarmezaScreenOrientation
		if(screenOrientation != null)
		{
			orientationState = screenOrientation.getOrientationState();
		}
		else
		{
			Logs.e(TAG,"Orientation class is not running. never happen ever !!");
		}
		
		return orientationState;
	}

	
	/**
	 * Send a debugging message to the log
	 * 
	 * @param msg
	 *            The msg in libraray string
	 * @param msg
	 *            The msg argumnent string
	 */
	private void DebugLog(String msg, Object... args) 
	{
		if (Globals.debugLevel > 0) 
    	{
			// msg is a format pattern. Text that may contain '%' belongs in args, as the CSS
			// callback does.
			Logs.v( TAG, String.format(msg, args) );
		}
	}
	
	/**
	 * Will be used for logs which have to be diverted
	 * @param msg
	 * @param args
	 */
	private void DebugLog1(String msg, Object... args) 
	{
	   // Requires debugLevel above 1, one level more than DebugLog.
	   if (Globals.debugLevel > 1) 
	   {
			Logs.v(TAG, String.format(msg, args));
	   }
	}
	
	/**
	 * Get engine url
	 * @return
	 */
	public String getURL() 
    {
    	return webAppUrl;
    }
}
