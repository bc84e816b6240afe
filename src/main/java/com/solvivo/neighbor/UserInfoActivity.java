/*
 * Displays one user's profile page and lets the viewer act on that user. onCreate reads the target
 * userid, records the logged-in viewer's id in vid, binds the views and starts UserInfoTask.
 * UserInfoTask fetches the profile over the network, and fillResult then setMyInfo copy it into
 * the views. The shared onClicker routes taps either to other screens or, through dialog, to
 * UserProcessTask, which sends friend, blacklist or greeting requests and then updates the
 * userInfo flags and the bottom buttons. onResume reloads the page when a different account has
 * logged in since vid was last set.
 */
package com.solvivo.neighbor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.Result;
import com.solvivo.util.entity.User;
import com.solvivo.util.entity.UserInfo;
import com.solvivo.util.view.DialogView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 他人信息页
 */
public class UserInfoActivity extends BaseActivity {
	/**
	 * Id of the user whose profile is shown; when it is missing or empty the activity finishes in
	 * onCreate.
	 */
	String userid;
	/**
	 * nickname is first taken from the launching intent, then replaced by fillResult with the
	 * loaded nickname or name; shortNickname is Common.getSubStr of it and is used in the section
	 * titles.
	 */
	String nickname, shortNickname;
	/**
	 * Id of the viewer, compared with mApp.getUID() in onResume to spot an account switch. It is
	 * sent as touserid in the detail request and as userid in the action requests.
	 */
	String vid;
	/**
	 * Last profile loaded by UserInfoTask; it stays null until the first successful load.
	 */
	UserInfo userInfo;
	/**
	 * True when the viewer is looking at their own profile; it hides the bottom action bar and
	 * blocks the self-directed actions.
	 */
	boolean isMyInfo = false;
	boolean isLogin = false;

	ImageView iv_user_img;// 用户头像
	LinearLayout ll_friend, ll_neighbor, ll_hits;// 我的好友，我的邻居,邻居热点
	TextView tv_friend,  tv_neighbor, tv_hits ;

	RelativeLayout rl_want, rl_want_have, rl_want_no;// 我想过模块
	ImageView iv_want, iv_want_no;// 想过的图片
	TextView tv_want_title, tv_want, tv_want_time, tv_want_no;// 想过的标题，内容，时间

	RelativeLayout rl_xiaoqu, rl_xiaoqu_text;// 小区
	TextView tv_xiaoqu_title, tv_xiaoqu_no;// 居住小区
	ImageView iv_xiaoqu_have;// 小区是否有居住
	LinearLayout ll_xiaoqu_have;// 小区模块
	ImageView iv_xiaoqu_img;// 小区图片
	TextView tv_xiaoqu_name, tv_xiaoqu_content, tv_xiaoqu_city;// 小区名称

	RelativeLayout rl_info;// 基本信息模块
	ImageView iv_info_edit;// 是否编辑
	TextView tv_info_title, tv_name, tv_sex, tv_age;// 用户基本信息
	ImageView iv_sex;

	RelativeLayout rl_shoucang;// 收藏的小区标题模块
	TextView tv_shoucang;// 收藏的小区（0）
	ImageView iv_shoucang;// 收藏

	LinearLayout ll_pic_list;// 相册
	LayoutInflater layoutInflater;

	RadioButton rb_hi, rb_contact, rb_friend, rb_blacklist;
	RadioGroup rg_bottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setView(R.layout.user_info);// 设置页面布局

		Intent intent = this.getIntent();
		// An absent or empty id cannot be loaded, so the screen shows a deleted-user toast and
		// closes before any view is bound.
		userid = intent.getStringExtra("userid");
		if (Common.isNullOrEmpty(userid)) {
			toast("该用户已被删除！！！");
			finish();
			return;
		}
		nickname = intent.getStringExtra("nickname");
		vid = mApp.getUID();

		// The page counts as the viewer's own when the logged-in id equals the requested id; this
		// decides whether rg_bottom is shown in ensureUI.
		if (mApp.getUID().equals(userid)) {
			isMyInfo = true;
		} else {
			isMyInfo = false;
		}

		setTitleBar("返回", nickname, null);
		setProgressBg();

