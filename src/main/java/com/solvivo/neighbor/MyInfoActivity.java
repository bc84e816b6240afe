/*
 * Shows the signed-in user's own profile and lets them change it. onCreate binds the views, and
 * registerListener starts UserInfoTask, which asks "user.do" for the "detail" of the current UID.
 * On success, fillResult fills the counters, latest thought, community and photo strip, then
 * setMyInfo copies the profile into the app's current User and saves it under "user_info". A
 * single click listener opens other screens, and onActivityResult either patches userInfo in place
 * or reloads it. A new avatar goes showItem → camera or album → onActivityResult →
 * UserProcessTask, which uploads the file and then registers the returned URL with "uploadpic".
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.neighbor.service.NotifiService;
import com.solvivo.util.common.AlbumAndComera;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.IntentUtil;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.common.UtilLog;
import com.solvivo.util.entity.Result;
import com.solvivo.util.entity.User;
import com.solvivo.util.entity.UserInfo;
import com.solvivo.util.view.DialogView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class MyInfoActivity extends BaseActivity {
	/**
	 * Last profile loaded from the server. It stays null until the first successful UserInfoTask;
	 * after that, fillResult, setMyInfo and onActivityResult edit it in place.
	 */
	UserInfo userInfo;
	User user;
	/**
	 * UID used by the current load. onRefresh sets it again each time, and onResume compares it
	 * with the app's UID to detect that another account has signed in.
	 */
	String userid;

	String nickname;

	LayoutInflater layoutInflater;

	/**
	 * Load in progress. onRefresh cancels it before starting a new one, and AsyncTask then skips
	 * onPostExecute for the cancelled task, so an outdated response never fills the views.
	 */
	UserInfoTask userInfoTask;

	LinearLayout ll_friend, ll_neighbor, ll_hits;

	TextView tv_friend, tv_neighbor, tv_hits, tv_xiaoqu_title,
					tv_xiaoqu_name, tv_xiaoqu_content, tv_xiaoqu_city,
					tv_xiaoqu_no, tv_info_title, tv_name, tv_sex, tv_age,
					tv_want_title, tv_want, tv_want_time, tv_want_no,
					tv_shoucang;

	RelativeLayout rl_want, rl_want_no, rl_xiaoqu, rl_xiaoqu_text,
					rl_info, rl_shoucang, rl_blacklist, rl_want_have;

	ImageView iv_user_img, iv_upload_img, iv_want, iv_want_no,
					iv_xiaoqu_img, iv_xiaoqu_have, iv_info_edit, iv_sex,
					iv_shoucang;

	Button btn_login_out;

	RadioGroup rg_bottom;

	LinearLayout ll_xiaoqu_have, ll_pic_list;

	/**
	 * Camera output file chosen in showItem and read back in onActivityResult. It is null when
	 * AlbumAndComera cannot provide a temp path.
	 */
	File tempFile = null;

	/**
	 * Local path of the picked image. onActivityResult sets it and UserProcessTask uploads it from
	 * the background thread.
	 */
	String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.user_info);
		setActivityType(NeighborConstants.NAVIGATION_TYPE_MAIN);
		// The UID and user are read once here. With no user, nothing below runs, so no view is
		// bound and no load starts.
		userid = mApp.getUID();
		user = mApp.getCurrentUser();
		if (user != null) {
			// Falls back to the login name when the nickname is empty. This title holds only until
			// setMyInfo sets it again from the server data.
			nickname = Common.isNullOrEmpty(user.L_nickname) ? user.L_name
							: user.L_nickname;
			setTitleBar(nickname, R.drawable.a_refresh, R.drawable.user_set);

			setProgressBg();
			// This task is never executed: registerListener calls onRefresh, which cancels it and
			// starts a new one.
			userInfoTask = new UserInfoTask();
			// ensureUI must run before registerListener, because registerListener attaches
			// listeners to the views found here.
			ensureUI();
			registerListener();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a user, onCreate set nothing up, so there is nothing to check or reload.
		if (user == null)
			return;
		// An empty, "0" or "-1" community ID counts as "no community". Choosing to set one returns
		// with CODE_FOR_COMMUNITY, which reloads the profile.
		if (Common.isNullOrEmpty(mApp.getCurrentUser().L_xiaoqu_ID)
						|| "0".equals(mApp.getCurrentUser().L_xiaoqu_ID)
						|| "-1".equals(mApp.getCurrentUser().L_xiaoqu_ID)) {
			// Shown on every resume while no community is set, for example each time the user
			// comes back from another screen.
			new AlertDialog.Builder(mContext)
							.setTitle(R.string.dialog_title)
							.setMessage("您还没有设置小区")
							.setPositiveButton("去设置",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
																DialogInterface dialog,
																int which) {
													Intent intent = new Intent(
																	mContext,
																	EditCommunityActivity.class);
													startActivityForResult(
																	intent,
																	NeighborConstants.CODE_FOR_COMMUNITY);
													dialog.dismiss();
												}
											}).create().show();
		}
		// Reloads only when the UID has changed since the last load and both the old and the new
		// value are real IDs. For example, "25" then "31" triggers a reload, while "-1" (set by
		// loginOut) or an empty ID does not.
		if (!userid.equals(mApp.getUID()) && !Common.isNullOrEmpty(userid)
						&& !Common.isNullOrEmpty(mApp.getUID())
						&& !"-1".equals(userid) && !"-1".equals(mApp.getUID())) {
			onRefresh();
		}
	}

	@Override
	protected void handleOnClickProgress() {
		super.handleOnClickProgress();
		// Retry from the progress view. It starts a separate task and leaves userInfoTask as it
		// is, unlike onRefresh.
		new UserInfoTask().execute();
	}

	@Override
	protected void handleTitleEvent(int mode) {
		// The right button opens settings and the left one reloads the profile.
		switch (mode) {
		case TITLE_RIGHT:
			startActivity(new Intent(mContext, SetActivity.class));
			break;
		case TITLE_LEFT:
			onRefresh();
			break;
		default:
			break;
		}
	}

	/**
	 * Binds every view from user_info and hides the bottom radio group. It also gets the inflater
	 * that fillResult uses to build photo thumbnails.
	 */
	private void ensureUI() {
		iv_user_img = (ImageView) findViewById(R.id.iv_user_img);
		iv_upload_img = (ImageView) findViewById(R.id.iv_upload_img);
		ll_friend = (LinearLayout) findViewById(R.id.ll_friend);
		ll_neighbor = (LinearLayout) findViewById(R.id.ll_neighbor);
		ll_hits = (LinearLayout) findViewById(R.id.ll_hits);

		tv_friend = (TextView) findViewById(R.id.tv_friend);
		tv_neighbor = (TextView) findViewById(R.id.tv_neighbor);
		tv_hits = (TextView) findViewById(R.id.tv_hits);

		rl_want = (RelativeLayout) findViewById(R.id.rl_want);
		tv_want_title = (TextView) findViewById(R.id.tv_want_title);
		iv_want = (ImageView) findViewById(R.id.iv_want);
		rl_want_have = (RelativeLayout) findViewById(R.id.rl_want_have);
		tv_want = (TextView) findViewById(R.id.tv_want);
		tv_want_time = (TextView) findViewById(R.id.tv_want_time);
		rl_want_no = (RelativeLayout) findViewById(R.id.rl_want_no);
		tv_want_no = (TextView) findViewById(R.id.tv_want_no);
		iv_want_no = (ImageView) findViewById(R.id.iv_want_no);

		rl_xiaoqu = (RelativeLayout) findViewById(R.id.rl_xiaoqu);
		tv_xiaoqu_title = (TextView) findViewById(R.id.tv_xiaoqu_title);
		iv_xiaoqu_have = (ImageView) findViewById(R.id.iv_xiaoqu_have);
		tv_xiaoqu_no = (TextView) findViewById(R.id.tv_xiaoqu_no);
		rl_xiaoqu_text = (RelativeLayout) findViewById(R.id.rl_xiaoqu_text);
		ll_xiaoqu_have = (LinearLayout) findViewById(R.id.ll_xiaoqu_have);
		iv_xiaoqu_img = (ImageView) findViewById(R.id.iv_xiaoqu_img);
		tv_xiaoqu_name = (TextView) findViewById(R.id.tv_xiaoqu_name);
		tv_xiaoqu_content = (TextView) findViewById(R.id.tv_xiaoqu_content);
		tv_xiaoqu_city = (TextView) findViewById(R.id.tv_xiaoqu_city);

		rl_info = (RelativeLayout) findViewById(R.id.rl_info);
		tv_info_title = (TextView) findViewById(R.id.tv_info_title);
		iv_info_edit = (ImageView) findViewById(R.id.iv_info_edit);
		tv_name = (TextView) findViewById(R.id.tv_name);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_age = (TextView) findViewById(R.id.tv_age);

		rl_shoucang = (RelativeLayout) findViewById(R.id.rl_shoucang);
		tv_shoucang = (TextView) findViewById(R.id.tv_shoucang);
		iv_shoucang = (ImageView) findViewById(R.id.iv_shoucang);

		rl_blacklist = (RelativeLayout) findViewById(R.id.rl_blacklist);
		ll_pic_list = (LinearLayout) findViewById(R.id.ll_pic_list);
		btn_login_out = (Button) findViewById(R.id.btn_login_out);

		rg_bottom = (RadioGroup) findViewById(R.id.rg_bottom);
		rg_bottom.setVisibility(View.GONE);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void registerListener() {
		// Starts the first load. Its result arrives later on the main thread, so the listeners
		// below are already attached when fillResult runs.
		onRefresh();
		iv_user_img.setOnClickListener(onClicker);
		iv_upload_img.setOnClickListener(onClicker);
		ll_friend.setOnClickListener(onClicker);
		ll_neighbor.setOnClickListener(onClicker);
		rl_want.setOnClickListener(onClicker);
		rl_want_have.setOnClickListener(onClicker);
		rl_want_no.setOnClickListener(onClicker);
		rl_xiaoqu.setOnClickListener(onClicker);
		rl_xiaoqu_text.setOnClickListener(onClicker);
		rl_info.setOnClickListener(onClicker);
		rl_shoucang.setOnClickListener(onClicker);
		rl_blacklist.setOnClickListener(onClicker);
		btn_login_out.setOnClickListener(onClicker);
	}

	private void onRefresh() {
		// Reads the UID again so the request and the onResume comparison both follow the account
		// that is currently signed in.
		userid = mApp.getUID();
		if (userInfoTask != null && !userInfoTask.isCancelled()) {
			userInfoTask.cancel(true);
		}
		userInfoTask = new UserInfoTask();
		userInfoTask.execute();
	}

	/**
	 * Clears the saved "user_info" and "notification" preferences and installs a blank User. It
	 * sets every ID to "-1", which onResume treats as "no account", stops NotifiService and clears
	 * the neighbor cache. It then returns to NeighborTabActivity with CLEAR_TOP and NEW_TASK and
	 * isLogin false; if that start throws, only this screen is finished.
	 */
	private void loginOut() {
		new ShareUtils(mContext).clearShare("user_info");
		new ShareUtils(mContext).clearShare("notification");
		mApp.setUser(new User());
		mApp.setUID("-1");
		mApp.setVERIFYCODE("-1");
		mApp.setUSERID("-1");
		// 清空notifi通知
		stopService(new Intent(mContext, NotifiService.class));
		mApp.getUserItemManager().clearNeighborUser();
		try {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(mContext, NeighborTabActivity.class);
			intent.putExtra("isLogin", false);
			startActivity(intent);
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Requires userInfo to be set. It writes normalized values back into userInfo, such as the
	 * trimmed birthday and "0" for empty counts, so the edit screens and later redraws see the
	 * same values.
	 */
	private void fillResult() {
		if (!Common.isNullOrEmpty(userInfo.L_birthday)
						&& userInfo.L_birthday.indexOf(" ") > -1) {
			// "1990-05-12 00:00:00" becomes "1990-05-12", the yyyy-MM-dd form that setMyInfo
			// parses for the age.
			userInfo.L_birthday = userInfo.L_birthday.split(" ")[0];
		}
		mApp.getPictrueManager().download(
						Common.getImgPath(userInfo.L_photo, 300, 300),
						iv_user_img, R.drawable.a_image_loding_big);
		// An empty or "0" friend count is shown as "0" and the friend counter cannot be tapped.
		if (!Common.isNullOrEmpty(userInfo.L_friend_count)
						&& !"0".equals(userInfo.L_friend_count)) {
			ll_friend.setClickable(true);
		} else {
			ll_friend.setClickable(false);
			userInfo.L_friend_count = "0";
		}

		// The neighbor count is shown reduced by one, so "12" appears as "11". A value of "0", "1"
		// or empty shows "0" and disables the row. A non-numeric value fails to parse, stays
		// unchanged, and the row remains clickable.
		if (!Common.isNullOrEmpty(userInfo.xiaoquL_linju_count)
						&& !"0".equals(userInfo.xiaoquL_linju_count)
						&& !"1".equals(userInfo.xiaoquL_linju_count)) {
			try {
				userInfo.xiaoquL_linju_count = ""
								+ (Integer.valueOf(userInfo.xiaoquL_linju_count) - 1);
			} catch (Exception e) {

			}
			ll_neighbor.setClickable(true);
		} else {
			ll_neighbor.setClickable(false);
			userInfo.xiaoquL_linju_count = "0";
		}

		tv_friend.setText(userInfo.L_friend_count);
		tv_neighbor.setText(userInfo.xiaoquL_linju_count);
		if (Common.isNullOrEmpty(userInfo.L_renqi)) {
			userInfo.L_renqi = "0";
		}
		tv_hits.setText(userInfo.L_renqi);

		// With no thoughts, the upper row is disabled and the lower row becomes a clickable prompt
		// to publish one. Otherwise the latest thought and its time are shown and only the upper
		// rows react.
		if (Common.isNullOrEmpty(userInfo.wantcount)
						|| "0".equals(userInfo.wantcount)) {
			userInfo.wantcount = "0";
			rl_want.setClickable(false);
			rl_want.setBackgroundResource(R.drawable.a_menu_item_top_normal);
			iv_want.setVisibility(View.GONE);
			rl_want_have.setVisibility(View.GONE);
			rl_want_no.setVisibility(View.VISIBLE);
			rl_want_no.setBackgroundResource(R.drawable.a_menu_bottom_text);
			rl_want_no.setClickable(true);
			iv_want_no.setVisibility(View.VISIBLE);
			tv_want_no.setText("暂无信息，点击此处，发布想法");
		} else {
			rl_want.setBackgroundResource(R.drawable.a_menu_item_top);
			iv_want.setVisibility(View.VISIBLE);
			rl_want_have.setVisibility(View.VISIBLE);
			rl_want_no.setVisibility(View.GONE);

			rl_want.setClickable(true);
			rl_want_no.setClickable(false);

			tv_want.setText(userInfo.wantL_content);
			tv_want_time.setText(userInfo.wantL_createtime);
		}
		// The title carries the count, for example "（3）" after "我想过".
		tv_want_title.setText("我想过（" + userInfo.wantcount + "）");
		setMyXiaoqu();
		// The collection row is disabled when the count is empty or "0", and enabled otherwise.
		if (Common.isNullOrEmpty(userInfo.shoucangcount)
						|| "0".equals(userInfo.shoucangcount)) {
			iv_shoucang.setVisibility(View.GONE);
			rl_shoucang.setClickable(false);
			rl_shoucang.setBackgroundResource(R.drawable.a_all_round_normal);
		} else {
			rl_shoucang.setBackgroundResource(R.drawable.a_all_round);
			iv_shoucang.setVisibility(View.VISIBLE);
			rl_shoucang.setClickable(true);
		}
		tv_shoucang.setText("我收藏的小区（" + userInfo.shoucangcount + "）");
		try {
			// Removes the thumbnails from the previous load so a refresh does not add a second
			// set.
			ll_pic_list.removeAllViews();
		} catch (Exception e) {

		}

		// Photos arrive as a comma-separated list, and only the first four get 128×128 thumbnails:
		// six photos show four. Entries whose image path is empty are skipped.
		if (!Common.isNullOrEmpty(userInfo.photos)
						&& userInfo.photos.split(",").length > 0) {
			String[] pics = userInfo.photos.split(",");
			int size = pics.length > 4 ? 4 : pics.length;
			for (int i = 0; i < size; i++) {
				String path = Common.getImgPath(pics[i], 128, 128).trim();
				if (!Common.isNullOrEmpty(path)) {
					LinearLayout layout = (LinearLayout) layoutInflater
									.inflate(R.layout.user_info_item, null);
					ImageView iv_pic = (ImageView) layout
									.findViewById(R.id.iv_pic);
					// cur is the index in the full photos list, not among the thumbnails shown, so
					// the viewer opens at the tapped photo even when an earlier entry was skipped.
					final int cur = i;
					mApp.getPictrueManager().download(path, iv_pic,
									R.drawable.a_image_loding);
					iv_pic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,
											UserInfoPicActivity.class);
							intent.putExtra("photos", userInfo.photos);
							intent.putExtra("ismyinfo", true);
							intent.putExtra("picid", userInfo.photoids);
							intent.putExtra("typeId", cur);
							intent.putExtra("userid", userInfo.L_userID);
							intent.putExtra("pic", userInfo.L_photo);
							// The viewer returns CODE_SET_PHOTO with RESULT_OK, which makes
							// onActivityResult reload the whole profile.
							startActivityForResult(intent, NeighborConstants.CODE_SET_PHOTO);
						}
					});
					ll_pic_list.addView(layout);
				}
			}
		}
		// Runs last because it copies the values normalized above into the app's current user and
		// saves them.
		setMyInfo();
	}

	private void setMyXiaoqu() {
		// With no community ID, a placeholder is shown and both community rows are disabled.
		// setMyInfo, which runs next, makes rl_xiaoqu clickable again with the edit icon.
		if (Common.isNullOrEmpty(userInfo.xiaoquL_ID)) {
			rl_xiaoqu.setClickable(false);
			rl_xiaoqu.setBackgroundResource(R.drawable.a_menu_item_top_normal);
			iv_xiaoqu_have.setVisibility(View.GONE);
			tv_xiaoqu_no.setVisibility(View.VISIBLE);
			ll_xiaoqu_have.setVisibility(View.GONE);
			rl_xiaoqu_text
							.setBackgroundResource(R.drawable.a_menu_bottom_text_normal);
			rl_xiaoqu_text.setClickable(false);
		} else {
			iv_xiaoqu_have.setVisibility(View.VISIBLE);
			tv_xiaoqu_no.setVisibility(View.GONE);
			ll_xiaoqu_have.setVisibility(View.VISIBLE);
			rl_xiaoqu_text.setClickable(true);
			rl_xiaoqu.setClickable(true);

			rl_xiaoqu.setBackgroundResource(R.drawable.a_menu_item_top);
			rl_xiaoqu_text
							.setBackgroundResource(R.drawable.a_menu_bottom_text);
			tv_xiaoqu_name.setText(userInfo.L_xiaoqu);
			// Empty resident and collector counts are set to "0" so the summary line never shows
			// null.
			if (Common.isNullOrEmpty(userInfo.xiaoquL_juzhu_count)) {
				userInfo.xiaoquL_juzhu_count = "0";
			}
			if (Common.isNullOrEmpty(userInfo.xiaoquL_shoucang_count)) {
				userInfo.xiaoquL_shoucang_count = "0";
			}
			tv_xiaoqu_content
							.setText(userInfo.xiaoquL_juzhu_count
											+ "人居住  | "
											+ userInfo.xiaoquL_shoucang_count
											+ "人收藏");
			tv_xiaoqu_city.setText(userInfo.xiaoquL_city);
			mApp.getPictrueManager().download(
							Common.getImgPath(userInfo.xiaoquL_xiaoqu_photo,
											128, 128), iv_xiaoqu_img,
							R.drawable.a_image_loding);
		}

		tv_xiaoqu_title.setText("我居住的小区");

	}

	/**
	 * Called after each load and after a profile edit returns. It redraws the info block and
	 * title, works out the age, merges the profile into the app user and saves it under the
	 * "user_info" key that loginOut clears.
	 */
	private void setMyInfo() {
		tv_info_title.setText("我的资料");
		tv_name.setText(userInfo.L_nickname);

		// 0男、1女、其他保密
		iv_sex.setVisibility(View.VISIBLE);
		tv_sex.setVisibility(View.GONE);
		if ("0".equals(userInfo.L_sex)) {
			iv_sex.setBackgroundResource(R.drawable.male);
		} else if ("1".equals(userInfo.L_sex)) {
			iv_sex.setBackgroundResource(R.drawable.female);
		} else {
			iv_sex.setVisibility(View.GONE);
			tv_sex.setVisibility(View.VISIBLE);
			tv_sex.setText("保密");
		}

		setTitleBar(
						Common.isNullOrEmpty(userInfo.L_nickname) ? userInfo.L_name
										: userInfo.L_nickname,
						R.drawable.a_refresh, R.drawable.user_set);

		try {
			// The age is the current year minus the birth year; Date.getYear counts from 1900,
			// hence the +1900. Month and day are ignored. If parsing fails, the previous age text
			// stays on screen.
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = sdf.parse(userInfo.L_birthday);
			int age = calendar.get(Calendar.YEAR) - (date.getYear() + 1900);
			tv_age.setText(age + "");
		} catch (Exception e) {

		}

		user = mApp.getCurrentUser();
		user.L_birthday = userInfo.L_birthday;
		user.L_sex = userInfo.L_sex;
		user.L_nickname = userInfo.L_nickname;
		user.L_photo = userInfo.L_photo;

		user.L_last_location1 = userInfo.L_last_location1;
		user.L_last_location2 = userInfo.L_last_location2;

		// Community fields come from the xiaoquL_ values. onResume checks the L_xiaoqu_ID written
		// here to decide whether to ask for a community.
		user.L_xiaoqu = userInfo.xiaoquL_xiaoqu;
		user.L_xiaoqu_location1 = userInfo.xiaoquL_xiaoqu_location1;
		user.L_xiaoqu_location2 = userInfo.xiaoquL_xiaoqu_location2;
		user.L_xiaoqu_ID = userInfo.xiaoquL_ID;
		user.L_xiaoqu_photo = userInfo.xiaoquL_xiaoqu_photo;
		user.L_newcode = userInfo.xiaoquL_newcode;
		user.L_xiaoqu_city = userInfo.xiaoquL_city;
		mApp.setUser(user);
		new ShareUtils(mContext).setShareForEntry("user_info", user);
		// Owner-only controls (avatar upload, info edit, blacklist, logout) are shown only once a
		// profile has loaded.
		rl_xiaoqu.setClickable(true);
		rl_xiaoqu.setBackgroundResource(R.drawable.a_menu_item_top);
		iv_xiaoqu_have.setVisibility(View.VISIBLE);
		iv_xiaoqu_have.setBackgroundResource(R.drawable.user_edit);
		iv_upload_img.setVisibility(View.VISIBLE);
		iv_info_edit.setVisibility(View.VISIBLE);
		rl_blacklist.setVisibility(View.VISIBLE);
		btn_login_out.setVisibility(View.VISIBLE);

		rl_info.setBackgroundResource(R.drawable.a_menu_item_top);
		rl_info.setClickable(true);
		iv_info_edit.setVisibility(View.VISIBLE);
		rg_bottom.setVisibility(View.GONE);

	}

	// 显示拍照or系统相册
	private void showItem() {
		// The item order matters: index 0 opens the camera, 1 opens the album, and 2 ("取消") falls
		// through to default and does nothing.
		final String[] items = new String[] { "拍照上传", "手机相册", "取消" };
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
											int which) {
								switch (which) {
								case 0:
									// 设置图片名称
									tempFile = AlbumAndComera.getTempPath();
									// Without a temp file the camera is not started and only a
									// toast appears.
									if (tempFile == null) {
										toast("sd卡不可用");
										return;
									}
									startActivityForResult(
													IntentUtil
																	.createShotIntent(tempFile),
													NeighborConstants.CHOOSE_COMERA);
									break;
								case 1:
									startActivityForResult(
													IntentUtil
																	.createAlbumIntent(),
													NeighborConstants.CHOOSE_ALBUM);
									break;
								default:
									break;
								}
							}
						});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is publishing a thought.
		if (requestCode == NeighborConstants.CODE_USER_EDIT && resultCode == RESULT_OK) {
			userInfo.L_birthday = data.getStringExtra("birthday");
			userInfo.L_sex = data.getStringExtra("sex");
			userInfo.L_nickname = data.getStringExtra("nickname");
			setMyInfo();
		} else if (requestCode == NeighborConstants.CODE_FOR_COMMUNITY && resultCode == RESULT_OK) {
			onRefresh();
		} else if (requestCode == NeighborConstants.CODE_SET_PHOTO && resultCode == RESULT_OK) {
			onRefresh();
		} else if (requestCode == 1 && resultCode == 1 && data != null) {
			userInfo.wantL_content = data.getStringExtra("content");
			userInfo.wantL_ID = data.getStringExtra("wantId");
			userInfo.wantL_createtime = "刚刚";
			userInfo.wantL_type = data.getStringExtra("typeId");
			rl_want.setBackgroundResource(R.drawable.a_menu_item_top);
			iv_want.setVisibility(View.VISIBLE);
			rl_want_have.setVisibility(View.VISIBLE);
			rl_want_no.setVisibility(View.GONE);
			rl_want.setClickable(true);
			rl_want_no.setClickable(false);
			tv_want.setText(userInfo.wantL_content);
			tv_want_time.setText(userInfo.wantL_createtime);
			tv_want_title.setText("我想过（1）");
		} else if (requestCode == NeighborConstants.CHOOSE_COMERA) { // 拍照
			imagePath = "";
			imagePath = AlbumAndComera.getComeraPath(mContext, tempFile);
			if (AlbumAndComera.isImage(imagePath)) {
				new UserProcessTask().execute();
			} else {
				Common.toast(mContext, imagePath);

			}
		} else if (requestCode == NeighborConstants.CHOOSE_ALBUM) {
			imagePath = "";
			imagePath = AlbumAndComera.getAlbumPath(mContext, data);
			UtilLog.e("url", "imagePath=" + imagePath);
			if (AlbumAndComera.isImage(imagePath)) {
				new UserProcessTask().execute();
			} else {
				Common.toast(mContext, imagePath);
			}
		}
	}

	/**
	 * Loads the profile for userid as XML. Any exception is printed and gives a null result.
	 */
	private final class UserInfoTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			UserInfo userInfo = null;
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				map.put("method", "detail");
				map.put("userid", userid);

				userInfo = NetUtils.getBeanByPullXml("user.do", map,
								UserInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return userInfo;
		}

		@Override
		protected void onPreExecute() {
			onPreExecuteProgress();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			// A finishing activity ignores the response so no view or app state changes.
			if (isFinishing())
				return;
			if (result != null) {
				// "1" means success. Any other result code shows the server message and signs out.
				// A null result, from a network failure, is passed to onPostExecuteProgress.
				if ("1".equals(result.result)) {
					progressbg.setVisibility(View.GONE);
					userInfo = null;
					userInfo = result;
					fillResult();
				} else {
					toast(result.message);
					loginOut();
				}
			} else {
				onPostExecuteProgress();
			}

		}
	}

	/**
	 * Uploads imagePath and then registers the returned URL for the user. If the upload does not
	 * return a URL starting with "http", no registration is sent and the null result ends in the
	 * net_error toast.
	 */
	private final class UserProcessTask extends
					AsyncTask<Void, Void, Result> {
		/**
		 * Set when the loading dialog is cancelled, so a result that arrives later is dropped.
		 */
		private boolean isCancel;

		@Override
		protected Result doInBackground(Void... params) {
			Result result = null;
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				String path = NetUtils.uploadFile(imagePath);
				UtilLog.e("url", "path=" + path);
				if (!Common.isNullOrEmpty(path) && path.startsWith("http")) {
					map.put("username", userInfo.L_name);
					map.put("method", "uploadpic");
					map.put("pic", path);
					result = NetUtils.getBeanByPullXml("user.do", map,
									Result.class);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Cancelling the loading dialog dismisses it and marks this task cancelled through
			// onCancelled.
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
		protected void onPostExecute(Result result) {
			if (isCancel || isFinishing())
				return;

			Common.cancelLoading();
			if (result != null) {
				// "100" means uploaded, and the profile is reloaded to show the new photo. "2"
				// opens the login dialog, and any other code shows the server message.
				if ("100".equals(result.Result)) {
					toast("图片已上传到相册 ");
					onRefresh();
				} else if ("2".equals(result.result)) {
					DialogView.login(mContext);
				} else {
					toast(result.message);
				}
			} else {
				toast(getResources().getString(R.string.net_error));
			}
		}
	}

	/**
	 * Cleared while a click is handled and set again at the end. The early return for missing
	 * photos resets it itself because it skips that final line.
	 */
	private boolean isClickable = true;
	View.OnClickListener onClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isClickable) {
				isClickable = false;
				switch (v.getId()) {
				case R.id.iv_user_img:
					// With no photos, a toast hint appears instead of the viewer.
					if (Common.isNullOrEmpty(userInfo.photos)) {
						isClickable = true;
						toast("有头像会更受欢迎！");
						return;
					}
					startActivityForResult(new Intent(mContext,
									UserInfoPicActivity.class).putExtra(
									"photos", userInfo.photos).putExtra(
									"ismyinfo", true).putExtra("typeId", 0)
									.putExtra("userid", userInfo.L_userID)
									.putExtra("picid", userInfo.photoids)
									.putExtra("pic", userInfo.L_photo), NeighborConstants.CODE_SET_PHOTO);
					break;
				case R.id.iv_upload_img:
					showItem();
					break;
				case R.id.ll_friend:
					// Both counters open TheyStorePersonActivity: typeId "3" for friends, and "2"
					// plus the community coordinates as x and y for neighbors.
					startActivity(new Intent(mContext,
									TheyStorePersonActivity.class).putExtra(
									"userid", userid).putExtra("typeId", "3")
									.putExtra("cityname",
													userInfo.L_city).putExtra(
													"nickname", "我"));
					break;
				case R.id.ll_neighbor:
					startActivity(new Intent(mContext,
									TheyStorePersonActivity.class)
									.putExtra("userid", userid)
									.putExtra("typeId", "2")
									.putExtra("cityname",
													userInfo.L_city)
									.putExtra("nickname", "我")
									.putExtra("x",
													userInfo.L_xiaoqu_location1)
									.putExtra("y",
													userInfo.L_xiaoqu_location2));
					break;
				case R.id.rl_want:
				case R.id.rl_want_have:
					startActivity(new Intent(mContext, IWantedListActivity.class)
									.putExtra("userid", userid));
					break;
				case R.id.rl_want_no:
					// Request code 1 links this screen to the thought branch in onActivityResult.
					startActivityForResult(new Intent(mContext,
									IWantInputActivity.class).putExtra(
									"typeId", "forResult"), 1);
					break;
				case R.id.rl_xiaoqu:
					// Sends the current community name and city. A RESULT_OK return reloads the
					// profile.
					startActivityForResult(
									new Intent(mContext,
													EditCommunityActivity.class).putExtra(
													"communityname",
													userInfo.L_xiaoqu).putExtra(
													"cityname",
													userInfo.xiaoquL_city),
									NeighborConstants.CODE_FOR_COMMUNITY);

					break;
				case R.id.rl_xiaoqu_text:
					startActivity(new Intent(mContext, CommunityOfTAActivity.class).putExtra(
									"xiaoquId", userInfo.L_xiaoqu_ID));
					break;
				case R.id.rl_info:
					// Sends the current nickname, sex and trimmed birthday. The edited values come
					// back under the same keys.
					startActivityForResult(
									new Intent(mContext, UserEditActivity.class)
													.putExtra("nickname",
																	userInfo.L_nickname)
													.putExtra("sex",
																	userInfo.L_sex)
													.putExtra(
																	"birthday",
																	userInfo.L_birthday),
									NeighborConstants.CODE_USER_EDIT);
					break;
				case R.id.rl_shoucang:
					startActivity(new Intent(mContext, MyStoreActivity.class)
									.putExtra("nickname", "我")
									.putExtra("userid", userid));
					break;
				case R.id.rl_blacklist:
					startActivity(new Intent(mContext, BlackListActivity.class));
					break;
				case R.id.btn_login_out:
					loginOut();
					break;
				default:
					break;
				}
				isClickable = true;
			}
		}
	};

}
