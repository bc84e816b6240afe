// Stand-in for the AutoNavi map SDK, which can't be had here.
package com.autonavi.mapapi;

import android.content.Context;
import android.location.LocationManager;

/**
 * Wraps the platform location service; the API key is only checked by the real SDK.
 */
public class LocationManagerProxy {
	private final LocationManager mLocationManager;

	public LocationManagerProxy(Context context, String apiKey) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