		ensureUI();
		registerListener();
	}

	@Override
	protected void handleOnClickProgress() {
		super.handleOnClickProgress();
		new UserInfoTask().execute();
	}

	@Override
	protected void onResume() {
		// Refreshes the login state on every resume. When the logged-in id differs from vid, for
		// example after logging in from one of the login dialogs, vid is updated, the own-profile
		// check and the bottom bar are recomputed, and the profile is fetched again with the new
		// viewer id.
		super.onResume();
		isLogin = isLogin();
		try {
			if (isLogin && !mApp.getUID().equals(vid)) {
				vid = mApp.getUID();
				if (vid.equals(userid)) {
					isMyInfo = true;
					rg_bottom.setVisibility(View.GONE);
				} else {
					isMyInfo = false;
					rg_bottom.setVisibility(View.VISIBLE);
				}
				new UserInfoTask().execute();
			}
		} catch (Exception e) {}
	}

	private boolean isLogin() {
		// An empty id or "-1" counts as logged out.
		if (Common.isNullOrEmpty(mApp.getUID())|| "-1".equals(mApp.getUID())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 实例化控件
	 */
	private void ensureUI() {
		// The task is started before the views are looked up. This works because onPostExecute,
		// which calls fillResult, runs on the main thread only after onCreate has returned and
		// every field below has been assigned.
		new UserInfoTask().execute();
		iv_user_img = (ImageView) this.findViewById(R.id.iv_user_img);
		ll_friend = (LinearLayout) this.findViewById(R.id.ll_friend);
		ll_neighbor = (LinearLayout) this.findViewById(R.id.ll_neighbor);
		ll_hits = (LinearLayout) this.findViewById(R.id.ll_hits);
		tv_friend = (TextView) this.findViewById(R.id.tv_friend);
		tv_neighbor = (TextView) this.findViewById(R.id.tv_neighbor);
		tv_hits = (TextView) this.findViewById(R.id.tv_hits);

		rl_want = (RelativeLayout) this.findViewById(R.id.rl_want);
		tv_want_title = (TextView) this.findViewById(R.id.tv_want_title);
		iv_want = (ImageView) this.findViewById(R.id.iv_want);
		rl_want_have = (RelativeLayout) this.findViewById(R.id.rl_want_have);
		tv_want = (TextView) this.findViewById(R.id.tv_want);
		tv_want_time = (TextView) this.findViewById(R.id.tv_want_time);
		rl_want_no = (RelativeLayout) this.findViewById(R.id.rl_want_no);
		tv_want_no = (TextView) this.findViewById(R.id.tv_want_no);
		iv_want_no = (ImageView) this.findViewById(R.id.iv_want_no);

		rl_xiaoqu = (RelativeLayout) this.findViewById(R.id.rl_xiaoqu);
		tv_xiaoqu_title = (TextView) this.findViewById(R.id.tv_xiaoqu_title);
		iv_xiaoqu_have = (ImageView) this.findViewById(R.id.iv_xiaoqu_have);
		tv_xiaoqu_no = (TextView) this.findViewById(R.id.tv_xiaoqu_no);
		rl_xiaoqu_text = (RelativeLayout) this.findViewById(R.id.rl_xiaoqu_text);
		ll_xiaoqu_have = (LinearLayout) this.findViewById(R.id.ll_xiaoqu_have);
		iv_xiaoqu_img = (ImageView) this.findViewById(R.id.iv_xiaoqu_img);
		tv_xiaoqu_name = (TextView) this.findViewById(R.id.tv_xiaoqu_name);
		tv_xiaoqu_content = (TextView) this.findViewById(R.id.tv_xiaoqu_content);
		tv_xiaoqu_city = (TextView) this.findViewById(R.id.tv_xiaoqu_city);

		rl_info = (RelativeLayout) this.findViewById(R.id.rl_info);
		tv_info_title = (TextView) this.findViewById(R.id.tv_info_title);
		iv_info_edit = (ImageView) this.findViewById(R.id.iv_info_edit);
		tv_name = (TextView) this.findViewById(R.id.tv_name);
		iv_sex = (ImageView) this.findViewById(R.id.iv_sex);
		tv_sex = (TextView) this.findViewById(R.id.tv_sex);
		tv_age = (TextView) this.findViewById(R.id.tv_age);

		rl_shoucang = (RelativeLayout) this.findViewById(R.id.rl_shoucang);
		tv_shoucang = (TextView) this.findViewById(R.id.tv_shoucang);
		iv_shoucang = (ImageView) this.findViewById(R.id.iv_shoucang);

		ll_pic_list = (LinearLayout) this.findViewById(R.id.ll_pic_list);

		rg_bottom = (RadioGroup) this.findViewById(R.id.rg_bottom);
		rb_hi = (RadioButton) this.findViewById(R.id.rb_hi);
		rb_contact = (RadioButton) this.findViewById(R.id.rb_contact);
		rb_friend = (RadioButton) this.findViewById(R.id.rb_friend);
		rb_blacklist = (RadioButton) this.findViewById(R.id.rb_blacklist);

		layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Own profile: the hi, contact, friend and blacklist bar is hidden.
		if (isMyInfo) {
			rg_bottom.setVisibility(View.GONE);
		} else {
			rg_bottom.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 注册监听事件
	 */
	private void registerListener() {
		iv_user_img.setOnClickListener(onClicker);

		ll_friend.setOnClickListener(onClicker);
		ll_neighbor.setOnClickListener(onClicker);

		rl_want.setOnClickListener(onClicker);
		rl_want_have.setOnClickListener(onClicker);

		rl_xiaoqu.setOnClickListener(onClicker);
		rl_xiaoqu_text.setOnClickListener(onClicker);

		rl_shoucang.setOnClickListener(onClicker);

		rb_hi.setOnClickListener(onClicker);
		rb_contact.setOnClickListener(onClicker);
		rb_friend.setOnClickListener(onClicker);
		rb_blacklist.setOnClickListener(onClicker);
	}

	/**
	 * 绑定点击事件
	 */
	private boolean isClickable = true;
	View.OnClickListener onClicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isClickable) {
				return;
			}
			isClickable = false;
			switch (v.getId()) {
			case R.id.iv_user_img:
				// No album photos means there is nothing to open; otherwise the viewer opens at
				// index 0, the avatar.
				if (Common.isNullOrEmpty(userInfo.photos)) {
					isClickable = true;
					toast("这个人很懒,还没设置头像！");
					return;
				}
				Intent intent = new Intent(mContext, UserInfoPicActivity.class).putExtra("photos", userInfo.photos).putExtra("ismyinfo", false)
						.putExtra("typeId", 0).putExtra("picid", userInfo.photoids);
				startActivityForResult(intent, NeighborConstants.CODE_SET_PHOTO);
				break;

			case R.id.ll_friend:
				if (!isLogin) {
					isClickable = true;
					DialogView.loginDialog(mContext);
					return;
				}
				// Friend and neighbor lists open only on the viewer's own page or for a friend
				// ("1"). Otherwise a dialog with flag 1 offers to send a friend request.
				if (isMyInfo || "1".equals(userInfo.isfriend)) {
					Intent intent_friend = new Intent(mContext, TheyStorePersonActivity.class).putExtra("userid", userid).putExtra("typeId", "3")
							.putExtra("cityname", userInfo.L_city).putExtra("nickname", nickname);
					startActivity(intent_friend);
				} else {
					dialog("您还不是" + nickname + "的好友。成为好友后才能查看", "+好友", 1);
				}
				break;

			case R.id.ll_neighbor:
				if (!isLogin) {
					isClickable = true;
					DialogView.loginDialog(mContext);
					return;
				}
				if (isMyInfo || "1".equals(userInfo.isfriend)) {
					// Passes the coordinates of the profile's residential compound as x and y
					// along with the city, so that the neighbor list can be placed.
					Intent intent_neighbor = new Intent(mContext, TheyStorePersonActivity.class).putExtra("userid", userid).putExtra("typeId", "2")
							.putExtra("cityname", userInfo.L_city).putExtra("nickname", nickname).putExtra("x", userInfo.L_xiaoqu_location1)
							.putExtra("y", userInfo.L_xiaoqu_location2);
					startActivity(intent_neighbor);
				} else {
					dialog("您还不是" + nickname + "的好友。成为好友后才能查看", "+好友", 1);
				}
				break;

			case R.id.rl_want:
			case R.id.rl_want_have:
				// On the viewer's own page the nickname extra is left out; on another user's page
				// it is passed along with the id.
				if (isMyInfo) {
					Intent intent_want_you = new Intent(mContext, IWantedListActivity.class).putExtra("userid", userid);
					startActivity(intent_want_you);
				} else {
					Intent intent_want = new Intent(mContext, IWantedListActivity.class).putExtra("nickname", nickname).putExtra("userid", userid);
					startActivity(intent_want);
				}
				break;

			case R.id.rl_xiaoqu:
			case R.id.rl_xiaoqu_text:
				Intent intent_xiaoqu = new Intent(mContext, CommunityOfTAActivity.class).putExtra("xiaoquId", userInfo.L_xiaoqu_ID);
				startActivity(intent_xiaoqu);
				break;

			case R.id.rl_info:
				Intent intent_info = new Intent(mContext, UserEditActivity.class).putExtra("nickname", userInfo.L_nickname).putExtra("sex", userInfo.L_sex)
						.putExtra("birthday", userInfo.L_birthday);
				startActivityForResult(intent_info, NeighborConstants.CODE_USER_EDIT);
				break;

			case R.id.rl_shoucang:
				Intent intent_shoucang = new Intent(mContext, TheyStoreActivity.class).putExtra("nickname", nickname).putExtra("userid", userid);
				startActivity(intent_shoucang);
				break;

			// 打招呼
			case R.id.rb_hi:
				if (!isLogin) {
					isClickable = true;
					DialogView.loginDialog(mContext);
					return;
				}
				if (isMyInfo) {
					isClickable = true;
					return;
				}
				// Type 3 is the greeting request. It goes straight to UserProcessTask without a
				// confirmation dialog.
				new UserProcessTask().execute(3);
				break;

			// 联系他
			case R.id.rb_contact:
				if (!isLogin) {
					isClickable = true;
					DialogView.loginDialog(mContext);
					return;
				}
				if (isMyInfo) {
					isClickable = true;
					return;
				}
				Intent intent_contact=new Intent(mContext, ChatActivity.class).putExtra("userid", userid).putExtra("nickname", nickname);
				startActivity(intent_contact);
				break;
				
			// 加好友\解除好友关系
			case R.id.rb_friend:
				if (!isLogin) {
					DialogView.loginDialog(mContext);
					isClickable = true;
					return;
				}
				if (isMyInfo) {
					isClickable = true;
					return;
				}
				// The dialog flag chooses the request: 2 removes a friend and 1 adds one. Both are
				// confirmed before sending.
				if ("1".equals(userInfo.isfriend)) {
					dialog("从你的好友列表中移除" + nickname, "确定", 2);
				} else {
					dialog("把" + nickname + "加入你的好友列表中", "确定", 1);
				}
				break;

			// 加\解除黑名单
			case R.id.rb_blacklist:
				if (!isLogin) {
					isClickable = true;
					DialogView.loginDialog(mContext);
					return;
				}
				if (isMyInfo) {
					isClickable = true;
					return;
				}
				// Flags 6 and 5 remove the user from the blacklist and add them to it, following
				// the current isblacklist value.
				if ("1".equals(userInfo.isblacklist)) {
					dialog("将" + nickname + "移除黑名单", "确定", 6);
				} else {
					dialog("将" + nickname + "加为黑名单", "确定", 5);
				}
				break;
			}

			// Lets clicks through again for every branch that reached break, including those that
			// only opened a dialog or started a task.
			isClickable = true;
		}
	};

	/**
	 * 填值
	 */
	private void fillResult() {
		// Falls back to L_name when no nickname is set. shortNickname is the form used in the section
		// titles.
		nickname = Common.isNullOrEmpty(userInfo.L_nickname) ? userInfo.L_name : userInfo.L_nickname;
		// getSubStr shortens the name for the titles built below.
		shortNickname = Common.getSubStr(nickname);
		// Keeps only the date part when the birthday carries a time, for example "1990-05-20
		// 00:00:00" becomes "1990-05-20", so that the yyyy-MM-dd parse in setMyInfo can succeed.
		if (!Common.isNullOrEmpty(userInfo.L_birthday) && userInfo.L_birthday.indexOf(" ") > -1) {
			userInfo.L_birthday = userInfo.L_birthday.split(" ")[0];
		}
		// 头像
		mApp.getPictrueManager().download(Common.getImgPath(userInfo.L_photo, 300, 300), iv_user_img, R.drawable.a_image_loding_big);
		// 好友、邻居、热点
		if (!Common.isNullOrEmpty(userInfo.L_friend_count) && !"0".equals(userInfo.L_friend_count)) {
			// The friend count is tappable only when it is non-empty and not "0"; otherwise "0" is
			// written back so the label never shows an empty value.
			ll_friend.setClickable(true);
		} else {
			ll_friend.setClickable(false);
			userInfo.L_friend_count = "0";
		}
		if (Common.isNullOrEmpty(userInfo.xiaoquL_linju_count) || "0".equals(userInfo.xiaoquL_linju_count)) {
			ll_neighbor.setClickable(false);
			userInfo.xiaoquL_linju_count = "0";
		} else {
			// On the viewer's own page the neighbor count is shown one lower, so "5" becomes "4".
			// A value that is not numeric is left as it is, because the parse error is swallowed.
			if (isMyInfo) {
				try {
					userInfo.xiaoquL_linju_count = (Integer.valueOf(userInfo.xiaoquL_linju_count) - 1) + "";
				} catch (Exception e1) {}
			}

			ll_neighbor.setClickable(true);
		}
		tv_friend.setText(userInfo.L_friend_count);
		tv_neighbor.setText(userInfo.xiaoquL_linju_count);
		if (Common.isNullOrEmpty(userInfo.L_renqi)) {
			userInfo.L_renqi = "0";
		}
		tv_hits.setText(userInfo.L_renqi);

		// 想过
		if (Common.isNullOrEmpty(userInfo.wantcount) || "0".equals(userInfo.wantcount)) {
			userInfo.wantcount = "0";
			rl_want.setClickable(false);
			rl_want.setBackgroundResource(R.drawable.a_menu_item_top_normal);
			iv_want.setVisibility(View.GONE);
			rl_want_have.setVisibility(View.GONE);
			rl_want_no.setVisibility(View.VISIBLE);
		} else {
			rl_want.setClickable(true);
			rl_want.setBackgroundResource(R.drawable.a_menu_item_top);
			iv_want.setVisibility(View.VISIBLE);
			rl_want_have.setVisibility(View.VISIBLE);
			rl_want_no.setVisibility(View.GONE);
			tv_want.setText(userInfo.wantL_content);
			tv_want_time.setText(userInfo.wantL_createtime);
		}
		tv_want_title.setText(shortNickname + "想过（" + userInfo.wantcount + "）");

		// 居住小区
		if (Common.isNullOrEmpty(userInfo.xiaoquL_ID)) {
			rl_xiaoqu.setClickable(false);
			rl_xiaoqu.setBackgroundResource(R.drawable.a_menu_item_top_normal);
			iv_xiaoqu_have.setVisibility(View.GONE);
			tv_xiaoqu_no.setVisibility(View.VISIBLE);
			ll_xiaoqu_have.setVisibility(View.GONE);
			rl_xiaoqu_text.setBackgroundResource(R.drawable.a_menu_bottom_text_normal);
			rl_xiaoqu_text.setClickable(false);
		} else {
			rl_xiaoqu.setClickable(true);
			rl_xiaoqu_text.setClickable(true);
			rl_xiaoqu.setBackgroundResource(R.drawable.a_menu_item_top);
			iv_xiaoqu_have.setVisibility(View.VISIBLE);
			tv_xiaoqu_no.setVisibility(View.GONE);
			ll_xiaoqu_have.setVisibility(View.VISIBLE);
			rl_xiaoqu_text.setBackgroundResource(R.drawable.a_menu_bottom_text);
			tv_xiaoqu_name.setText(userInfo.L_xiaoqu);
			if (Common.isNullOrEmpty(userInfo.xiaoquL_juzhu_count)) {
				userInfo.xiaoquL_juzhu_count = "0";
			}
			if (Common.isNullOrEmpty(userInfo.xiaoquL_shoucang_count)) {
				userInfo.xiaoquL_shoucang_count = "0";
			}
			tv_xiaoqu_content.setText(userInfo.xiaoquL_juzhu_count + "人居住  | " + userInfo.xiaoquL_shoucang_count + "人收藏");
			tv_xiaoqu_city.setText(userInfo.xiaoquL_city);
			mApp.getPictrueManager().download(Common.getImgPath(userInfo.xiaoquL_xiaoqu_photo, 128, 128), iv_xiaoqu_img,
					R.drawable.a_image_loding);
		}
		tv_xiaoqu_title.setText(shortNickname + "居住的小区");

		// 收藏的小区
		if (Common.isNullOrEmpty(userInfo.shoucangcount) || "0".equals(userInfo.shoucangcount)) {
			iv_shoucang.setVisibility(View.GONE);
			rl_shoucang.setClickable(false);
			rl_shoucang.setBackgroundResource(R.drawable.a_all_round_normal);
		} else {
			rl_shoucang.setClickable(true);
			iv_shoucang.setVisibility(View.VISIBLE);
			rl_shoucang.setBackgroundResource(R.drawable.a_all_round);
		}
		tv_shoucang.setText(shortNickname + "收藏的小区（" + userInfo.shoucangcount + "）");

		// 底部好友\黑名单
		if ("1".equals(userInfo.isfriend)) {
			rb_friend.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_friend_del, 0, 0);
			rb_friend.setText("-好友");
		} else {
			rb_friend.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_friend_add, 0, 0);
			rb_friend.setText("+好友");
		}
		if ("1".equals(userInfo.isblacklist)) {
			rb_blacklist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_black_del, 0, 0);
			rb_blacklist.setText("-黑名单");
		} else {
			rb_blacklist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_black_add, 0, 0);
			rb_blacklist.setText("+黑名单");
		}

		// 相册
		try {
			// Clears thumbnails from any earlier load, because fillResult runs again on every
			// reload.
			ll_pic_list.removeAllViews();
		} catch (Exception e1) {}
		if (!Common.isNullOrEmpty(userInfo.photos)) {
			if (userInfo.photos.split(",").length > 0) {
				String[] pics = userInfo.photos.split(",");
				int size = pics.length;
				// At most the first 4 album photos become thumbnails, and any entry whose image
				// path is empty is skipped.
				if (size > 4) {
					size = 4;
				}
				for (int i = 0; i < size; i++) {
					String path = Common.getImgPath(pics[i], 128, 128).trim();
					if (Common.isNullOrEmpty(path)) {
						continue;
					}
					LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.user_info_item, null);
					ImageView iv_pic = (ImageView) layout.findViewById(R.id.iv_pic);
					// Each thumbnail keeps its own index, so that a tap opens the photo viewer at
					// that position through typeId.
					final int cur = i;
					mApp.getPictrueManager().download(path, iv_pic, R.drawable.a_image_loding);
					iv_pic.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, UserInfoPicActivity.class);
							intent.putExtra("photos", userInfo.photos);
							intent.putExtra("ismyinfo", false);
							intent.putExtra("picid", userInfo.photoids);
							intent.putExtra("typeId", cur);
							startActivityForResult(intent, NeighborConstants.CODE_SET_PHOTO);
						}
					});
					ll_pic_list.addView(layout);
				}
			}
		}

		setMyInfo();
	}

	/**
	 * 填值(用户资料)
	 */
	private void setMyInfo() {
		// 基本信息模块-姓名
		tv_info_title.setText(shortNickname + "的资料");
		// The name row shows L_nickname as stored, even when it is empty; the title bar below
		// falls back to L_name instead.
		tv_name.setText(userInfo.L_nickname);

		// 基本信息模块-性别
		iv_sex.setVisibility(View.VISIBLE);
		tv_sex.setVisibility(View.GONE);
		// "0" shows the male icon and "1" the female icon; any other value hides the icon and
		// shows the "保密" text.
		if ("0".equals(userInfo.L_sex)) {
			iv_sex.setBackgroundResource(R.drawable.male);
		} else if ("1".equals(userInfo.L_sex)) {
			iv_sex.setBackgroundResource(R.drawable.female);
		} else {
			iv_sex.setVisibility(View.GONE);
			tv_sex.setVisibility(View.VISIBLE);
			tv_sex.setText("保密");
		}

		setTitleBar("返回", Common.isNullOrEmpty(userInfo.L_nickname) ? userInfo.L_name : userInfo.L_nickname, null);

		// The age is the current year minus the birth year. getYear counts from 1900, so 1900 is
		// added back. Month and day are ignored, so the value can be one year too high before the
		// birthday. When parsing fails, or the birthday is missing, the age field is left
		// unchanged.
		try {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = sdf.parse(userInfo.L_birthday);
			int age = calendar.get(Calendar.YEAR) - (date.getYear() + 1900);
			tv_age.setText(age + "");
		} catch (Exception e) {}
	}
	
	/**
	 * Shows a confirmation box whose positive button starts UserProcessTask with the flag. Only
	 * flags 1, 2, 5 and 6 send a request; with any other flag the button just closes the box.
	 */
	private void dialog(String message, String positive, final int flag) {
		new AlertDialog.Builder(mContext).setTitle("提示").setMessage(message).setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (flag == 1 || flag == 2 || flag == 5 || flag == 6) {
					new UserProcessTask().execute(flag);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Loads the profile. The background step builds a detail request for user.do, and
	 * onPostExecute either fills the page or closes it.
	 */
	private final class UserInfoTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected void onPreExecute() {
			onPreExecuteProgress();
		}

		@Override
		protected UserInfo doInBackground(Void... params) {
			UserInfo info = null;
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("method", "detail");
				// userid is the profile owner and touserid is the viewer. The reply's isfriend and
				// isblacklist flags are read from the viewer's side.
				map.put("userid", userid);
				map.put("touserid", vid);
				// Any network or parse error is caught and printed here, so a null result stands
				// for every failure.
				info = NetUtils.getBeanByPullXml("user.do", map, UserInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return info;
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			// Ignores a reply that arrives after the activity has started finishing, so no view is
			// touched on a closing screen.
			if(UserInfoActivity.this.isFinishing()) return;

			if (result == null) {
				// A null result is passed to the base class's progress handling, which can offer a
				// retry through handleOnClickProgress.
				onPostExecuteProgress();
			} else {
				// "1" means success. Any other code shows the server message and closes the page.
				if ("1".equals(result.result)) {
					progressbg.setVisibility(View.GONE);
					userInfo = result;
					fillResult();
				} else {
					toast(result.message);
					finish();
				}
			}
		}
	}

	/**
	 * Sends one action for the viewed user: 1 adds a friend, 2 removes one, 3 greets, 5 adds to
	 * the blacklist and 6 removes from it. A blocking loading dialog is shown while it runs.
	 */
	private final class UserProcessTask extends AsyncTask<Integer, Void, Result> {
		/**
		 * Request type, kept so that onPostExecute knows which buttons to update.
		 */
		private int type;
		/**
		 * Set when the loading dialog is cancelled, so that onPostExecute then does nothing.
		 */
		private boolean isCancel;

		@Override
		protected void onPreExecute() {
			// Cancelling the loading dialog closes it and marks this task as cancelled.
			Common.showLoading(mContext, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Common.cancelLoading();
					onCancelled();
				}
			});
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
			isCancel = true;
		}

		@Override
		protected Result doInBackground(Integer... params) {
			try {
				type = params[0];
				String messageName = "";
				HashMap<String, String> map = new HashMap<String, String>();
				// Type 3 is sent to chat.do with method add; every other positive type goes to
				// friend.do and carries the type number itself. Both use the viewer as userid and
				// the profile owner as touserid.
				if (type > 0) {
					map.put("userid", vid);
					map.put("type", type + "");
					map.put("touserid", userid);
					if (type == 3) {
						map.put("method", "add");
						messageName = "chat.do";
					}else {
						messageName = "friend.do";
						if (type == 1) {// 加好友时附带自己的头像、性别、昵称
							User user = mApp.getCurrentUser();
							// With no current user the task returns null, which onPostExecute
							// reports as a network error.
							if (user == null) {
								return null;
							}
							map.put("photo", user.L_photo);
							map.put("sex", user.L_sex);
							map.put("nickname", user.L_nickname);
						}
					}
				}
				return NetUtils.getBeanByPullXml(messageName, map, Result.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Result result) {
			// Returns early when the task was cancelled or the screen is closing. The loading
			// dialog has already been closed by the cancel path in the first case.
			if (isCancel || UserInfoActivity.this.isFinishing()) return;

			Common.cancelLoading();
			if (result == null) {
				toast(getResources().getString(R.string.net_error));
			} else {
				toast(result.message);
				if ("1".equals(result.result)) {
					// On success only types 2, 5 and 6 change the stored flags and the buttons.
					// After type 1 or 3, isfriend and the friend button stay as they were until
					// the next reload.
					switch (type) {
					case 2:
						userInfo.isfriend = "0";
						rb_friend.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_friend_add, 0, 0);
						rb_friend.setText("+好友");
						break;
					case 5:
						userInfo.isblacklist = "1";
						rb_blacklist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_black_del, 0, 0);
						rb_blacklist.setText("-黑名单");
						break;
					case 6:
						userInfo.isblacklist = "0";
						rb_blacklist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user_black_add, 0, 0);
						rb_blacklist.setText("+黑名单");
						break;
					}
				} else if ("2".equals(result.result)) {
					DialogView.login(mContext);
				}
			}
		}
	}
	
}
