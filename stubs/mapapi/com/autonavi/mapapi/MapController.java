// Stand-in for the AutoNavi map SDK, which can't be had here.
package com.autonavi.mapapi;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setZoom(int zoom) {
		mMapView.setZoom(zoom);
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}
}
