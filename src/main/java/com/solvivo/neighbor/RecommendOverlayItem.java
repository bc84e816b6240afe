/*
 * Draws one map marker per user and shows a popup with that user's name, date and photo when a
 * marker is tapped. The user list and geoList are kept index-aligned: the constructor and
 * setDataAndRefresh add one marker per user and call populate, and onTap uses the tapped index
 * into both. The tapped marker switches to the select drawable and the previous one reverts. The
 * popup is inflated fresh on each tap and added to the MapView above or below the marker. Tapping
 * the popup clears it and opens that user's profile, and clearMapPop("1") resets the shared tap
 * flag in NearbyNeighborMapActivity.
 */
package com.solvivo.neighbor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.ItemizedOverlay;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.OverlayItem;
import com.autonavi.mapapi.Projection;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.Common;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.TravelMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐地图Overlay
 */
class RecommendOverlayItem extends ItemizedOverlay<OverlayItem> {
	private Drawable normalMarker;
	private Drawable selectMarker;
	private List<OverlayItem> geoList;
	private Context mContext;
	private TravelMapView mapView;
	private List<User> list;
	private OverlayItem oldItem;
	private View map_pop;
	private TextView name;
	private TextView date;
	private ImageView image;
	private int popViewWidth, popViewHight;
	private Activity activity;
	// 1：使用最后登录位置，其他：使用小区位置
	private int type;

	public RecommendOverlayItem(Drawable marker, Context context, List<User> list, TravelMapView mapView, int type) {
		super(ItemizedOverlay.boundCenterBottom(marker));
		this.type = type;
		normalMarker = marker;
		mContext = context;
		this.mapView = mapView;
		this.list = list;
		this.geoList = new ArrayList<OverlayItem>();
		selectMarker = mContext.getResources().getDrawable(R.drawable.poi_select);
		selectMarker.setBounds(0, 0, selectMarker.getIntrinsicWidth(), selectMarker.getIntrinsicHeight());

		for (User u : list) {
			if (type==1) {
				// Each coordinate string is parsed as degrees and scaled by 1E6 into integer
				// microdegrees, with location2 as latitude and location1 as longitude; for example
				// "39.5" becomes 39500000.
				GeoPoint point = new GeoPoint((int) (Double.parseDouble(u.L_last_location2) * 1E6),
						(int) (Double.parseDouble(u.L_last_location1) * 1E6));
				geoList.add(new OverlayItem(point, u.L_nickname, u.L_lastlogin));
			}else {
				GeoPoint point = new GeoPoint((int) (Double.parseDouble(u.L_xiaoqu_location2) * 1E6),
						(int) (Double.parseDouble(u.L_xiaoqu_location1) * 1E6));
				geoList.add(new OverlayItem(point, u.L_nickname, u.L_lastlogin));
			}
		}
		// populate must run after geoList changes so the overlay picks up the items through size
		// and createItem.
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		super.draw(canvas, mapview, shadow);
		boundCenterBottom(normalMarker);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return geoList.get(i);
	}

	@Override
	public int size() {
		return geoList.size();
	}

	/** 上一次点击的item下标 */
	int lastTappedIndex = -11111;
	@Override
	protected boolean onTap(int i) {
		// A repeat tap on the same marker while the activity's state flag is false only sets the
		// flag and shows no popup; any other tap rebuilds the popup.
		if (lastTappedIndex == i) {
			if (!NearbyNeighborMapActivity.state) {
				NearbyNeighborMapActivity.state = true;
				return false;
			}
		} else {
			lastTappedIndex = i;
		}
		OverlayItem item = geoList.get(i);
		// The old popup is removed before a new one is inflated, so only one is on the map at a
		// time.
		clearMapPop(null);
		setOverlayItemSelect(item);
		setFocus(item);
		map_pop = LayoutInflater.from(mContext).inflate(R.layout.map_pop, null);
		name = (TextView) map_pop.findViewById(R.id.tv_name);
		date = (TextView) map_pop.findViewById(R.id.tv_date);
		image = (ImageView) map_pop.findViewById(R.id.iv_photo);
		// The index is shared with geoList, so the user matches the tapped marker.
		User u = list.get(i);
		map_pop.setOnClickListener(new MapPopOnClickListener(u));
		String nickName=Common.isNullOrEmpty(u.L_nickname) ? u.L_name : u.L_nickname;
		setUIAndData(item, u.L_photo,nickName );
		drawingPopView(item.getPoint());
		return false;
	}

	/**
	 * 设置被点击Marker图片为选中图片
	 */
	private OverlayItem setOverlayItemSelect(OverlayItem item) {
		populate();
		// The previously selected marker goes back to the normal drawable before the new one is
		// marked.
		if (oldItem != null) {
			boundCenterBottom(normalMarker);
			oldItem.setMarker(normalMarker);
		}
		boundCenterBottom(selectMarker);
		item.setMarker(selectMarker);
		oldItem = item;
		return item;
	}

