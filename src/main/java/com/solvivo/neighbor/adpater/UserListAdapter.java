/*
 * Turns User records into list rows and recycles each row's views through a ViewHolder stored as
 * the row's tag. The list reference is swapped or extended by the owning screen, followed by
 * notifyDataSetChanged(). Each row shows an avatar, name, estate, wish text, gender icon, date and
 * a distance in km. When mType is 1, the distance is measured from the application's X/Y position;
 * for any other type, it is measured from the current user's stored location.
 */
package com.solvivo.neighbor.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvivo.neighbor.R;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.Distance;
import com.solvivo.util.entity.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * 用户列表
 */
public class UserListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Kept by reference, not copied, so appends also change the caller's list; it may be null,
	 * which getCount() reports as 0 rows.
	 */
	private List<User> mUserList;
	// 1,为附近 2,我的邻居
	private int mType = 1;

	/**
	 * Uses the default type 1, the distance from the application's X/Y.
	 */
	public UserListAdapter(List<User> userList, Context c) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		this.mUserList = userList;
	}

	public UserListAdapter(List<User> userList, Context c, int type) {
		mType = type;
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		this.mUserList = userList;
	}

	/**
	 * 获取UserList
	 * 
	 * @return
	 */
	public List<User> getUserList() {
		return mUserList;
	}

	/**
	 * 添加数据
	 * 
	 * @param data
	 */
	public void addDataAndRefresh(List<User> data) {
		// Needs a non-null mUserList; the new rows go after the existing ones.
		mUserList.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * 设置数据
	 * 
	 * @param data
	 */
	public void setDataAndRefresh(List<User> data) {
		// Replaces the reference outright, so a later addDataAndRefresh() appends to this caller's
		// list.
		mUserList = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUserList != null ? mUserList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Clamps the position to the list's range: with 5 users, position 7 returns index 4 and
		// position -1 returns index 0; an empty list makes get(0) throw IndexOutOfBoundsException.
		return position <= 0 ? mUserList.get(0) : (position >= (mUserList.size() - 1) ? mUserList.get(mUserList.size() - 1) : mUserList
				.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// getCount() is 0 for a null or empty list, so the null return is reached only if the
		// framework asks anyway.
		if (mUserList != null && mUserList.size() > 0) {
			User mUser = mUserList.get(position);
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

				// The tag lets a recycled row skip the findViewById calls; setData must then
				// overwrite every field, because a recycled row still holds the previous user's
				// values.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			setData(holder, mUser);
			return convertView;
		}
		return null;
	}

	class ViewHolder {
		View rl_want;
		ImageView iv_userPicture;
		ImageView iv_gender;
		ImageView iv_plot;
		ImageView iv_reply;
		TextView tv_nickname;
		TextView tv_wantContent;
		TextView tv_plot;
		TextView tv_fromOrReply;
		TextView tv_date;
	}

	/**
	 * 设置列表项的数据
	 * 
	 * @param holder
	 * @param mUser
	 */
	private void setData(ViewHolder holder, User mUser) {
		NeighborApplication.getSelf().getPictrueManager()
				.download(Common.getImgPath(mUser.L_photo, 128, 128), holder.iv_userPicture, R.drawable.a_avatar);
		if (mUser.L_nickname != null && !"".equals(mUser.L_nickname)) {
			holder.tv_nickname.setText(Common.getSubStr(mUser.L_nickname, 8, true));
		} else {
			holder.tv_nickname.setText(mUser.L_name);
		}
		if (mUser.L_xiaoqu != null && !"".equals(mUser.L_xiaoqu)) {
			holder.tv_plot.setText(mUser.L_xiaoqu);
			holder.iv_plot.setVisibility(View.VISIBLE);
		} else {
			holder.tv_plot.setText("");
			holder.iv_plot.setVisibility(View.GONE);
		}
		if (mUser.L_want_content != null && !"".equals(mUser.L_want_content)) {
			holder.rl_want.setVisibility(View.VISIBLE);
			holder.tv_wantContent.setText(mUser.L_want_content);
		} else {
			holder.rl_want.setVisibility(View.GONE);
		}
		// A parse failure is logged and leaves dateStr null, which skips the date update further
		// down.
		String dateStr = null;
		try {
			if (mUser.L_lastlogin != null) {
				dateStr = Common.getCreateAt(mUser.L_lastlogin);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// "0" shows the male icon and "1" the female icon; any other value hides the icon with
		// INVISIBLE, so the row keeps its space.
		if (mUser.L_sex.equals("0")) {
			holder.iv_gender.setImageResource(R.drawable.male);
			holder.iv_gender.setVisibility(View.VISIBLE);
		} else if (mUser.L_sex.equals("1")) {
			holder.iv_gender.setImageResource(R.drawable.female);
			holder.iv_gender.setVisibility(View.VISIBLE);
		} else {
			holder.iv_gender.setImageDrawable(null);
			holder.iv_gender.setVisibility(View.INVISIBLE);
		}
		// Dates containing "1900" are blanked; otherwise only the part before the first space is
		// kept, so "A B" shows "A".
		if (dateStr != null) {
			if (!dateStr.contains("1900")) {
				if (dateStr.indexOf(" ") != -1) {
					dateStr = dateStr.substring(0, dateStr.indexOf(" "));
				}
				holder.tv_date.setText(dateStr);
			} else {
				holder.tv_date.setText("");
			}
		}
		// A row without a distance shows none, even one recycled from a row that had one.
		holder.tv_fromOrReply.setText("");
		// Both of the user's coordinates must be non-empty; the inner checks also reject "0.0", in
		// which case no distance is computed.
		if (mUser.L_last_location1 != null && !"".equals(mUser.L_last_location1) && mUser.L_last_location2 != null
				&& !"".equals(mUser.L_last_location2)) {
			Double distance = null;
			// The application's Y pairs with L_last_location2 and its X with L_last_location1, in
			// the argument order that Distance.distance receives.
			if (mType == 1) {
				if (NeighborApplication.getSelf().getX() != null && !"".equals(NeighborApplication.getSelf().getX())
						&& NeighborApplication.getSelf().getY() != null && !"".equals(NeighborApplication.getSelf().getY())) {
					if (mUser.L_last_location1 != null && !"".equals(mUser.L_last_location1) && !"0.0".equals(mUser.L_last_location1)
							&& mUser.L_last_location2 != null && !"".equals(mUser.L_last_location2) && !"0.0".equals(mUser.L_last_location2)) {
						distance = Distance.distance(NeighborApplication.getSelf().getY(), NeighborApplication.getSelf().getX(), mUser.L_last_location2,
								mUser.L_last_location1);
					}
				}
			} else {
				// Other types measure from the current user's stored location, which also must be
				// non-empty and not "0.0".
				if (NeighborApplication.getSelf().getCurrentUser().L_last_location1 != null
						&& !"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)
						&& !"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)
						&& NeighborApplication.getSelf().getCurrentUser().L_last_location2 != null
						&& !"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)
						&& !"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)) {
					if (mUser.L_last_location1 != null && !"".equals(mUser.L_last_location1) && !"0.0".equals(mUser.L_last_location1)
							&& mUser.L_last_location2 != null && !"".equals(mUser.L_last_location2) && !"0.0".equals(mUser.L_last_location2)) {
						distance = Distance.distance(NeighborApplication.getSelf().getCurrentUser().L_last_location2, NeighborApplication
								.getSelf().getCurrentUser().L_last_location1, mUser.L_last_location2, mUser.L_last_location1);
					}
				}
			}
			// Rounds half-up to two decimals, so 1.2351 shows "1.24km"; the double's own toString
			// drops trailing zeros, so 1.5 shows "1.5km".
			if (distance != null && !"".equals(distance)) {
				BigDecimal bd = new BigDecimal(distance);
				bd = bd.setScale(2, RoundingMode.HALF_UP);
				distance = bd.doubleValue();
				holder.tv_fromOrReply.setText(distance + "km");
			}
		}
		// The reply icon is hidden on every row.
		holder.iv_reply.setVisibility(View.GONE);

	}

}
