// Stand-in for the AutoNavi map SDK, which can't be had here.
package com.autonavi.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each item's marker (its own, else the default) at the item's point, the focused item last,
 * and turns a tap on a marker into onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	private Item mFocus;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Puts the drawable's bottom centre at (0, 0). */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
		return d;
	}

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public void setFocus(Item item) {
		mFocus = item;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable marker(Item item) {
		return item.mMarker != null ? item.mMarker : mDefaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (Item item : mItems) {
			if (item != mFocus) {
				drawItem(canvas, mapView, item, p);
			}
		}
		if (mFocus != null && mItems.contains(mFocus)) {
			drawItem(canvas, mapView, mFocus, p);
		}
	}

	private void drawItem(Canvas canvas, MapView mapView, Item item, Point p) {
		mapView.getProjection().toPixels(item.getPoint(), p);
		canvas.save();
		canvas.translate(p.x, p.y);
		marker(item).draw(canvas);
		canvas.restore();
	}

	@Override
	boolean tap(int x, int y, MapView mapView) {
		Point p = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(mItems.get(i).getPoint(), p);
			if (marker(mItems.get(i)).getBounds().contains(x - p.x, y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
