// Stand-in for the AutoNavi map SDK, which can't be had here.
package com.autonavi.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {

	public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

	/** A tap at view pixel (x, y); true when this overlay handled it. */
	abstract boolean tap(int x, int y, MapView mapView);
}
