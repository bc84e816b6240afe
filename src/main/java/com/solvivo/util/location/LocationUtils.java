/*
 * Turns fixes, cell towers and wifi BSSIDs into LocationInfo results, and coordinates into
 * "city&address" text. callGearForWifi does every network position lookup and returns an
 * uncorrected Location, which callers then pass to getCorrectCoord; only getLocationByCell does
 * both steps itself. The lookups throw their errors to the caller, while the two address methods
 * catch them and return null so the caller can fall back.
 */
package com.solvivo.util.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.solvivo.util.common.HttpClientUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Cell and wifi positions come from a Gears-style JSON service, addresses from the geocoder at
 * LocationAsyncTask2.GOOGLE_DITU_GEO_API_URL or, failing that, from the platform Geocoder. An
 * address result is "city&address".
 */
public class LocationUtils {
	private static final String LOCATION_URL = "http://cell.example/loc/json";

	/**
	 * The device measures WGS-84; the map and its geocoder use GCJ-02, to which the public formula converts a fix
	 * inside China. A fix outside China stays as measured.
	 */
	public static LocationInfo getCorrectCoord(Location loc, String type) {
		double lng = loc.getLongitude(), lat = loc.getLatitude();
		// At lng 105, lat 35 (x = y = 0) every sine and square-root term is zero, so dLat = -100
		// and dLng = 300, and the fix moves to about lat 34.99910, lng 105.00329.
		if (lng >= 72.004 && lng <= 137.8347 && lat >= 0.8293 && lat <= 55.8271) {
			double a = 6378245.0, ee = 0.00669342162296594323;
			double x = lng - 105.0, y = lat - 35.0;
			double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
					+ wave(x, y, 20.0, 40.0, 160.0, 320.0);
			double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
					+ wave(x, x, 20.0, 40.0, 150.0, 300.0);
			double radLat = Math.toRadians(lat);
			// dLat and dLng become degrees by dividing by the meridian and parallel radius terms
			// at the fix's own latitude.
			double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
			lat += dLat * 180.0 / ((a * (1 - ee)) / (magic * Math.sqrt(magic)) * Math.PI);
			lng += dLng * 180.0 / (a / Math.sqrt(magic) * Math.cos(radLat) * Math.PI);
		}
		LocationInfo info = new LocationInfo();
		// Coordinates are kept as text; LocationAsyncTask parses them back before geocoding.
		info.longitude = String.valueOf(lng);
		info.latitude = String.valueOf(lat);
		info.locationType = type;
		return info;
	}

	// The formula's sine terms: in x, then in t (y for the latitude, x for the longitude).
	private static double wave(double x, double t, double c1, double c2, double c3, double c4) {
		return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (c1 * Math.sin(t * Math.PI) + c2 * Math.sin(t / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (c3 * Math.sin(t / 12.0 * Math.PI) + c4 * Math.sin(t / 30.0 * Math.PI)) * 2.0 / 3.0;
	}

	public static Location getLocByCellIdInfos(ArrayList<CellIdInfo> cells) throws Exception {
		// Sends the towers only; the reply is not corrected.
		return callGearForWifi(cells, null);
	}

	public static LocationInfo getLocationByCell(int cid, int lac, int mnc) throws Exception {
		// Only cid, lac, mnc and radioType are set; mcc keeps whatever a new CellIdInfo holds.
		ArrayList<CellIdInfo> cells = new ArrayList<CellIdInfo>();
		CellIdInfo cell = new CellIdInfo();
		cell.cid = cid;
		cell.lac = lac;
		cell.mnc = String.valueOf(mnc);
		cell.radioType = "gsm";
		cells.add(cell);
		Location loc = callGearForWifi(cells, null);
		return loc == null ? null : getCorrectCoord(loc, "cell");
	}

	/**
	 * Posts the cells and wifi BSSIDs; null when there is nothing to send or the reply has no
	 * "location".
	 */
	public static Location callGearForWifi(ArrayList<CellIdInfo> cells, ArrayList<WifiInfo> wifis) throws Exception {
		JSONArray towers = new JSONArray();
		JSONArray macs = new JSONArray();
		if (cells != null) {
			for (CellIdInfo cell : cells) {
				towers.put(new JSONObject().put("cell_id", cell.cid).put("location_area_code", cell.lac)
						.put("mobile_country_code", cell.mcc).put("mobile_network_code", cell.mnc));
			}
		}
		if (wifis != null) {
			for (WifiInfo wifi : wifis) {
				if (wifi.mac != null) {
					macs.put(new JSONObject().put("mac_address", wifi.mac));
				}
			}
		}
		// With no tower and no hotspot, no request is made.
		if (towers.length() == 0 && macs.length() == 0) {
			return null;
		}
		JSONObject request = new JSONObject().put("version", "1.1.0").put("cell_towers", towers)
				.put("wifi_towers", macs);
		// The radio type is the first cell's; towers is non-empty only when cells is non-null, so
		// cells.get(0) exists.
		if (towers.length() > 0) {
			request.put("radio_type", cells.get(0).radioType);
		}
		HttpPost post = new HttpPost(LOCATION_URL);
		post.setEntity(new StringEntity(request.toString(), "UTF-8"));
		// A failed connection, or a reply that is not JSON, throws to the caller.
		String reply = EntityUtils.toString(HttpClientUtils.getHttpClient().execute(post).getEntity(), "UTF-8");
		JSONObject location = new JSONObject(reply).optJSONObject("location");
		if (location == null) {
			return null;
		}
		Location loc = new Location("network");
		// getDouble throws if "latitude" or "longitude" is missing or not a number.
		loc.setLatitude(location.getDouble("latitude"));
		loc.setLongitude(location.getDouble("longitude"));
		return loc;
	}

	/**
	 * The geocoder answers CSV: status, accuracy, quoted address, e.g. 200,8,"中国北京市东城区".
	 */
	public static String geocodeAddr(double lat, double lng) {
		try {
			HttpGet get = new HttpGet(LocationAsyncTask2.GOOGLE_DITU_GEO_API_URL + lat + "," + lng);
			// The limit of 3 keeps any commas inside the quoted address in reply[2].
			String[] reply = EntityUtils.toString(HttpClientUtils.getHttpClient().execute(get).getEntity(), "UTF-8")
					.split(",", 3);
			if (reply.length < 3 || !"200".equals(reply[0])) {
				return null;
			}
			String address = reply[2].replace("\"", "").trim();
			// Without 市 no city can be cut out, so the answer counts as none.
			int end = address.indexOf("市");
			if (end == -1) {
				return null;
			}
			// The city follows any province or region: 中国广东省广州市… gives 广州市.
			String city = address.substring(0, end + 1);
			// For 中国北京市东城区 the cut gives 中国北京市, which has no 省 or 区, so max(-1, -1) + 1 = 0 keeps
			// it whole, and dropping 中国 leaves 北京市.
			city = city.substring(Math.max(city.lastIndexOf("省"), city.lastIndexOf("区")) + 1).replaceFirst("^中国", "");
			return city + "&" + address;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getLocationDesc(Context context, String lat, String lng) {
		try {
			// Asks for a single match in the Chinese locale.
			List<Address> list = new Geocoder(context, Locale.CHINA).getFromLocation(Double.parseDouble(lat),
					Double.parseDouble(lng), 1);
			// A match without a locality gives null, so no text with "null" as its city part is
			// built.
			if (list == null || list.isEmpty() || list.get(0).getLocality() == null) {
				return null;
			}
			return list.get(0).getLocality() + "&" + list.get(0).getAddressLine(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
