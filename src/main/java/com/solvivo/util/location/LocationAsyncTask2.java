/*
 * Finds the device's position on a background thread and reports it to an ILocationListener on the
 * UI thread. It tries the last known GPS fix, then the network fix, then cell-tower and Wi-Fi
 * lookups through LocationUtils. Cell and Wi-Fi readings are taken once in the constructor, so
 * they describe the moment the task is created. Once a fix exists, a separate thread turns it into
 * an address and stores a city name in the application. The listener gets onLocationBegin before
 * the work starts and onLocationEnd afterwards, with a result that may be null.
 */
package com.solvivo.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.autonavi.mapapi.LocationManagerProxy;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.UtilLog;

import java.util.ArrayList;

public class LocationAsyncTask2 extends AsyncTask<Void, Void, LocationInfo> {

	private ILocationListener listener;
	private Context _context;
	public LocationManager mLocationManager;
	public LocationManagerProxy locationManagerProxy;
	ArrayList<CellIdInfo> cellIds = new ArrayList<CellIdInfo>();
	ArrayList<WifiInfo> wifiInfos = new ArrayList<WifiInfo>();
	public static final String GOOGLE_DITU_GEO_API_URL = "http://ditu.google.cn/maps/geo?output=csv&key=abcdef&q=";

	public LocationAsyncTask2(ILocationListener _listener, Context context) {
		this.listener = _listener;
		this._context = context;
		mLocationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		locationManagerProxy = new LocationManagerProxy(_context, "YOUR_AUTONAVI_API_KEY");
		// The managers may return null in place of these lists, which is why both are null-checked
		// before logging and before use in the background lookup.
		cellIds = new CellIdInfoManager().getCellIDInfo(_context);
		wifiInfos = new WifiInfoManager().getWifiInfo(_context);
		if (cellIds != null) {
			for (CellIdInfo cInfo : cellIds) {
				UtilLog.i("locationDesc", cInfo.mcc + "mcc : " + cInfo.mnc + " : mnc" + cInfo.cid + " : cid" + cInfo.lac + " : lac");
			}
		}
		if (wifiInfos != null) {
			for (WifiInfo wInfo : wifiInfos) {
				UtilLog.i("locationDesc", wInfo.mac + "mac : wifi");
			}
		}
	}
	
