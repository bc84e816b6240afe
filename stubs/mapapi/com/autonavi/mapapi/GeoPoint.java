// Stand-in for the AutoNavi map SDK, which can't be had here.
package com.autonavi.mapapi;

public class GeoPoint {
	final int lat;
	final int lon;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		lat = latitudeE6;
		lon = longitudeE6;
	}
}
