/*
 * Base for the app's screens: each instance registers for the app-wide exit broadcast when
 * created, and on destroy it unregisters and removes itself from the application's activity list.
 * Subclasses call setView to put their content under a shared title bar. The bar's buttons route
 * through onClick to handleTitleEvent, and the left button and the back key both end in
 * exitActivity. An optional progress overlay is wired by setProgressBg and toggled by
 * onPreExecuteProgress and onPostExecuteProgress. mIsFront, kept by onResume and onPause, goes to
 * every toast call.
 */
package com.solvivo.neighbor.base;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.R;
import com.solvivo.util.common.Common;
import com.solvivo.util.view.DialogView;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
	protected BaseLayout baseLayout;
	protected byte activityType = NeighborConstants.NAVIGATION_TYPE_SUB;
	/**
	 * Starts as this activity; onCreate and onDestroy touch the exit receiver only while it still
	 * equals this, and exitApp and the toasts use it as their context.
	 */
	protected Context mContext = this;
	/**
	 * Read at field initialization, so it depends on NeighborApplication.onCreate having already
	 * stored the static instance; onDestroy checks it for null before calling pull.
	 */
	protected NeighborApplication mApp = NeighborApplication.getSelf();
	/**
	 * Codes that onClick passes to handleTitleEvent for the right and left title buttons.
	 */
	protected static final int TITLE_RIGHT = 0;
	protected static final int TITLE_LEFT =1;

	protected ProgressBar pb_progress;
	protected TextView tv_progress;
	protected View progressbg;

	/**
	 * True only between onResume and onPause; both toast overloads pass it to Common.toast.
	 */
	protected boolean mIsFront = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both super.onCreate and the registration sit inside this test, and onDestroy unregisters
		// under the same test, so register and unregister pair up as long as mContext is not
		// reassigned.
		if (mContext == this) {
			super.onCreate(savedInstanceState);
			registerReceiver(mExitAppReceiver, new IntentFilter(
					NeighborConstants.INTENT_ACTION_EXIT_APP));
		}
	}

	/**
	 * Finishes this activity when NeighborApplication.exit sends the exit action, so one broadcast
	 * closes each open screen that registered it.
	 */
	private BroadcastReceiver mExitAppReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		mIsFront = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsFront = false;
	}

	/**
	 * 控件点击事件必须实现该方法
	 */
	@Override
	public void onClick(View v) {
		// Only the two title buttons and the progress overlay are handled; any other id is ignored
		// here.
		switch (v.getId()) {
		case R.id.btn_left:
			handleTitleEvent(BaseActivity.TITLE_LEFT);
			break;
		case R.id.btn_right:
			handleTitleEvent(BaseActivity.TITLE_RIGHT);
			break;
		case R.id.progress:
			handleOnClickProgress();
			break;
		}
	}

	/**
	 * Call this before setProgressBg or setTitleBar, because setTitleBar does nothing while
	 * baseLayout is null. layoutResId is the content layout placed below the title bar.
	 */
	protected void setView(int layoutResId) {
		baseLayout = new BaseLayout(mContext, layoutResId);
		setContentView(baseLayout);
		baseLayout.btn_left.setOnClickListener(this);
		baseLayout.btn_right.setOnClickListener(this);
		// Keeps the keyboard hidden when the screen opens, and resizes the window instead of
		// panning when the keyboard appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	protected void setProgressBg() {
		// The overlay is looked up by R.id.progress in the content, so the layout given to setView
		// must contain it; otherwise progressbg is null and the next line throws.
		progressbg = findViewById(R.id.progress);
		pb_progress = (ProgressBar) progressbg.findViewById(R.id.pb_progress);
		tv_progress = (TextView) progressbg.findViewById(R.id.tv_progress);
		progressbg.setVisibility(View.GONE);
		progressbg.setOnClickListener(this);
	}

	protected void onPreExecuteProgress() {
		// Shows the overlay with its spinner and disables it, so taps do not reach onClick while
		// work runs; the empty catch absorbs the exception raised when setProgressBg was never
		// called.
		try {
			progressbg.setVisibility(View.VISIBLE);
			progressbg.setEnabled(false);
			if(tv_progress!=null){
				tv_progress.setVisibility(View.GONE);
			}
			if(pb_progress!=null){
				pb_progress.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * AsyncTask中onPostExecute方法的处理，可以根据不同需要在此方法中重载
	 */
	protected void onPostExecuteProgress() {
		// Leaves the overlay visible but enabled, showing the text instead of the spinner, so a
		// tap now reaches handleOnClickProgress; hiding the overlay again is not done here.
		try {
			progressbg.setVisibility(View.VISIBLE);
			progressbg.setEnabled(true);
			if (tv_progress != null) {
				tv_progress.setVisibility(View.VISIBLE);
			}

			if (pb_progress != null) {
				pb_progress.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Empty by default; runs when the enabled progress overlay is tapped.
	 */
	protected void handleOnClickProgress() {

	}

	protected void setTitleBar(String titleInfo) {
		// -1000 for both background ids selects TYPE_NOTHING in the five-argument overload, which
		// hides both buttons.
		setTitleBar(null, titleInfo, null, -1000, -1000);
	}

	/**
	 * Button visibility here comes from the texts rather than from background ids; see
	 * BaseLayout.setButtonTypeAndInfo.
	 */
	protected void setTitleBar(String leftInfo, String title, String rightInfo) {
		if (baseLayout != null) {
			baseLayout.setButtonTypeAndInfo(leftInfo, title, rightInfo);
		}
	}

	protected void setTitleBar(String titleInfo, int leftBgId, int rightBgId) {
		setTitleBar(null, titleInfo, null, leftBgId, rightBgId);
	}

	protected void setTitleBar(String leftInfo, String title, String rightInfo,
			int leftBgId, int rightBgId) {
		if (baseLayout != null) {
			// -1000 marks an unset background id, and any other value, 0 included, counts as set.
			// Example: leftBgId = some drawable with rightBgId = -1000 gives TYPE_LEFT, which
			// shows only the left button; two set ids give TYPE_ALL.
			if (rightBgId == -1000 && leftBgId != -1000) {
				baseLayout.setTitleAndButton(BaseLayout.TYPE_LEFT, leftInfo,
						title, rightInfo, leftBgId, rightBgId);
			} else if (leftBgId == -1000 && rightBgId != -1000) {
				baseLayout.setTitleAndButton(BaseLayout.TYPE_RIGHT, leftInfo,
						title, rightInfo, leftBgId, rightBgId);
			} else if (rightBgId == -1000 && leftBgId == -1000) {
				baseLayout.setTitleAndButton(BaseLayout.TYPE_NOTHING, leftInfo,
						title, rightInfo, leftBgId, rightBgId);
			} else {
				baseLayout.setTitleAndButton(BaseLayout.TYPE_ALL, leftInfo,
						title, rightInfo, leftBgId, rightBgId);
			}

		}
	}

	protected void handleTitleEvent(int position) {
		switch (position) {
		case TITLE_LEFT:
			// Failures while hiding the keyboard are ignored, so exitActivity still runs.
			try {
				Common.hideSoftKeyBoard(BaseActivity.this);
			} catch (Exception e) {

			}
			exitActivity();
			break;
		case TITLE_RIGHT:

			break;

		default:
			break;
		}
	}

	protected void exitActivity() {
		// activityType defaults to NAVIGATION_TYPE_SUB. Only screens set to
		// NAVIGATION_TYPE_MAIN show the exit dialog instead of finishing.
		if (activityType == NeighborConstants.NAVIGATION_TYPE_MAIN) {
			exitApp();
		} else {
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			finish();
		}
	}

	protected void setActivityType(byte _type) {
		activityType = _type;
	}

	/**
	 * onKeyDown consults this for the search key, but both outcomes leave result true, so the
	 * search key is consumed either way.
	 */
	protected boolean isCanSearch() {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back with repeat count 0 calls exitActivity once per press and ignores auto-repeat while
		// the key is held; back and search both return true, so the framework's own handling does
		// not run for them.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (isCanSearch()) {
				result = true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				exitActivity();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;

	}

	@Override
	public void onDestroy() {
		if (mContext == this) {
			unregisterReceiver(mExitAppReceiver);
		}
		if (mApp != null) {
			// Removes this activity from the application's list; pull ignores activities that are
			// not in it.
			mApp.pull((Activity) mContext);
		}
		super.onDestroy();
	}

	protected void toast(String str) {
		// Null or empty strings are dropped before Common.toast; the resource overload passes ids
		// through unchecked.
		if (!Common.isNullOrEmpty(str)) {
			Common.toast(mContext, str, mIsFront);
		}
	}

	protected void toast(int resid) {
		Common.toast(mContext, resid, mIsFront);
	}

	protected void exitApp() {
		// Inside a TabActivity the dialog uses the parent as context; mContext stays this activity.
		Context context = mContext;
		if (getParent() instanceof TabActivity) {
			// 如果是Tab，那么用Tab的Context
			context = getParent();
		}
		DialogView.exit(context);
	}

	protected void checkForUpDate() {
		// Delegates to the application's UpdateManager, which was built with NeighborApplication's
		// mFilterHandler.
		mApp.getUpdateManager().checkForUpDate();
	}

	// 带有动画效果的startActivityForResult
	protected void startActivityForResultAndAnimal(Intent intent,
			int requestCode) {
		startActivityForResultAndAnimal(intent, requestCode, null);
	}

	// 带有动画效果的startActivity
	protected void startActivityForAnimal(Intent intent) {
		startActivityForAnimal(intent, null);
	}

	// 带有动画效果的startActivityForResult
	protected void startActivityForResultAndAnimal(Intent intent,
			int requestCode, Activity mParentActivity) {
		// A null intent is ignored. When mParentActivity is given, both the launch and the
		// transition go through it, so the result is delivered to that parent's onActivityResult
		// rather than to this activity.
		if (intent == null) {
			return;
		}
		if (mParentActivity != null) {
			mParentActivity.startActivityForResult(intent, requestCode);
			mParentActivity.overridePendingTransition(R.anim.recommend_tab_in,
					R.anim.recommend_tab_out);
		} else {
			startActivityForResult(intent, requestCode);
			overridePendingTransition(R.anim.recommend_tab_in,
					R.anim.recommend_tab_out);
		}
	}

	// 带有动画效果的startActivity
	protected void startActivityForAnimal(Intent intent, Activity mParentActivity) {
		if (intent == null) {
			return;
		}
		if (mParentActivity != null) {
			mParentActivity.startActivity(intent);
			mParentActivity.overridePendingTransition(R.anim.recommend_tab_in,
					R.anim.recommend_tab_out);
		} else {
			startActivity(intent);
			overridePendingTransition(R.anim.recommend_tab_in,
					R.anim.recommend_tab_out);
		}
	}
}