	/**
	 * The location type tag records where the fix came from: "gps", "wifi" for the network
	 * provider, or "cell" for the cell and Wi-Fi lookups. Any exception is printed, and whatever
	 * locationInfo held at that point is returned.
	 */
	@Override
	protected LocationInfo doInBackground(Void... params) {
		LocationInfo locationInfo = null;
		Location loc = null;
		try {
			if (mLocationManager != null) {
				loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc == null) {
					loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(loc != null){
						locationInfo = LocationUtils.getCorrectCoord(loc,"wifi");
					}
				} else {
					locationInfo = LocationUtils.getCorrectCoord(loc,"gps");
				}
			}
			// Cell and Wi-Fi lookups run only when neither provider had a last known fix.
			if (locationInfo == null) {
				loc = LocationUtils.getLocByCellIdInfos(cellIds);
				// A direct GSM cell lookup is tried only when the cell-list lookup failed and the
				// first cell is GSM with an mnc. A non-numeric mnc makes parseInt throw, which
				// jumps to the catch below.
				if (loc == null && cellIds!=null &&cellIds.size()>0 && "gsm".equals(cellIds.get(0).radioType)) {
					if(cellIds.get(0).mnc!=null){
						locationInfo = LocationUtils.getLocationByCell(cellIds.get(0).cid,cellIds.get(0).lac,Integer.parseInt(cellIds.get(0).mnc));
						if(locationInfo != null){
							locationInfo.setLocationType("cell");
					}
				}
			}
				// Wi-Fi is tried whenever loc is still null, even after a GSM cell result. A Wi-Fi
				// hit then replaces that result, and it is tagged "cell" as well.
				if(loc == null){
					loc = LocationUtils.callGearForWifi(cellIds,wifiInfos);
				}
				if (loc != null) {
					locationInfo = LocationUtils.getCorrectCoord(loc,"cell");
				}
			}




			if(locationInfo != null){
				final String lat = locationInfo.getLatitude();
				final String lng = locationInfo.getLongitude();
				// Uses the raw coordinates when a Location exists. The GSM lookup leaves loc null,
				// so this falls back to parsing the corrected strings.
				final Double lat1 = loc != null ? loc.getLatitude() : Double.parseDouble(lat);
				final Double lng1 = loc != null ? loc.getLongitude() : Double.parseDouble(lng);
				
				// Geocoding runs on its own thread, so doInBackground does not wait for it. The
				// city may therefore be set after onPostExecute has already run.
				new Thread(new Runnable() {
					public void run() {
						String locationDesc = LocationUtils.geocodeAddr(Double.parseDouble(lat), Double.parseDouble(lng));
						// Falls back when the geocoder gives nothing usable, meaning no "&"
						// separator. The fallback uses the raw loc coordinates, not the corrected
						// ones, when there is a loc (the GSM cell lookup gives only corrected ones).
						if(locationDesc == null || "".equals(locationDesc) || !locationDesc.contains("&")){
							locationDesc = LocationUtils.getLocationDesc(_context,String.valueOf(lat1),String.valueOf(lng1));
						}
						if (locationDesc != null) {
							String[] address = locationDesc.split("&");
							// Only a description with exactly one "&" separator updates the city;
							// anything else leaves it unchanged.
							if (address != null && address.length == 2) {
								
								// Cut the city name at the "city" suffix character
								int index = address[0].indexOf("\u5e02");
								String cityname;
								if (index == -1) {
									cityname = address[0];
								} else {
									cityname = address[0].substring(0, index);
								}
								NeighborApplication.getSelf().setLocationCity(cityname);
							}
						}
					}
				}).start();
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return locationInfo;
	}


	/**
	 * AsyncTask calls this on the UI thread before doInBackground starts.
	 */
	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onLocationBegin();
		}
	}

	/**
	 * Called on the UI thread with the value from doInBackground, which is null when every source
	 * failed.
	 */
	@Override
	protected void onPostExecute(LocationInfo result) {
		if (listener != null) {
			listener.onLocationEnd(result);
		}
	}

	public interface ILocationListener {
		void onLocationBegin();

		void onLocationEnd(LocationInfo result);
	}

	/**
	 * Keeps the best Location seen so far. The first update is always taken. A later one replaces
	 * it only if isBetterLocation accepts it, and then updates stop.
	 */
	private final class MyLocationListener implements LocationListener {
		private Location mLocation;

		public MyLocationListener(Location mLocation) {
			this.mLocation = mLocation;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (mLocation != null) {
				if (isBetterLocation(location, mLocation)) {
					mLocation = location;
					mLocationManager.removeUpdates(this);
				}
			} else {
				mLocation = location;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		/**
		 * Milliseconds, matching Location.getTime.
		 */
		private static final int CHECK_INTERVAL = 1000;

		/**
		 * For example, a fix 1500 ms newer wins outright. A fix 500 ms newer with accuracy 30
		 * against 50 gives a delta of -20, so it is more accurate and wins. Accuracies are
		 * truncated to int, so a 0.5 difference counts as equal.
		 */
		protected boolean isBetterLocation(Location location, Location currentBestLocation) {
			boolean isBetter = false;
			if (currentBestLocation == null) {
				isBetter = true;
			} else {

				long timeDelta = location.getTime() - currentBestLocation.getTime();
				boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
				boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
				boolean isNewer = timeDelta > 0;

				if (isSignificantlyNewer) {
					isBetter = true;
				} else if (isSignificantlyOlder) {
					isBetter = false;
				} else {

					int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
					boolean isLessAccurate = accuracyDelta > 0;
					boolean isMoreAccurate = accuracyDelta < 0;
					boolean isSignificantlyLessAccurate = accuracyDelta > 200;

					boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

					if (isMoreAccurate) {
						isBetter = true;
					} else if (isNewer && !isLessAccurate) {
						isBetter = true;
					} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
						isBetter = true;
					}
				}
			}
			return isBetter;
		}

		/**
		 * Null-aware equality: two null providers match, but one null and one named do not.
		 */
		private boolean isSameProvider(String provider1, String provider2) {
			if (provider1 == null) {
				return provider2 == null;
			}
			return provider1.equals(provider2);
		}
	}
}
