/*
 * Shows users as markers on a map. It shows either the nearby-user list (type 1) or the neighbor
 * list (any other type), both taken from the application's UserItemManager. onCreate sets up the
 * map at zoom 17, wires the custom zoom buttons and the map press and zoom listeners, and draws
 * one RecommendOverlayItem for the list chosen by the manager's type. changeDataType reloads both
 * lists, recentres the map on a stored position and replaces the overlay, and each redraw first
 * clears the map's overlays through clearMapMarker. The zoom buttons keep the level between 4 and
 * 18, and onZoomChange keeps their enabled states in step with zoom changes from elsewhere.
 */
package com.solvivo.neighbor;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapActivity;
import com.autonavi.mapapi.MapController;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.manager.UserItemManager;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.DialogView;
import com.solvivo.util.view.TravelMapView;

import java.util.List;

/**
 * 附近邻居中地图模式的Activity
 */
public class NearbyNeighborMapActivity extends MapActivity implements View.OnClickListener,
		TravelMapView.MapDownListener, TravelMapView.MapZoomListener {
	/**
	 * Screen size read from the default display in onCreate; being static, the values written by
	 * the last created instance are shared by every instance.
	 */
	static int width;
	static int height;

	/**
	 * Set to true by onMapDown when a marker overlay exists; this class only ever sets it to true.
	 */
	public static boolean state = false;

	private MapController mMapController;
	private ImageButton ib_zoom_enlarge;
	private ImageButton ib_zoom_narrow;

	/**
	 * The single marker overlay drawn by the last redraw; it stays null if no list had users.
	 */
	private RecommendOverlayItem overlayItem;

	/**
	 * 1 selects the nearby-user list, any other value the neighbor list.
	 */
	int mType = 1;
	List<User> nearbyUser;
	List<User> neighborUser;
	private UserItemManager userItemManager;

	/**
	 * Last coordinates converted by getPoint, in microdegrees.
	 */
	private int lat, lng;
	private int zoom = 17;
	private GeoPoint mPoint;
	private TravelMapView mMapView;
	private QueryResult<User> qr;

	/**
	 * Refetches both lists from the manager, so a type switch draws the manager's current data
	 * rather than what onCreate saw.
	 */
	private void initData() {
		nearbyUser = NeighborApplication.getSelf().getUserItemManager()
				.getNearbyUser();
		neighborUser = NeighborApplication.getSelf().getUserItemManager()
				.getNeighborUser();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_map);
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		userItemManager = NeighborApplication.getSelf().getUserItemManager();
		mMapView = (TravelMapView) findViewById(R.id.main_map);
		mMapController = mMapView.getController();
		mMapView.setBuiltInZoomControls(true);// 设置开启缩放按钮
		// 设置缩放按钮
		ib_zoom_narrow = (ImageButton) findViewById(R.id.ib_zoom_narrow);
		ib_zoom_enlarge = (ImageButton) findViewById(R.id.ib_zoom_enlarge);
		ib_zoom_enlarge.setOnClickListener(this);
		ib_zoom_narrow.setOnClickListener(this);

		mMapView.setMapDownListener(this);// 设置监听地图按下
		mMapView.setMapZoomListener(this);
		// Zoom 17 lies inside the 4 to 18 range the zoom buttons enforce, so both buttons start
		// usable.
		mMapController.setZoom(zoom);// 设置初始缩放级别
		if (nearbyUser == null) {
			nearbyUser = userItemManager.getNearbyUser();
		}
		if (neighborUser == null) {
			neighborUser = this.userItemManager.getNeighborUser();
		}

		// The manager's type decides which list is drawn first; markers are cleared before adding,
		// so the map holds only the new overlay.
		mType = userItemManager.getType();
		if(mType == 1){
			clearMapMarker();
			if(nearbyUser!=null&&nearbyUser.size()>0){
				Drawable marker = getResources().getDrawable(R.drawable.poi_normal);
				// The drawable has no bounds until they are set; its intrinsic size draws the
				// marker at its natural size.
				marker.setBounds(0, 0, marker.getIntrinsicWidth(),
						marker.getIntrinsicHeight());
				overlayItem = new RecommendOverlayItem(marker, this, nearbyUser,
						mMapView, mType);
				// 在地图上添加marker
				mMapView.getOverlays().add(overlayItem);
			}	
		}else{
			clearMapMarker();
			if(neighborUser!=null&&neighborUser.size()>0){
				Drawable marker = getResources().getDrawable(R.drawable.poi_normal);
				marker.setBounds(0, 0, marker.getIntrinsicWidth(),
						marker.getIntrinsicHeight());
				overlayItem = new RecommendOverlayItem(marker, this, neighborUser,
						mMapView, mType);
				// 在地图上添加marker
				mMapView.getOverlays().add(overlayItem);
			}	
		}
	}

	/**
	 * 切换附近邻居，邻居显示
	 */
	public void changeDataType(int type) {
		mType = type;
		initData();
		if (type == 1) {
			// Recentres only when a Y value is stored, with Y as the latitude and X as the
			// longitude; X is parsed without a check, so it must be a number whenever Y is set.
			if (NeighborApplication.getSelf().getY() != null
					&& !"".equals(NeighborApplication.getSelf().getY())) {
				mPoint = getPoint(
						Double.parseDouble(NeighborApplication.getSelf().getY()),
						Double.parseDouble(NeighborApplication.getSelf().getX()));
				mMapController.setCenter(mPoint);
			}
			clearMapMarker();
			if (nearbyUser != null && nearbyUser.size() > 0) {
				Drawable marker = getResources().getDrawable(R.drawable.poi_normal);
				marker.setBounds(0, 0, marker.getIntrinsicWidth(),
						marker.getIntrinsicHeight());
				overlayItem = new RecommendOverlayItem(marker, this, nearbyUser,
						mMapView, mType);
				// 在地图上添加marker
				mMapView.getOverlays().add(overlayItem);
			}
		} else {
			// Neighbor mode recentres on the current user's last location, skipping null, empty or
			// "0.0" values, with L_last_location2 as the latitude and L_last_location1 as the
			// longitude.
			if (NeighborApplication.getSelf().getCurrentUser().L_last_location1 != null
					&& !"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)
					&& !"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)
					&& NeighborApplication.getSelf().getCurrentUser().L_last_location2 != null
					&& !"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)
					&& !"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)) {
				mPoint = getPoint(Double.parseDouble(NeighborApplication
						.getSelf().getCurrentUser().L_last_location2),
						Double.parseDouble(NeighborApplication
								.getSelf().getCurrentUser().L_last_location1));
				mMapController.setCenter(mPoint);
			}
			clearMapMarker();
			if (neighborUser != null && neighborUser.size() > 0) {
				Drawable marker = getResources().getDrawable(R.drawable.poi_normal);
				marker.setBounds(0, 0, marker.getIntrinsicWidth(),
						marker.getIntrinsicHeight());
				overlayItem = new RecommendOverlayItem(marker, this,
						neighborUser, mMapView, mType);
				// 在地图上添加marker
				mMapView.getOverlays().add(overlayItem);
			}
			mMapView.invalidate();
		}

	}

	@Override
	public void onBackPressed() {
		// Back goes to DialogView.exit with the parent activity, and super is not called, so this
		// activity is not finished here.
		DialogView.exit(getParent());
	}

	/**
	 * Maps a span in degrees to a zoom level: the first threshold not above zoomValue picks the
	 * level, e.g. 0.5 stops at 0.3, index 10, returning 10. A span of 360 or more returns 0.
	 * Since the last threshold is 0, 14 is returned only for a negative or NaN span.
	 */
	private int getZoomLevel(double zoomValue) {
		double num[] = { 360, 180, 90, 45, 22, 11, 5, 2.5, 1.25, 0.6, 0.3,
				0.15, 0.07, 0.03, 0 };
		for (int i = 0; i < num.length; i++) {
			double d = zoomValue - num[i];
			if (d >= 0)
				return i;
		}
		return 14;
	}

	/**
	 * Returns {centre of the first range, centre of the second range, zoom}. For example, a first
	 * range of 39.0 to 40.0 and a second of 116.0 to 116.4 give a span equal to the larger
	 * difference, 1.0, which getZoomLevel maps to 9, so the result is {39.5, 116.2, 9}.
	 */
	private double[] getCenterPoin(double laglBig, double laglSmall,
			double longBig, double longSmall) {
		double result[] = null;
		// A single point has no span, so the zoom slot is 0 rather than a value from getZoomLevel.
		if (laglBig == laglSmall && longBig == longSmall) {
			result = new double[] { laglBig, longBig, 0 };
		} else {
			double zoomValue = laglBig - laglSmall;
			if (zoomValue < longBig - longSmall)
				zoomValue = longBig - longSmall;
			// Each midpoint is the smaller value plus half the difference, computed in millionths
			// and then scaled back.
			double centerJ = laglSmall * 1000000 + (laglBig - laglSmall)
					* 1000000 / 2;
			double centerW = longSmall * 1000000 + (longBig - longSmall)
					* 1000000 / 2;
			int zoom = getZoomLevel(zoomValue);
			result = new double[] { centerJ / 1000000, centerW / 1000000, zoom };
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Clears child views and overlays, then drops the overlay and map references when the
		// activity is destroyed.
		if (mMapView != null) {
			mMapView.removeAllViews();
			clearMapMarker();
			overlayItem = null;
		}
		mMapView = null;
		super.onDestroy();
	}

	/**
	 * 经纬度转换成GeoPoint类型坐标点
	 */
	private GeoPoint getPoint(double lat, double lng) {
		// Degrees are scaled to microdegrees and truncated by the int cast, for example 39.5
		// becomes 39500000; the values are also kept in lat and lng.
		this.lat = (int) (lat * 1E06);
		this.lng = (int) (lng * 1E06);
		return new GeoPoint(this.lat, this.lng);
	}

	@Override
	public void onClick(View v) {
		// 获得当前的地图级数
		int level = mMapView.getZoomLevel();
		// Any open marker popup is closed and the selected marker reset before zooming.
		if (overlayItem != null) {
			overlayItem.clearMapPop(null);
			overlayItem.setCurrentOverlayItemNormal();
		}
		switch (v.getId()) {
		case R.id.ib_zoom_narrow:
			// Zooming out stops at 4. From 5 the map goes to 4 and the narrow button is disabled,
			// and the enlarge button is re-enabled because the level is now below 18.
			if (level > 4) {
				// 缩小一级
				mMapController.setZoom(level - 1);
				if (mMapView.getZoomLevel() < 18) {
					ib_zoom_enlarge.setEnabled(true);
				}
				if (mMapView.getZoomLevel() == 4) {
					ib_zoom_narrow.setEnabled(false);
				}
			}
			break;
		case R.id.ib_zoom_enlarge:
			// Zooming in stops at 18. From 17 the map goes to 18 and the enlarge button is
			// disabled, while the narrow button is re-enabled.
			if (level < 18) {
				// 放大一级
				mMapController.setZoom(level + 1);
				if (mMapView.getZoomLevel() > 4) {
					ib_zoom_narrow.setEnabled(true);
				}
				if (mMapView.getZoomLevel() == 18) {
					ib_zoom_enlarge.setEnabled(false);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onMapDown() {
		// A press on the map closes any marker popup, passing "1" where the zoom buttons pass
		// null, and resets the selected marker.
		if (overlayItem != null) {
			state = true;
			overlayItem.clearMapPop("1");
			overlayItem.setCurrentOverlayItemNormal();
		}
	}

	private void clearMapMarker() {
		// Removes every overlay on the map, not only the marker overlay; any exception is printed
		// and ignored, so callers still go on to add the new overlay.
		try {
			if (mMapView != null && mMapView.getOverlays() != null) {
				mMapView.getOverlays().clear();
				mMapView.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onZoomChange() {
		// The four checks set both buttons from the current level: at 18 only narrow is enabled,
		// at 4 only enlarge, and between them both. This covers zoom changes reported by
		// TravelMapView that do not pass through onClick.
		if (mMapView.getZoomLevel() >= 18) {
			ib_zoom_enlarge.setEnabled(false);
		}
		if (mMapView.getZoomLevel() <= 4) {
			ib_zoom_narrow.setEnabled(false);
		}
		if (mMapView.getZoomLevel() < 18) {
			ib_zoom_enlarge.setEnabled(true);
		}
		if (mMapView.getZoomLevel() > 4) {
			ib_zoom_narrow.setEnabled(true);
		}

	}
}
