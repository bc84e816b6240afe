// Stand-in for the AutoNavi map SDK, which can't be had here.
package com.autonavi.mapapi;

import android.graphics.Point;

/**
 * Linear projection around the map centre: 256 * 2^zoom pixels per 360 degrees on both axes.
 */
public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	private double scale() {
		return (256 << mMapView.getZoomLevel()) / 360e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		GeoPoint c = mMapView.mCenter;
		out.set((int) Math.round(mMapView.getWidth() / 2 + (in.lon - c.lon) * scale()),
				(int) Math.round(mMapView.getHeight() / 2 - (in.lat - c.lat) * scale()));
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mMapView.mCenter;
		return new GeoPoint((int) Math.round(c.lat - (y - mMapView.getHeight() / 2) / scale()),
				(int) Math.round(c.lon + (x - mMapView.getWidth() / 2) / scale()));
	}
}
