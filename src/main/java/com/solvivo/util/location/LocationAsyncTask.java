/*
 * Finds the device's position off the main thread and gives it to an ILocationListener, with the
 * city filled in when one is found. The constructor takes a snapshot of the cell towers and
 * hotspots. doInBackground tries the stored fixes, then those snapshots through LocationUtils, and
 * then names the city. The pre and post callbacks run on the main thread around that work.
 */
package com.solvivo.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Same fallback order as LocationAsyncTask2 (last GPS fix, last network fix, cell and wifi
 * lookups), but the city is resolved before the result reaches the listener; it stays null when no
 * address is found.
 */
public class LocationAsyncTask extends AsyncTask<Void, Void, LocationInfo> {

	private ILocationListener listener;
	private Context _context;
	private LocationManager mLocationManager;
	private ArrayList<CellIdInfo> cellIds;
	private ArrayList<WifiInfo> wifiInfos;

	/**
	 * The cell and wifi scans run here, on the thread that creates the task, so the background
	 * lookups use what was around at that moment.
	 */
	public LocationAsyncTask(ILocationListener _listener, Context context) {
		this.listener = _listener;
		this._context = context;
		mLocationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		cellIds = new CellIdInfoManager().getCellIDInfo(_context);
		wifiInfos = new WifiInfoManager().getWifiInfo(_context);
	}

	@Override
	protected LocationInfo doInBackground(Void... params) {
		LocationInfo locationInfo = null;
		// Any exception, whether from the network, JSON or a number parse, ends the whole chain;
		// the task then returns whatever locationInfo held so far, which may be null.
		try {
			Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null) {
				locationInfo = LocationUtils.getCorrectCoord(loc, "gps");
			} else if ((loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)) != null) {
				locationInfo = LocationUtils.getCorrectCoord(loc, "wifi");
			} else {
				loc = LocationUtils.getLocByCellIdInfos(cellIds);
				// When the tower lookup finds nothing, the first cell is retried alone as a gsm
				// cell; an mnc that is not a number throws and ends the chain.
				if (loc == null && cellIds != null && cellIds.size() > 0 && "gsm".equals(cellIds.get(0).radioType)
						&& cellIds.get(0).mnc != null) {
					locationInfo = LocationUtils.getLocationByCell(cellIds.get(0).cid, cellIds.get(0).lac,
							Integer.parseInt(cellIds.get(0).mnc));
				}
				// The wifi lookup also sends the cells, and a fix from it replaces the single-cell
				// result above, still tagged "cell".
				if (loc == null) {
					loc = LocationUtils.callGearForWifi(cellIds, wifiInfos);
				}
				if (loc != null) {
					locationInfo = LocationUtils.getCorrectCoord(loc, "cell");
				}
			}
			if (locationInfo != null) {
				String locationDesc = LocationUtils.geocodeAddr(Double.parseDouble(locationInfo.getLatitude()),
						Double.parseDouble(locationInfo.getLongitude()));
				if (locationDesc == null || !locationDesc.contains("&")) {
					locationDesc = LocationUtils.getLocationDesc(_context, locationInfo.getLatitude(),
							locationInfo.getLongitude());
				}
				// "北京市&中国北京市东城区" splits in two and gives city 北京市; a description with a second "&"
				// has three parts and leaves city null.
				if (locationDesc != null && locationDesc.split("&").length == 2) {
					locationInfo.city = locationDesc.split("&")[0];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return locationInfo;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onLocationBegin();
		}
	}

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
}
