/*
 * Holds one hotspot for callGearForWifi, which skips entries whose mac is null.
 */
package com.solvivo.util.location;

/**
 * 一个wifi热点（BSSID）
 */
public class WifiInfo {
	public String mac;
}
