/*
 * Collects device properties into static fields in one build() pass and serializes them to JSON.
 * build() reads the model, OS release, locale language and country, the Android ID, the Wi-Fi MAC
 * address, screen size and density. It can also start a one-shot location lookup through
 * LocationUpdates. getJsonRepresentation() only reads the fields, so it reflects the last build(),
 * or default zeros and nulls before the first one.
 */
package com.garmeza.lib.device;

import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.utils.GarmezaConstants;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static snapshot of device properties. build() reads GarmezaManager.getInstance().getApp(), so it
 * must run after init() has succeeded.
 */
public class Device {

	public static final String TAG = "Device";

	private static String device;
	private static String firmware;
	private static String language;
	private static String platform = "Android";
	private static String country;
	private static String idfa;
	private static String idfv;
	private static int screenWidth;
	private static int screenHeight;
	private static int screenDpi;

	private static LocationUpdates location = null;

	public static void build(boolean locationSvcEnabled) {
		DebugLog("Device: build: locationSvcEnabled: %s",
				String.valueOf(locationSvcEnabled));
		// With location off this stays null and the JSON location falls back to "-1.0,-1.0"; any
		// previous LocationUpdates object is dropped on each build().
		location = locationSvcEnabled ? new LocationUpdates() : null;

		device = Build.MODEL;

		firmware = Build.VERSION.RELEASE;

		language = Locale.getDefault().getLanguage();
		country = GarmezaManager.getInstance().getApp().getResources()
				.getConfiguration().locale.getCountry();
		idfa = Settings.Secure
				.getString(GarmezaManager.getInstance().getApp()
						.getContentResolver(),
						Settings.Secure.ANDROID_ID);
		
		WifiManager wim = (WifiManager) GarmezaManager.getInstance().getApp().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wim.getConnectionInfo();
		idfv = wifiInfo.getMacAddress();
		WindowManager wm = (WindowManager) GarmezaManager.getInstance().getApp()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		DisplayMetrics metrics = GarmezaManager.getInstance().getApp()
				.getResources().getDisplayMetrics();
		// density is relative to a 160 dpi baseline, so density 2.0 gives screenDpi 320 and 1.5
		// gives 240; the cast truncates any fraction.
		screenDpi = (int) (metrics.density * 160f);

		// The lookup is asynchronous: the fix arrives later through a listener, so JSON built
		// right after build() carries getLocation()'s null until then.
		if (location != null) {
			location.getCurrentLocation();
		}
	}

	public static JSONObject getJsonRepresentation() {
		JSONObject deviceJson = new JSONObject();
		try {

			deviceJson.put("country", country);
			deviceJson.put("location",
					(location != null) ? location.getLocation() : "-1.0,-1.0");
			deviceJson.put("platform", platform);

			deviceJson.put("device", device);
			deviceJson.put("firmware", firmware);
			deviceJson.put("language", language);
			deviceJson.put("country", country);

			deviceJson.put("idfa", idfa);
			deviceJson.put("idfv", idfv);
			deviceJson.put("nativeSDKVersion", GarmezaConstants.SDK_VERSION);
			deviceJson.put("screenwidth", screenWidth);
			deviceJson.put("screenheight", screenHeight);
			deviceJson.put("screendpi", screenDpi);

		} catch (JSONException je) {
			// Errors are logged and the partly filled object is returned, never null.
			Logs.e(TAG, "getJsonRepresentation: json exception: " + je);
		}
		return deviceJson;
	}

	private static void DebugLog(String format, Object... args) {
		if (Globals.debugLevel > 0) {
			Logs.v(TAG, String.format(format, args));
		}

	}
}