	/**
	 * 设置数据
	 */
	private void setUIAndData(OverlayItem item, String url,String username) {
		// The popup size is taken from the background's intrinsic size on the first call and
		// cached; both values at zero means it has not been measured yet.
		if (popViewWidth == 0 && popViewHight == 0) {
			popViewWidth = map_pop.getBackground().getIntrinsicWidth();
			popViewHight = map_pop.getBackground().getIntrinsicHeight();
		}
		try {
			String dateStr = Common.getCreateAt(item.getSnippet());
			if (dateStr != null) {
				// Keeps only the text before the first space of the formatted time.
				if (dateStr.indexOf(" ") != -1) {
					dateStr = dateStr.substring(0, dateStr.indexOf(" "));
				}
				date.setText(dateStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The overlay title holds the nickname; when it is null or empty, the passed name is shown
		// instead.
		if (item.getTitle() != null && !"".equals(item.getTitle())) {
			name.setText(item.getTitle());
		}else {
			name.setText(username);
		}
		NeighborApplication.getSelf().getPictrueManager().download(Common.getImgPath(url, 128, 128),image, R.drawable.a_avatar);
	}

	/**
	 * 绘制mappop
	 */
	public void drawingPopView(GeoPoint geoPoint) {
		map_pop.setVisibility(View.VISIBLE);
		Projection proj = mapView.getProjection();
		Point p = new Point();
		proj.toPixels(geoPoint, p);
		setPopPoint(proj, p);
		mapView.invalidate();
	}

	private void setPopPoint(Projection proj, Point p) {
		// With more than the popup height plus 10 pixels above the marker, the popup is anchored
		// the popup height plus 2 pixels above it and centred; otherwise it goes 2 pixels below.
		// Example: a height of 100 and marker y of 150 gives 150 > 110, so the anchor lands at y
		// 48. The x position is always half the activity's width.
		if (p.y > popViewHight + 10) {
			GeoPoint point = proj.fromPixels(NearbyNeighborMapActivity.width / 2, p.y - popViewHight - 2);
			mapView.addView(map_pop, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, point, Gravity.CENTER));
		} else {
			GeoPoint point = proj.fromPixels(NearbyNeighborMapActivity.width / 2, p.y + 2);
			mapView.addView(map_pop, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, point, Gravity.CENTER_HORIZONTAL));
		}
	}

	/**
	 * 去除地图当前选择的人的详情页View
	 * 
	 * @param str 为"1"时重置地图的点击状态
	 */
	public void clearMapPop(String str) {
		if (map_pop != null) {
			map_pop.setVisibility(View.GONE);
			mapView.removeView(map_pop);
			// Nulling map_pop lets the next tap build a fresh popup and turns repeat calls into
			// no-ops.
			map_pop = null;
			name = null;
			date = null;
			if ("1".equals(str)) {
				NearbyNeighborMapActivity.state = false;
			}
			mapView.invalidate();
		}

	}

	/**
	 * 设置当前选择的mark为普通Mark
	 */
	public void setCurrentOverlayItemNormal() {
		populate();
		if (oldItem != null) {
			boundCenterBottom(normalMarker);
			oldItem.setMarker(normalMarker);
			oldItem = null;
		}
	}

	/**
	 * 添加数据
	 * @param list 新增的用户
	 */
	public void setDataAndRefresh(List<User> list) {
		// Appends to the same list object given to the constructor, keeping it index-aligned with
		// geoList.
		this.list.addAll(list);
		for (User u : list) {
			if (type==1) {
				GeoPoint point = new GeoPoint((int) (Double.parseDouble(u.L_last_location2) * 1E6),
						(int) (Double.parseDouble(u.L_last_location1) * 1E6));
				geoList.add(new OverlayItem(point, u.L_nickname, u.L_lastlogin));
			}else {
				GeoPoint point = new GeoPoint((int) (Double.parseDouble(u.L_xiaoqu_location2) * 1E6),
						(int) (Double.parseDouble(u.L_xiaoqu_location1) * 1E6));
				geoList.add(new OverlayItem(point, u.L_nickname, u.L_lastlogin));
			}
		}
		populate();
	}

	private final class MapPopOnClickListener implements View.OnClickListener {
		private User u;

		public MapPopOnClickListener(User u) {
			this.u = u;
		}

		@Override
		public void onClick(View paramView) {
			// Closes the popup and deselects the marker before opening the profile, leaving the
			// shared tap flag unchanged.
			clearMapPop(null);
			setCurrentOverlayItemNormal();
			Intent intent = new Intent(mContext, UserInfoActivity.class);
			// The nickname extra falls back to the user's name when the nickname is null or empty.
			if (u.L_nickname != null && !"".equals(u.L_nickname)) {
				intent.putExtra("nickname", u.L_nickname);
			}else {
				intent.putExtra("nickname", u.L_name);
			}
			intent.putExtra("userid", u.L_ID);
			mContext.startActivity(intent);
		}
	}
}
