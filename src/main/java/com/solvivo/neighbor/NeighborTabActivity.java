/*
 * Main tab screen that hands six tab intents to the base class and shows only one of the account
 * or self tabs, depending on login state. A double tap on the first tab asks the nearby screen to
 * select its first list item. The current tab index is saved and restored when the screen is
 * recreated, and a "notification" extra opens index 1, the chat list. When the first tab is
 * selected after the logged-in UID changed, the nearby screen is reset to type 1.
 */
package com.solvivo.neighbor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solvivo.neighbor.base.BaseTabActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.Common;

public class NeighborTabActivity extends BaseTabActivity {

	Intent nearbyIntent, wantIntent, accountIntent, selfIntent, chatIntent,
			findIntent;
	Intent[] intents;
	boolean isLogin = false;
	/**
	 * Static so that the static changeTab can reach it; it stays null until onCreate assigns it,
	 * so changeTab must not be called before then.
	 */
	static RadioGroup radioGroup;

	public static Activity toActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initIntents();
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// 双击第一个标签时选中列表第一项
		mTabButtons[0].setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mHandler.removeCallbacks(mRunnable);
					mHandler.postDelayed(mRunnable, 500);
					count++;
					if (count == 1) {
						firstClick = System.currentTimeMillis();
					} else if (count == 2) {
						lastClick = System.currentTimeMillis();
						if (lastClick - firstClick < 400) {
							if (getCurrentActivity() instanceof NearbyTabActivity) {
								((NearbyTabActivity) getCurrentActivity())
										.selectFirstItem();
							}
						}
						mHandler.removeCallbacks(mRunnable);
						clear();
					}
				}
				return false;
			}
		});
		changeTab(isLogin());
		if (savedInstanceState != null) {
			int tab_index = savedInstanceState.getInt("tab_index", -1);
			if (tab_index != -1) {
				setTab(tab_index);
			}
		}
		toActivity = this;
		String notice_chat_list = getIntent().getStringExtra("notification");
		// Checked after the saved index, so a notification overrides the restored tab; index 1 is
		// chatIntent's position in intents.
		if (notice_chat_list != null) {
			setTab(1);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		int tab_index = state.getInt("tab_index", -1);
		if (tab_index != -1) {
			setTab(tab_index);
		}
		super.onRestoreInstanceState(state);
	}

	/**
	 * 保存tab位置
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("tab_index", getTabHost().getCurrentTab());
		super.onSaveInstanceState(outState);
	}

	private int firstId, count = 0;
	private long firstClick, lastClick;
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			clear();
		}
	};
	private Handler mHandler = new Handler();

	private void clear() {
		count = 0;
		firstClick = 0;
		lastClick = 0;
		firstId = 0;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The extra wins when present; otherwise the login state is recomputed. Logged in opens
		// index 5 (self), otherwise index 4 (account).
		isLogin = intent.getBooleanExtra("isLogin", isLogin());
		changeTab(isLogin);
		if (isLogin) {
			setTab(5);
		} else {
			setTab(4);
		}
		String notice_chat_list = intent.getStringExtra("notification");
		if (notice_chat_list != null) {
			setTab(1);
		}
	}

	/**
	 * 是否登陆
	 */
	private boolean isLogin() {
		// An empty UID or "-1" counts as logged out; the result is also cached in the isLogin
		// field.
		if (Common.isNullOrEmpty(NeighborApplication.getSelf().getUID())
				|| "-1".equals(NeighborApplication.getSelf().getUID())) {
			isLogin = false;
		} else {
			isLogin = true;
		}
		return isLogin;
	}

	/**
	 * 初始化各标签页的Intent
	 */
	private void initIntents() {
		nearbyIntent = new Intent(this, NearbyTabActivity.class);
		accountIntent = new Intent(this, AccountActivity.class);
		selfIntent = new Intent(this, MyInfoActivity.class);
		chatIntent = new Intent(this, ChatListActivity.class);
		wantIntent = new Intent(this, IWantMenuActivity.class);
		findIntent = new Intent(this, SearchTabActivity.class);
		intents = new Intent[] { nearbyIntent, chatIntent, wantIntent,
				findIntent, accountIntent, selfIntent };
		setView(R.layout.neightor_tab, intents);
	}

	/**
	 * 根据是否登录，显示帐号或自己的选项标签
	 * 
	 * @param isLogin
	 */
	public static void changeTab(boolean isLogin) {
		RadioButton rb4 = (RadioButton) radioGroup
				.findViewWithTag("radio_button4");
		RadioButton rb5 = (RadioButton) radioGroup
				.findViewWithTag("radio_button5");
		if (isLogin) {
			rb5.setVisibility(View.VISIBLE);
			rb4.setVisibility(View.GONE);
		} else {
			rb5.setVisibility(View.GONE);
			rb4.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		super.onCheckedChanged(buttonView, isChecked);
		try {
			if (isChecked) {

				// 帐号页
				if (buttonView == mTabButtons[4])
				{

					if (isLogin()) {
						changeTab(isLogin);
					}
				} else if (buttonView == mTabButtons[0]) {
					// Resets the nearby screen when the UID differs from the recorded one, or the
					// recorded one is "-1". The new UID is recorded only if the nearby screen is
					// current, so otherwise the check repeats on the next selection. Any exception
					// is caught and ignored.
					if (!mApp.getOLD_UID().equals(mApp.getUID())
							|| mApp.getOLD_UID().equals("-1")) {
						if (getCurrentActivity() instanceof NearbyTabActivity) {
							((NearbyTabActivity) getCurrentActivity())
									.changeData();
							mApp.setOLD_UID(mApp.getUID());
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}
}
