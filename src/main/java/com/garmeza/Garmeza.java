package com.garmeza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;
import com.garmeza.lib.window.observers.IAchievementReached;
import com.garmeza.lib.window.observers.IInitializationCallback;

/**
 * Static entry point for host apps. Each method only forwards to GarmezaManager. Except for
 * setLogLevel, every call is wrapped so that any exception is logged and its stack trace printed.
 * It is never rethrown, so callers get no failure signal from these methods.
 */
public class Garmeza
{
	private static final String TAG = "Garmeza Library";
	
    // To be used to set the rendering mode to PORTRAIT mode
    // NOT DEFAULT
    public static final int RENDER_PORTRAIT 	= 1;
    
    // To be used to set the rendering mode to LANDSCAPE mode
    // NOT DEFAULT
    public static final int RENDER_LANDSCAPE 	= 2;
    
 // To be used as default screen rendering mode  
    public static final int RENDER_DEFAULT 		= 4;
    
	// To be used as a value of argument positionName to set the window to the left-bottom corner of the screen
	public final static String BOTTOM_LEFT_POSITION 	= "bottomLeft";
	// To be used as a value of argument positionName to set the window to the right-bottom corner of the screen
	public final static String BOTTOM_RIGHT_POSITION 	= "bottomRight";
	// To be used as a value of argument positionName to set the window to the left-center of the screen
	public final static String CENTER_LEFT_POSITION 	= "centerLeft";
	// To be used as a value of argument positionName to set the window to the center-right of the screen
	public final static String CENTER_RIGHT_POSITION 	= "centerRight";
	// To be used as a value of argument positionName to set the window to the left-top of the screen
	public final static String TOP_LEFT_POSITION 		= "topLeft";
	// To be used as a value of argument positionName to set the window to the right-top of the screen
	public final static String	TOP_RIGHT_POSITION 		= "topRight";
	// To be used as a value of argument positionName to set the default location of the window
	 public final static String	DEFAULT_POSITION 		= "default";
	
	// Enables the user to set different configurations for the Garmeza library
	public enum GARMEZA_CONFIGURATION 
	{ 
		/**
		 * The value names are printed through toString below, so renaming one changes the text
		 * written to the log.
		 */
		DEFAULT,
		ENABLE_GPS, ENABLE_IN_GAME_HOOK_WINDOW,
		DISABLE_GPS, DISABLE_IN_GAME_HOOK_WINDOW;
		
		@Override
		@SuppressLint("DefaultLocale")
		public String toString() 
		{
			String s = super.toString();
			// Keeps the first character and lowercases the rest, so ENABLE_GPS prints as
			// "Enable_gps" and DEFAULT as "Default". A one-character name would also work, because
			// substring(1) is then empty.
			return s.substring(0,1) + s.substring(1).toLowerCase();
		}
	};
	
	/** ----------------------Constructor----------------------------- */
	public Garmeza()
	{
		
	}
	
	/*
	 * static method for initializing the Garmeza Library
	 * @param legApp Application The Application Variable the application object. 
	 * This is the app that will be receiving Garmeza callbacks and other events.
     * @param appKey Garmeza application key
	 * @return No return values
	 */
	public static void init(Application legApp,String appKey, IInitializationCallback callback)
	{
		// Exceptions thrown by GarmezaManager.init stop here. The caller learns about problems
		// only through the callback, if it is ever invoked.
		try 
		{
			GarmezaManager.init(legApp, appKey, callback);
			// Logged only when GarmezaManager.init returned without throwing, and only when
			// debugLevel is above zero.
			DebugLog("Garmeza has been registered successfully !");
		} 
		catch (Exception e)
		{
			Logs.e(TAG, "init:Some Unexpected exception");
			e.printStackTrace();
		}
	}
	
