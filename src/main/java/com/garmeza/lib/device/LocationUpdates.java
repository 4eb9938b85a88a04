/*
 * Gets one location fix from the network or GPS provider and reports it to GarmezaManager.
 * getCurrentLocation() picks a provider and registers a listener. The first onLocationChanged
 * stores the coordinates, sends them through setLocation(), and unregisters. getLocation() exposes
 * that fix as a "lat,lon" string once it has arrived.
 */
package com.garmeza.lib.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.utils.Logs;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdates {

	private static final String TAG = LocationUpdates.class.getName();

	/**
	 * Minimum interval passed to requestLocationUpdates: 2 * 60 * 1000 = 120000 ms, alongside a 10
	 * m minimum distance.
	 */
	public static final int LOCATION_REQUEST_MS = 2 * 60 * 1000;

	private boolean locationSent = false;
	/**
	 * Static, so all instances share the coordinates, and each constructor call resets them to
	 * -1.0 for every instance.
	 */
	private static double latitude, longitude;
	LocationManager lm;
    private LocationListener locationListener;

	public LocationUpdates() {
		latitude = -1.0;
		longitude = -1.0;
	}

	/**
	 * Returns null until the first fix. The decimal mark is always a point, whatever the default
	 * locale, so the comma only separates the two: 1.5 and 2.25 print as "1.500000,2.250000".
	 */
	public String getLocation() {
		return locationSent ? String.format(Locale.US,
				"%f,%f", latitude, longitude) : null;
	}

	private void sendLocation() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("location",
					String.format(Locale.US,
							"%f,%f", latitude, longitude));
		} catch (JSONException je) {
			je.printStackTrace();
		}

		GarmezaManager.getInstance().setLocation(obj);
	}

	/**
	 * Called from Device.build(). Exceptions from the provider checks or from registration, such
	 * as a missing permission, are printed and the lookup is abandoned.
	 */
	void getCurrentLocation() {

		try {
			lm = (LocationManager) GarmezaManager.getInstance().getApp()
					.getSystemService(Context.LOCATION_SERVICE);
			if( lm == null){
				Logs.e(TAG,"LocationManager NULL , return");
				return;
			}
			// exceptions will be thrown if provider is not permitted.

			boolean network_enabled, gps_enabled;
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// Network is preferred when both are enabled and GPS is used only when network is off.
			// With both off no listener is registered and getLocation() stays null.
			String provider = network_enabled ? LocationManager.NETWORK_PROVIDER
					: gps_enabled ? LocationManager.GPS_PROVIDER
							: null;

			if (provider == null) {
				Logs.e(TAG,
						"Location Service Providers are DISABLED");
			} else {
				getLocationFixes(provider);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    void getLocationFixes(String provider) {
        locationListener = new LocationListener() {
		    public void onLocationChanged(Location location) {
			    longitude = location.getLongitude();
			    latitude = location.getLatitude();
			    sendLocation();
			    // Removing updates after the first fix makes the lookup one-shot. lm is cleared
			    // only after removeUpdates() has used it.
			    removeUpdates();
			    locationSent = true;
                lm = null;
		    }
		    public void onStatusChanged(String provider, int status,
				    Bundle extras) {
		    }
		    public void onProviderEnabled(String provider) {
		    }
		    public void onProviderDisabled(String provider) {
		    }
	    };
	    lm.requestLocationUpdates(provider, LOCATION_REQUEST_MS, 10,
			locationListener);
    }

    private void removeUpdates() {
	    lm.removeUpdates(locationListener);
    }
}
