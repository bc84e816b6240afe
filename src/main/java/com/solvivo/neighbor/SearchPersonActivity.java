/*
 * Shows the nearby-user list held by the application's user item manager and offers a search by
 * name. onCreate copies that list into mList and binds DataAdapter only when it has entries;
 * otherwise it shows the no-location image. onResume refills the same mList object, then either
 * notifies the adapter or creates it if there was none. DataAdapter reads the activity's mList
 * directly, so both refresh paths reach the rows. A row tap opens UserInfoActivity for the user at
 * that position, and the search button hands a trimmed name to TheyStorePersonActivity.
 */
package com.solvivo.neighbor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.Distance;
import com.solvivo.util.entity.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 *         附近的人
 */
public class SearchPersonActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Null until mList first has entries; onResume creates it then if onCreate did not.
	 */
	private DataAdapter adapter;
	private EditText et_search_proj;
	private Button btn_search_proj;
	private ListView lv_search_proj;
	/**
	 * Created once in onCreate and afterwards only cleared and refilled, so the adapter always
	 * sees the same list object.
	 */
	private List<User> mList;
	/** 未获取到位置信息的提示图片 */
	private View iv_not_location_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_proj);
		setActivityType(NeighborConstants.NAVIGATION_TYPE_MAIN);
		mList = new ArrayList<User>();
		// A null result from getNearbyUser leaves mList empty, which leads to the no-location
		// image further down.
		if (mApp.getUserItemManager().getNearbyUser() != null)
				mList.addAll(mApp.getUserItemManager().getNearbyUser());
		((TextView)findViewById(R.id.tv_nearby_title)).setText("附近的人");
		lv_search_proj = (ListView) findViewById(R.id.lv_search_proj);
		iv_not_location_image = findViewById(R.id.iv_not_location_image);
		btn_search_proj = (Button) findViewById(R.id.btn_search_proj);
		et_search_proj = (EditText) findViewById(R.id.et_search_proj);
		et_search_proj.setHint(R.string.find_person);
		lv_search_proj.setOnItemClickListener(this);
		// setProgressBg comes from BaseActivity; the progress background it prepares is hidden at
		// once because this list is already in memory and needs no loading.
		setProgressBg();
		progressbg.setVisibility(View.GONE);
		if (mList != null && mList.size() > 0) {
			adapter = new DataAdapter(mList, mContext);
			lv_search_proj.setAdapter(adapter);
		} else {
			iv_not_location_image.setVisibility(View.VISIBLE);
		}
		btn_search_proj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The trimmed text is checked, so input of only spaces gets the toast instead of a
				// search.
				if (Common.isNullOrEmpty(et_search_proj.getText().toString().trim())) {
					toast("请输入需要找的人名");
					return;
				}
				Intent intent = new Intent(mContext, TheyStorePersonActivity.class);
				intent.putExtra("keyword", et_search_proj.getText().toString().trim());
				// typeId "4" is passed along with the keyword; this screen does no searching
				// itself.
				intent.putExtra("typeId", "4");
				startActivity(intent);
			}
		});
	}

	/**
	 * Binds each User in the activity's mList to a user_item_view row. The list constructor
	 * argument is not stored, so every method reads mList. mType picks the point that distances
	 * are measured from.
	 */
	class DataAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		/** 1：距离我 */
		private int mType = 1;

		public DataAdapter(List<User> list, Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public DataAdapter(List<User> list, Context context, int type) {
			this.mType = type;
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public List<User> getUserList() {
			return mList;
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		public Object getItem(int position) {
			// Clamps the index to the ends of the list: with five users, position -1 returns index
			// 0 and position 7 returns index 4.
			return position <= 0 ? mList.get(0) : position >= mList.size() - 1 ? mList.get(mList.size() - 1)
					: mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (mList != null && mList.size() > 0) {
				User mUser = mList.get(position);

				// Rows are recycled: a view is inflated and its children cached in a ViewHolder
				// tag only when convertView is null, and reused views take the cached holder, so
				// setData writes over values left by an earlier user.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.user_item_view, null);
					holder = new ViewHolder();
					holder.rl_want = convertView.findViewById(R.id.rl_want);
					holder.iv_userPicture = (ImageView) convertView.findViewById(R.id.iv_userPicture);
					holder.iv_gender = (ImageView) convertView.findViewById(R.id.iv_gender);
					holder.iv_reply = (ImageView) convertView.findViewById(R.id.iv_reply);
					holder.iv_plot = (ImageView) convertView.findViewById(R.id.iv_plot);
					holder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
					holder.tv_wantContent = (TextView) convertView.findViewById(R.id.tv_wantContent);
					holder.tv_plot = (TextView) convertView.findViewById(R.id.tv_plot);
					holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
					holder.tv_fromOrReply = (TextView) convertView.findViewById(R.id.tv_fromOrReply);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				setData(holder, mUser);
			}
			else{
				convertView = null;
			}
			return convertView;
		}

		/**
		 * 设置用户基本信息
		 * 
		 * @param holder
		 * @param mUser
		 */
		private void setData(ViewHolder holder, User mUser) {
			// The avatar is requested at 128 by 128 through Common.getImgPath, with a_avatar as
			// the placeholder.
			NeighborApplication.getSelf().getPictrueManager()
					.download(Common.getImgPath(mUser.L_photo, 128, 128), holder.iv_userPicture, R.drawable.a_avatar);
			// A null or empty nickname falls back to L_name, the same choice onItemClick makes for
			// the nickname extra.
			if (mUser.L_nickname != null && !"".equals(mUser.L_nickname))
				holder.tv_nickname.setText(Common.getSubStr(mUser.L_nickname, 8, true));
			else
				holder.tv_nickname.setText(mUser.L_name);
			// An empty community name clears the text and hides its icon, so a recycled row does
			// not keep the previous user's value.
			if (mUser.L_xiaoqu != null && !"".equals(mUser.L_xiaoqu)) {
				holder.tv_plot.setText(mUser.L_xiaoqu);
				holder.iv_plot.setVisibility(View.VISIBLE);
			}
			else {
				holder.tv_plot.setText("");
				holder.iv_plot.setVisibility(View.GONE);
			}
			// 内容
			if (mUser.L_want_content != null && !"".equals(mUser.L_want_content)) {
				holder.rl_want.setVisibility(View.VISIBLE);
				holder.tv_wantContent.setText(mUser.L_want_content);
			} else
				holder.rl_want.setVisibility(View.GONE);

			// 时间
			String dateStr = null;
			// A null or unparsable last-login value leaves dateStr null, and the date text is then
			// cleared.
			try {
				if (mUser.L_lastlogin != null)
					dateStr = Common.getCreateAt(mUser.L_lastlogin);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 性别

			if (mUser.L_sex.equals("0")) {
				// Sex "0" shows the male icon and "1" the female icon; any other value hides the
				// icon.
				holder.iv_gender.setVisibility(View.VISIBLE);
				holder.iv_gender.setImageResource(R.drawable.male);
			} else if (mUser.L_sex.equals("1")) {
				holder.iv_gender.setVisibility(View.VISIBLE);
				holder.iv_gender.setImageResource(R.drawable.female);
			} else
				holder.iv_gender.setVisibility(View.GONE);

			if (dateStr != null) {
				// 截去时间
				if (dateStr.indexOf(" ") != -1) {
					// Keeps only the text before the first space; a value with no space is shown
					// whole.
					dateStr = dateStr.substring(0, dateStr.indexOf(" "));
				}
				holder.tv_date.setText(dateStr);
			} else
				holder.tv_date.setText("");

			// Both of the user's coordinates must be non-empty before any distance is tried; the
			// branches below also reject "0.0".
			if (mUser.L_last_location1 != null && !"".equals(mUser.L_last_location1) && mUser.L_last_location2 != null
					&& !"".equals(mUser.L_last_location2)) {
				Double distance = null;
				// Type 1 measures from the device position (getY/getX). Other types measure from
				// getCurrentUser's stored location. Either way location2 is passed before location1,
				// and "0.0" counts as no location.
				if (mType == 1) {
					if (NeighborApplication.getSelf().getX() != null && !"".equals(NeighborApplication.getSelf().getX())
							&& NeighborApplication.getSelf().getY() != null
							&& !"".equals(NeighborApplication.getSelf().getY()) && mUser.L_last_location1 != null
							&& !"".equals(mUser.L_last_location1) && !"0.0".equals(mUser.L_last_location1)
							&& mUser.L_last_location2 != null && !"".equals(mUser.L_last_location2)
							&& !"0.0".equals(mUser.L_last_location2))
						distance = Distance.distance(NeighborApplication.getSelf().getY(), NeighborApplication.getSelf()
								.getX(), mUser.L_last_location2, mUser.L_last_location1);
				} else {
					if (NeighborApplication.getSelf().getCurrentUser().L_last_location1 != null
							&& !"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)
							&& !"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)
							&& NeighborApplication.getSelf().getCurrentUser().L_last_location2 != null
							&& !"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)
							&& !"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)
							&& mUser.L_last_location1 != null && !"".equals(mUser.L_last_location1)
							&& !"0.0".equals(mUser.L_last_location1) && mUser.L_last_location2 != null
							&& !"".equals(mUser.L_last_location2) && !"0.0".equals(mUser.L_last_location2))
						distance = Distance.distance(NeighborApplication.getSelf().getCurrentUser().L_last_location2,
								NeighborApplication.getSelf().getCurrentUser().L_last_location1, mUser.L_last_location2,
								mUser.L_last_location1);
				}
				if (distance != null && !"".equals(distance)) {
					// Rounds half up to two decimals, so 3.14159 becomes 3.14 and the row shows
					// "3.14km".
					distance = new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					holder.tv_fromOrReply.setText(distance + "km");
				}
			}

			// The reply icon from the shared row layout is always hidden on this screen.
			holder.iv_reply.setVisibility(View.GONE);
		}

		class ViewHolder {
			View rl_want;
			ImageView iv_userPicture;
			ImageView iv_gender;
			ImageView iv_reply;
			/** 地区图标 */
			ImageView iv_plot;
			TextView tv_nickname;
			TextView tv_wantContent;
			/** 地区文字描述的控件 */
			TextView tv_plot;
			TextView tv_date;
			TextView tv_fromOrReply;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null from getNearbyUser keeps the previous contents instead of clearing them.
		if (mApp.getUserItemManager().getNearbyUser() != null) {
			mList.clear();
			mList.addAll(mApp.getUserItemManager().getNearbyUser());
		}
		if (mList != null && mList.size() > 0) {
			iv_not_location_image.setVisibility(View.GONE);
			if (adapter != null)
				adapter.notifyDataSetChanged();
			else {
				adapter = new DataAdapter(mList, mContext);
				lv_search_proj.setAdapter(adapter);
			}
		} else {
			// The existing adapter is still notified, so that rows from an earlier fill are
			// dropped before the image is shown.
			if (adapter != null)
				adapter.notifyDataSetChanged();
			iv_not_location_image.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(SearchPersonActivity.this,UserInfoActivity.class);

		// position indexes mList directly; the list has no header or footer, so list positions and
		// mList indexes match.
		User user = mList.get(position);

		if (user.L_nickname != null && !"".equals(user.L_nickname))
			intent.putExtra("nickname", user.L_nickname);
		else
			intent.putExtra("nickname", user.L_name);
		// The user id and the display name chosen above go out as the "userid" and "nickname"
		// extras.
		intent.putExtra("userid", user.L_ID);
		startActivity(intent);
	}

}
