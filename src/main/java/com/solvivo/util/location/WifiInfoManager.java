/*
 * Builds a list holding at most one WifiInfo whose mac is the BSSID of the current Wi-Fi
 * connection, or an empty list when no WifiManager is returned.
 */
package com.solvivo.util.location;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

/**
 * wifi信息
 */
public class WifiInfoManager {
	public ArrayList<WifiInfo> getWifiInfo(Context context) {
		ArrayList<WifiInfo> wifi = new ArrayList<WifiInfo>();
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo info = new WifiInfo();
			info.mac = wm.getConnectionInfo().getBSSID();
			wifi.add(info);
		}
		return wifi;
	}
}
