/*
 * Adds two callbacks to the map: one on every touch-down, called before the map handles the event,
 * and one after a layout in which the zoom level differs from the last one seen.
 */
package com.solvivo.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.autonavi.mapapi.MapView;

/**
 * Map view that reports a touch-down (before the overlays see the tap) and each zoom change.
 */
public class TravelMapView extends MapView {
	private MapDownListener mMapDownListener;
	private MapZoomListener mMapZoomListener;
	/**
	 * Starts at the constructor's zoom level, so the first layout reports nothing unless the zoom
	 * has already moved.
	 */
	private int mLastZoom;

	public TravelMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLastZoom = getZoomLevel();
	}

	public void setMapDownListener(MapDownListener mapDownListener) {
		mMapDownListener = mapDownListener;
	}

	public void setMapZoomListener(MapZoomListener mapZoomListener) {
		mMapZoomListener = mapZoomListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && mMapDownListener != null) {
			mMapDownListener.onMapDown();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Every zoom change, from the controller or the built-in buttons, lays the map out again.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getZoomLevel() != mLastZoom) {
			// The level is stored before the callback, so a listener that lays the map out again
			// does not see the same change twice.
			mLastZoom = getZoomLevel();
			if (mMapZoomListener != null) {
				mMapZoomListener.onZoomChange();
			}
		}
	}

	public interface MapDownListener {
		void onMapDown();
	}

	public interface MapZoomListener {
		void onZoomChange();
	}
}
