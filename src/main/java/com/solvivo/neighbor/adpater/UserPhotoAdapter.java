/*
 * Groups a list of users into rows of four and turns each row into one list item, where each user
 * gets a square tile with an avatar, a gender icon and a distance label. The constructor and both
 * refresh methods rebuild the same state. That state is mUserList plus the derived row list, and
 * getCount, getItem and getView read only the rows. getView inflates and caches the tile views
 * once per recycled item, then setData binds the row's users into them. Tapping a tile opens
 * UserInfoActivity for that user.
 */
package com.solvivo.neighbor.adpater;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvivo.neighbor.R;
import com.solvivo.neighbor.UserInfoActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.Distance;
import com.solvivo.util.entity.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Each adapter position is a row of up to four users, not a single user. With 10 users there are 3
 * positions, holding 4, 4 and 2 users.
 */
public class UserPhotoAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<User> mUserList;
	/**
	 * These are the rows derived from mUserList. It stays null when the constructor gets a null or
	 * empty list, which getCount treats as zero rows.
	 */
	private List<List<User>> list;
	/**
	 * This is the available row width in pixels. A quarter of it sets both the tile size and the
	 * requested image size.
	 */
	private int mWidth;
	private int mType=0;//1: distance from the current location, otherwise from the user's last location
	
	/**
	 * Rows are filled in input order and closed at exactly four users. Any shorter remainder
	 * becomes a final row, so only the last row can hold fewer than four.
	 */
	public UserPhotoAdapter(List<User> userList, Context mContext, int width,int type) {
		super();
		this.mType=type;
		this.mContext = mContext;
		mInflater=LayoutInflater.from(mContext);
		mUserList = userList;
		this.mWidth=width;
		// For a null or empty userList nothing is built, so list stays null rather than empty.
		if(mUserList!=null&&mUserList.size()>0){
			list=new ArrayList<List<User>>();
			List<User> row=new ArrayList<User>(4);
			for (User user : mUserList) {
				row.add(user);
				if(row.size()==4){
					list.add(row);
					row=new ArrayList<User>();
				}
			}
			// Without this step, a trailing group of one to three users would be dropped.
			if(row.size()>0){
				list.add(row);
			}
		}
	}
	
	/**
	 * Returns the flat list as last set, not the grouped rows.
	 */
	public List<User> getUserList() {
		return mUserList;
	}

	/**
	 * Replaces mUserList and rebuilds every row from userlist, grouped as in the constructor. list
	 * is always reset to an empty list, and notifyDataSetChanged always runs.
	 */
	public void addDataAndRefresh(List<User> userlist) {
		this.mUserList = userlist;
		list=null;
		list=new ArrayList<List<User>>();
		List<User> row=new ArrayList<User>(4);
		if(mUserList!=null&&mUserList.size()>0){
			for (User user : mUserList) {
				row.add(user);
				if(row.size()==4){
					list.add(row);
					row=new ArrayList<User>();
				}	
			}
			if(row.size()>0){
				list.add(row);
			}
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * The body matches addDataAndRefresh. It replaces mUserList, regroups it into rows of four and
	 * notifies the list view.
	 */
	public void setDataAndRefresh(List<User> userlist) {
		this.mUserList = userlist;
		list=null;
		list=new ArrayList<List<User>>();
		List<User> row=new ArrayList<User>(4);
		if(mUserList!=null&&mUserList.size()>0){
			for (User user : mUserList) {
				row.add(user);
				if(row.size()==4){
					list.add(row);
					row=new ArrayList<User>();
				}	
			}
			if(row.size()>0){
				list.add(row);
			}
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// The count is in rows. For 9 users that is 3, not 9.
		return list!=null?list.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Positions are clamped into the row range. With 3 rows, position -1 gives row 0 and
		// position 5 gives row 2.
		return position<=0?list.get(0):position>=(list.size()-1)?list.get(list.size()-1):list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as its id, so ids are not stable across refreshes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Binding happens only when rows exist.
		if(list!=null&&list.size()>0){
			List<User> users = list.get(position);
			ViewHolder holder = null;
			// A view is inflated only when none is recycled. The holder lookups, alpha and sizes
			// are applied once here and survive reuse through the tag.
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.user_photo_item_view, null);
				holder=new ViewHolder();
				holder.rl_user_p1 = convertView.findViewById(R.id.rl_user_p1);
				holder.rl_user_b1 = convertView.findViewById(R.id.rl_user_b1);
				holder.iv_user_p1 = (ImageView) convertView.findViewById(R.id.iv_user_p1);
				holder.iv_user_gender1 = (ImageView) convertView.findViewById(R.id.iv_user_gender1);
				holder.tv_user_text1 = (TextView) convertView.findViewById(R.id.tv_user_text1);
				// Alpha 150 of 255 makes each overlay background partly transparent. It is set
				// only on first inflate, since recycled views keep it.
				holder.rl_user_b1.getBackground().setAlpha(150);
				
				holder.rl_user_p2 = convertView.findViewById(R.id.rl_user_p2);
				holder.rl_user_b2 = convertView.findViewById(R.id.rl_user_b2);
				holder.iv_user_p2 = (ImageView) convertView.findViewById(R.id.iv_user_p2);
				holder.iv_user_gender2 = (ImageView) convertView.findViewById(R.id.iv_user_gender2);
				holder.tv_user_text2 = (TextView) convertView.findViewById(R.id.tv_user_text2);
				holder.rl_user_b2.getBackground().setAlpha(150);
				
				holder.rl_user_p3 = convertView.findViewById(R.id.rl_user_p3);
				holder.rl_user_b3 = convertView.findViewById(R.id.rl_user_b3);
				holder.iv_user_p3 = (ImageView) convertView.findViewById(R.id.iv_user_p3);
				holder.iv_user_gender3 = (ImageView) convertView.findViewById(R.id.iv_user_gender3);
				holder.tv_user_text3 = (TextView) convertView.findViewById(R.id.tv_user_text3);
				holder.rl_user_b3.getBackground().setAlpha(150);
				
				holder.rl_user_p4 = convertView.findViewById(R.id.rl_user_p4);
				holder.rl_user_b4 = convertView.findViewById(R.id.rl_user_b4);
				holder.iv_user_p4 = (ImageView) convertView.findViewById(R.id.iv_user_p4);
				holder.iv_user_gender4 = (ImageView) convertView.findViewById(R.id.iv_user_gender4);
				holder.tv_user_text4 = (TextView) convertView.findViewById(R.id.tv_user_text4);
				holder.rl_user_b4.getBackground().setAlpha(150);
				
				// Tiles are square, a quarter of the width less 3 pixels, with a 1-pixel margin on
				// every side. For mWidth 720, each tile is 177×177 and takes 179 pixels with
				// margins, so four tiles use 716.
				int ivWidth=mWidth/4;
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ivWidth-3, ivWidth-3);
				params.setMargins(1, 1, 1, 1);
				holder.rl_user_p1.setLayoutParams(params);
				holder.rl_user_p2.setLayoutParams(params);
				holder.rl_user_p3.setLayoutParams(params);
				holder.rl_user_p4.setLayoutParams(params);
				
				
				
				// setData must run after this, on every call, because a recycled view still shows
				// the previous row's users.
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			setData(holder,users);
		}else{
			return null;
		}
		return convertView;
	}

	
	/**
	 * The users list holds one to four entries, since rows are built that way. Tile i shows
	 * users.get(i), and tiles past the row's size are hidden.
	 */
	private void setData(ViewHolder holder, List<User> users) {
		
		// Visibility is reset on every bind. A recycled view from a full row would otherwise show
		// stale tiles after a short row.
		if(users.size()==1){
			holder.rl_user_p1.setVisibility(View.VISIBLE);
			holder.rl_user_p2.setVisibility(View.GONE);
			holder.rl_user_p3.setVisibility(View.GONE);
			holder.rl_user_p4.setVisibility(View.GONE);
		}else if(users.size()==2){
			holder.rl_user_p1.setVisibility(View.VISIBLE);
			holder.rl_user_p2.setVisibility(View.VISIBLE);
			holder.rl_user_p3.setVisibility(View.GONE);
			holder.rl_user_p4.setVisibility(View.GONE);
		}else if(users.size()==3){
			holder.rl_user_p1.setVisibility(View.VISIBLE);
			holder.rl_user_p2.setVisibility(View.VISIBLE);
			holder.rl_user_p3.setVisibility(View.VISIBLE);
			holder.rl_user_p4.setVisibility(View.GONE);
		}else if(users.size()==4){
			holder.rl_user_p1.setVisibility(View.VISIBLE);
			holder.rl_user_p2.setVisibility(View.VISIBLE);
			holder.rl_user_p3.setVisibility(View.VISIBLE);
			holder.rl_user_p4.setVisibility(View.VISIBLE);
		}
		// Each use of distanceString assigns it first, so no value carries over from one tile to
		// the next.
		String distanceString="";
		for (int i = 0; i < users.size(); i++) {
			User user= users.get(i);
			if(i==0){
				// A new listener is attached per bind, so a recycled tile opens the user it now
				// shows. The nickname, name and id are captured as they are at bind time.
				holder.rl_user_p1.setOnClickListener(new MyOnClickListener(user.L_nickname, user.L_name, user.L_ID));
				// The image is requested at the tile's own quarter-width size. R.drawable.a_avatar
				// is passed as the fallback image.
				NeighborApplication.getSelf().getPictrueManager().download(Common.getImgPath(user.L_photo, mWidth/4, mWidth/4), holder.iv_user_p1, R.drawable.a_avatar);
				// The label is cleared before the distance checks. If no distance is computed, a
				// recycled tile then shows nothing instead of the old value.
				holder.tv_user_text1.setText("");
				// Both of this user's coordinates must be non-null and non-empty before either
				// distance mode is tried. The inner checks add the rejection of "0.0".
				if (user.L_last_location1 != null && !"".equals(user.L_last_location1) && user.L_last_location2 != null && !"".equals(user.L_last_location2)) {
					Double distance = null;
					// Mode 1 measures from the application's current getX/getY position. Any other
					// mType value measures from the signed-in user's stored last location.
					if(mType==1){
						if (NeighborApplication.getSelf().getX() != null && !"".equals(NeighborApplication.getSelf().getX()) && NeighborApplication.getSelf().getY() != null && !"".equals(NeighborApplication.getSelf().getY()) && user.L_last_location1 != null && !"".equals(user.L_last_location1) && !"0.0".equals(user.L_last_location1)&& user.L_last_location2 != null && !"".equals(user.L_last_location2)&& !"0.0".equals(user.L_last_location2)) {
							// The argument order is the second coordinate then the first, on both
							// ends. That is getY before getX and L_last_location2 before
							// L_last_location1, and the other mode keeps the same order.
							distance = Distance.distance(NeighborApplication.getSelf().getY(), NeighborApplication.getSelf().getX(), user.L_last_location2, user.L_last_location1);
						}
					}else{
						// This branch measures from getCurrentUser's last location instead of the
						// current position. Both ends must be present, non-empty and not the exact
						// string "0.0", which counts as no location. "0" or "0.00" would still
						// pass.
						if(NeighborApplication.getSelf().getCurrentUser().L_last_location1!=null&&!"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)&&!"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)&&
								NeighborApplication.getSelf().getCurrentUser().L_last_location2!=null&&!"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)&&!"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)&&
								user.L_last_location1 != null && !"".equals(user.L_last_location1) && !"0.0".equals(user.L_last_location1)&&
								user.L_last_location2!=null&&!"".equals(user.L_last_location2)&&!"0.0".equals(user.L_last_location2)) {
							distance = Distance.distance(NeighborApplication.getSelf().getCurrentUser().L_last_location2, NeighborApplication.getSelf().getCurrentUser().L_last_location1, user.L_last_location2, user.L_last_location1);
						}
					}
					// The text is set only when a distance was computed. Without one, the label
					// stays empty.
					if(distance!=null&&!"".equals(distance)){
						// The distance is rounded half-up to two decimals and then printed as a
						// double, so trailing zeros drop. For example, 3.14159 becomes "3.14km"
						// and 2.5 becomes "2.5km".
						distance=new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						distanceString=distance+"km";
						holder.tv_user_text1.setText(distanceString);
					}
				}
				// "0" shows the male icon, "1" shows the female icon, and any other value hides
				// the icon. Calling equals on L_sex requires it to be non-null.
				if(user.L_sex.equals("0")){
					holder.iv_user_gender1.setVisibility(View.VISIBLE);
					holder.iv_user_gender1.setImageResource(R.drawable.male);
				}else if (user.L_sex.equals("1")) {
					holder.iv_user_gender1.setVisibility(View.VISIBLE);
					holder.iv_user_gender1.setImageResource(R.drawable.female);
				}else{
					holder.iv_user_gender1.setVisibility(View.GONE);
				}
			}else if(i==1){
				// This branch and the following ones repeat tile 1's binding for tiles 2 to 4.
				// They follow the same clear, distance and gender steps against that tile's own
				// views.
				holder.rl_user_p2.setOnClickListener(new MyOnClickListener(user.L_nickname, user.L_name, user.L_ID));
				NeighborApplication.getSelf().getPictrueManager().download(Common.getImgPath(user.L_photo, mWidth/4, mWidth/4), holder.iv_user_p2, R.drawable.a_avatar);
				holder.tv_user_text2.setText("");
				if (user.L_last_location1 != null && !"".equals(user.L_last_location1) && user.L_last_location2 != null && !"".equals(user.L_last_location2)) {
					Double distance = null;
					if(mType==1){
						if (NeighborApplication.getSelf().getX() != null && !"".equals(NeighborApplication.getSelf().getX()) && NeighborApplication.getSelf().getY() != null && !"".equals(NeighborApplication.getSelf().getY()) && user.L_last_location1 != null && !"".equals(user.L_last_location1) && !"0.0".equals(user.L_last_location1)&& user.L_last_location2 != null && !"".equals(user.L_last_location2)&& !"0.0".equals(user.L_last_location2)) {
							distance = Distance.distance(NeighborApplication.getSelf().getY(), NeighborApplication.getSelf().getX(), user.L_last_location2, user.L_last_location1);
						}
					}else{
						if(NeighborApplication.getSelf().getCurrentUser().L_last_location1!=null&&!"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)&&!"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)&&
								NeighborApplication.getSelf().getCurrentUser().L_last_location2!=null&&!"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)&&!"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)&&
								user.L_last_location1 != null && !"".equals(user.L_last_location1) && !"0.0".equals(user.L_last_location1)&&
								user.L_last_location2!=null&&!"".equals(user.L_last_location2)&&!"0.0".equals(user.L_last_location2)) {
							distance = Distance.distance(NeighborApplication.getSelf().getCurrentUser().L_last_location2, NeighborApplication.getSelf().getCurrentUser().L_last_location1, user.L_last_location2, user.L_last_location1);
						}
					}
					if(distance!=null&&!"".equals(distance)){
						distance=new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						distanceString=distance+"km";
						holder.tv_user_text2.setText(distanceString);
					}
				}
				if(user.L_sex.equals("0")){
					holder.iv_user_gender2.setVisibility(View.VISIBLE);
					holder.iv_user_gender2.setImageResource(R.drawable.male);
				}else if (user.L_sex.equals("1")) {
					holder.iv_user_gender2.setVisibility(View.VISIBLE);
					holder.iv_user_gender2.setImageResource(R.drawable.female);
				}else{
					holder.iv_user_gender2.setVisibility(View.GONE);
				}
			}else if(i==2){
				// Visibility was already set from the row size above, so this leaves the result
				// unchanged.
				holder.rl_user_p3.setVisibility(View.VISIBLE);
				holder.rl_user_p3.setOnClickListener(new MyOnClickListener(user.L_nickname, user.L_name, user.L_ID));
				NeighborApplication.getSelf().getPictrueManager().download(Common.getImgPath(user.L_photo, mWidth/4, mWidth/4), holder.iv_user_p3, R.drawable.a_avatar);
				holder.tv_user_text3.setText("");
				if (user.L_last_location1 != null && !"".equals(user.L_last_location1) && user.L_last_location2 != null && !"".equals(user.L_last_location2)) {
					Double distance = null;
					if(mType==1){
						if (NeighborApplication.getSelf().getX() != null && !"".equals(NeighborApplication.getSelf().getX()) && NeighborApplication.getSelf().getY() != null && !"".equals(NeighborApplication.getSelf().getY()) && user.L_last_location1 != null && !"".equals(user.L_last_location1) && !"0.0".equals(user.L_last_location1)&& user.L_last_location2 != null && !"".equals(user.L_last_location2)&& !"0.0".equals(user.L_last_location2)) {
							distance = Distance.distance(NeighborApplication.getSelf().getY(), NeighborApplication.getSelf().getX(), user.L_last_location2, user.L_last_location1);
						}
					}else{
						if(NeighborApplication.getSelf().getCurrentUser().L_last_location1!=null&&!"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)&&!"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)&&
								NeighborApplication.getSelf().getCurrentUser().L_last_location2!=null&&!"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)&&!"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)&&
								user.L_last_location1 != null && !"".equals(user.L_last_location1) && !"0.0".equals(user.L_last_location1)&&
								user.L_last_location2!=null&&!"".equals(user.L_last_location2)&&!"0.0".equals(user.L_last_location2)) {
							distance = Distance.distance(NeighborApplication.getSelf().getCurrentUser().L_last_location2, NeighborApplication.getSelf().getCurrentUser().L_last_location1, user.L_last_location2, user.L_last_location1);
						}
					}
					if(distance!=null&&!"".equals(distance)){
						distance=new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						distanceString=distance+"km";
						holder.tv_user_text3.setText(distanceString);
					}
				}
				if(user.L_sex.equals("0")){
					holder.iv_user_gender3.setVisibility(View.VISIBLE);
					holder.iv_user_gender3.setImageResource(R.drawable.male);
				}else if (user.L_sex.equals("1")) {
					holder.iv_user_gender3.setVisibility(View.VISIBLE);
					holder.iv_user_gender3.setImageResource(R.drawable.female);
				}else{
					holder.iv_user_gender3.setVisibility(View.GONE);
				}
			}else if(i==3){
				holder.rl_user_p4.setVisibility(View.VISIBLE);
				holder.rl_user_p4.setOnClickListener(new MyOnClickListener(user.L_nickname, user.L_name, user.L_ID));
				NeighborApplication.getSelf().getPictrueManager().download(Common.getImgPath(user.L_photo, mWidth/4, mWidth/4), holder.iv_user_p4, R.drawable.a_avatar);
				holder.tv_user_text4.setText("");
				if (user.L_last_location1 != null && !"".equals(user.L_last_location1) && user.L_last_location2 != null && !"".equals(user.L_last_location2)) {
					Double distance = null;
					if(mType==1){
						if (NeighborApplication.getSelf().getX() != null && !"".equals(NeighborApplication.getSelf().getX()) && NeighborApplication.getSelf().getY() != null && !"".equals(NeighborApplication.getSelf().getY()) && user.L_last_location1 != null && !"".equals(user.L_last_location1) && !"0.0".equals(user.L_last_location1)&& user.L_last_location2 != null && !"".equals(user.L_last_location2)&& !"0.0".equals(user.L_last_location2)) {
							distance = Distance.distance(NeighborApplication.getSelf().getY(), NeighborApplication.getSelf().getX(), user.L_last_location2, user.L_last_location1);
						}
					}else{
						if(NeighborApplication.getSelf().getCurrentUser().L_last_location1!=null&&!"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)&&!"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location1)&&
								NeighborApplication.getSelf().getCurrentUser().L_last_location2!=null&&!"".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)&&!"0.0".equals(NeighborApplication.getSelf().getCurrentUser().L_last_location2)&&
								user.L_last_location1 != null && !"".equals(user.L_last_location1) && !"0.0".equals(user.L_last_location1)&&
								user.L_last_location2!=null&&!"".equals(user.L_last_location2)&&!"0.0".equals(user.L_last_location2)) {
							distance = Distance.distance(NeighborApplication.getSelf().getCurrentUser().L_last_location2, NeighborApplication.getSelf().getCurrentUser().L_last_location1, user.L_last_location2, user.L_last_location1);
						}
					}
					if(distance!=null&&!"".equals(distance)){
						distance=new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						distanceString=distance+"km";
						holder.tv_user_text4.setText(distanceString);
					}
				}
				if(user.L_sex.equals("0")){
					holder.iv_user_gender4.setVisibility(View.VISIBLE);
					holder.iv_user_gender4.setImageResource(R.drawable.male);
				}else if (user.L_sex.equals("1")) {
					holder.iv_user_gender4.setVisibility(View.VISIBLE);
					holder.iv_user_gender4.setImageResource(R.drawable.female);
				}else{
					holder.iv_user_gender4.setVisibility(View.GONE);
				}
				
			}
		}
	}
	
	/**
	 * Each ViewHolder holds the views of one inflated row for reuse through the view tag. The p
	 * view is the sized, clickable tile, and b is the overlay whose background alpha is lowered.
	 * The iv views are the avatar and gender icon, and tv is the distance text.
	 */
	class ViewHolder{
		View rl_user_p1,rl_user_b1;
		ImageView iv_user_p1,iv_user_gender1;
		TextView tv_user_text1;
		
		View rl_user_p2,rl_user_b2;
		ImageView iv_user_p2,iv_user_gender2;
		TextView tv_user_text2;
		
		View rl_user_p3,rl_user_b3;
		ImageView iv_user_p3,iv_user_gender3;
		TextView tv_user_text3;
		
		View rl_user_p4,rl_user_b4;
		ImageView iv_user_p4,iv_user_gender4;
		TextView tv_user_text4;
	}

	/**
	 * 用户头像点击事件
	 */
	private final class MyOnClickListener implements View.OnClickListener {
		/**
		 * All three values are copied from the User when the tile is bound.
		 */
		private String nickname;
		private String name;
		private String id;

		public MyOnClickListener(String nickname, String name, String id) {
			this.nickname = nickname;
			this.name = name;
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, UserInfoActivity.class);
			// The extra "nickname" falls back to name when nickname is null or empty.
			if (nickname != null && !"".equals(nickname)) {
				intent.putExtra("nickname", nickname);
			} else {
				intent.putExtra("nickname", name);
			}
			// The id is sent under "userid" whether or not it is null. Starting the activity from
			// mContext works without extra flags only when mContext is an Activity context.
			intent.putExtra("userid", id);
			mContext.startActivity(intent);
		}
	}
}