	/*
	 * static method for initializing the Garmeza Library
	 * @param legApp Application The Application Variable the application object. 
	 * This is the app that will be receiving Garmeza callbacks and other events.
     * @param appKey Garmeza application key
	 * @return No return values
	 */
	public static void init(Application legApp,String appKey)
	{
		try 
		{
			// Same as the three-argument form, but with no callback, so the app is not told about
			// init success or failure.
			GarmezaManager.init(legApp, appKey, null);
			DebugLog("Garmeza has been registered successfully !");
		} 
		catch (Exception e)
		{
			Logs.e(TAG, "init:Some Unexpected exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the log level for the library
	 * @param loglevel {OFF, FATAL, ERROR, WARNING, INFO, DEBUG, TRACE} Sets the library logging level
	 * @return No return values
	 */
	public static void setLogLevel(Globals.GARMEZA_LOGGING_LEVEL loglevel)
	{
		GarmezaManager.setLogLevel(loglevel);
	}
	
	/**
	 * checks if the library is currently running
	 * @param No arguments
	 * @return boolean Returns <b>true</b> if the library is running otherwise returns <b>false</b>
	 */
	 
	public static boolean isRunning()
    {
        // Starts at false so that an exception inside GarmezaManager.isRunning reports the library
        // as not running.
        boolean isRunning = false;
        
        try 
        {
            isRunning = GarmezaManager.isRunning();
        } 
        catch (Exception e) 
        {
        	Logs.e(TAG, "isRunning:Some Unexpected exception");
            e.printStackTrace();
        }
        
        return isRunning;
    }
	
	/**
	 * Call this method from your code when a achievement is reached in the game. 
	 * This will cause a window to be displayed that shows the achievement to the user.
	 * The IAchievementReached dialogDismissed() will be called when the window is dismissed.
	 *
	 *param achievementId In order to receive in-game achievement notifications, achievements must be defined beforehand.  This parameter corresponds to a  specific achievement that has been defined.
	 *param position The position of the window; can be any of the following values
	 *				<b> bottomLeft:</b> Sets the window to the left-bottom corener of the screen
     * 					<b>	bottomRight:</b> Sets the window to the right-bottom corener of the screen
     * 					<b> centerLeft:</b>  Sets the window to the center left of the screen
     * 					<b> centerRight:</b> Sets the window to the center right of the screen
     * 					<b> topLeft:</b> Sets the window to the top left of the screen
     * 					<b> topRight:</b> Sets the window to the top right of the screen</p>
	 *param callback The callback class to receive after action is completed
	 **/
	public static void AchievementReached(Activity activity,String achievementId,String windowPosition, IAchievementReached callback)
	{
		try 
		{
			// windowPosition is expected to be one of the *_POSITION constants. No check is made
			// here, and the value is passed through unchanged.
			GarmezaManager.AchievementReached(activity,achievementId,windowPosition, callback);
		} 
		catch (Exception e)
		{
			Logs.e(TAG, "ARwithCb:Some Unexpected exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Call this method from your code when a achievement is reached in the game. 
	 * This will cause a window to be displayed that shows the achievement to the user.
	 *
	 *param achievementId In order to receive in-game achievement notifications, achievements 
	 *		must be defined beforehand.  
	 *		This parameter corresponds to a  specific achievement that has been defined.
	 **/
	public static void AchievementReached(Activity activity,String achievementId)
	{
		try 
		{
			GarmezaManager.AchievementReached(activity, achievementId);
		} 
		catch (Exception e)
		{
			Logs.e(TAG, "AR:Some Unexpected exception");
			e.printStackTrace();
		}
	}

	/**
	 * Call this method to load WebView.
	 * This will cause a WebView to be displayed that shows the achievement to the user.
	 *
	 *param activity assign the Activity where to call from
	 **/
	public static void showWebView(Activity activity) 
	{
		try 
		{
			GarmezaManager.showWebView(activity);
		} 
		catch (Exception e)
		{
			Logs.e(TAG, "AR:Some Unexpected exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * This method will be called before the app destroys so as do the clean up
	 * This has to be called from the onDestroy of the apps MainActovity.onDestroy()
	 *
	 **/
	public static void onDestroy() 
	{
		try 
		{
			GarmezaManager.onDestroy();
		} 
		catch (Exception e)
		{
			Logs.e(TAG, "ondestroy:Some Unexpected exception");
			e.printStackTrace();
		}
	}

	/**
	 * This method provides a means for the developer to use the native rendering or SDK
	 * rendering for webapp i.e. forcing the webapp into portrait or landscape mode.
	 * The arguments for this method is <b> RENDER_PORTRAIT, RENDER_LANDSCAPE, RENDER_DEFAULT </b>
	 * RENDER_PORTRAIT will force the webapp into portrait mode
	 * RENDER_LANDSCAPE will force the webapp into landscape mode
	 * RENDER_DEFAULT will not force any mode. This will be the default mode
	 * @params arg the mode to be set in.
	 *
	 */ 
	public static void setRenderingMode(int requestedState) 
	{
		try 
		{
			// requestedState is expected to be RENDER_PORTRAIT, RENDER_LANDSCAPE or
			// RENDER_DEFAULT. Other ints are not rejected here.
			GarmezaManager.setRenderingMode(requestedState);
		} 
		catch (Exception e)
		{
			Logs.e(TAG, "rendering:Some Unexpected exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * This method will allow the Activity to set the default configuration settings for Garmeza Library.
	 * @params config 
	 *		<b>DEFAULT</b> - default configurations
     *		<b>ENABLE_GPS</b>  - enable the GPS
     *		<b>ENABLE_IN_GAME_HOOK_WINDOW</b> - enable the in game hook window
     *		<b>DISABLE_GPS</b> - disable the GPS
     *		<b>DISABLE_IN_GAME_HOOK_WINDOW</b> - disable the in game hook window
     * @return void
	 */
	public static void setConfiguration(GARMEZA_CONFIGURATION requestedConfiguration) 
	{
		try 
		{
			// A null configuration is not filtered here. The exception it raises further down is
			// caught and logged like any other.
			GarmezaManager.setConfiguration(requestedConfiguration);
		} 
		catch (Exception e)
		{
			Logs.e(TAG, "rendering:Some Unexpected exception");
			e.printStackTrace();
		}
	}

	
	/**
	 * Send a debugging message to the log
	 * @param msg The msg in libraray string
	 * @param msg The msg argumnent string
	 */
	private static void DebugLog(String msg, Object... args) 
	{
		// String.format runs only when debugging is on, so disabled logging costs only this
		// comparison. msg is a format pattern, so a literal '%' in it must be written as "%%".
		if (Globals.debugLevel > 0) 
    	{
			Logs.v(TAG, String.format(msg, args));
		}
	}
}
