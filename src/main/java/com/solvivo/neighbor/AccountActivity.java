/*
 * Builds the "我" screen, whose three rows (login, feedback, about) each open their own activity.
 * onCreate inflates the layout, looks up the rows in ensureUI and then attaches one shared
 * listener in registerListener, so that order must be kept. The listener picks the target class
 * from the clicked view's id and starts it.
 */
package com.solvivo.neighbor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;

/**
 *  “我” 界面
 */
public class AccountActivity extends BaseActivity {
	LinearLayout ll_login;
	LinearLayout ll_feedback;
	LinearLayout ll_about;
	/**
	 * Guards the shared listener against re-entry. It is cleared on entry and restored once
	 * startActivity returns.
	 */
	private boolean isClickable = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.account);
		setActivityType(NeighborConstants.NAVIGATION_TYPE_MAIN);
		setTitleBar(null, "我",null);
		ensureUI();
		registerListener();
	}

	
	private void ensureUI() {

		ll_login = (LinearLayout) findViewById(R.id.ll_login);
		ll_feedback = (LinearLayout) findViewById(R.id.ll_feedback);
		ll_about = (LinearLayout) findViewById(R.id.ll_about);
	}
	
	// 事件注册
	private void registerListener() {
		ll_login.setOnClickListener(onClicker);
		ll_feedback.setOnClickListener(onClicker);
		ll_about.setOnClickListener(onClicker);
	}

	View.OnClickListener onClicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isClickable) {
				isClickable = false;
				Intent intent = new Intent();

				// The id decides which activity the same Intent targets, because all three rows
				// share this listener.
				switch (v.getId()) {
				case R.id.ll_login:
					intent.setClass(mContext, LoginActivity.class);
					break;
				case R.id.ll_feedback:
					intent.setClass(mContext, FeedBackActivity.class);
					break;
				case R.id.ll_about:
					intent.setClass(mContext, AboutActivity.class);
					break;
				}
				startActivity(intent);
				// startActivity returns without waiting for the new screen, so the guard only
				// blocks nested clicks during this call.
				isClickable = true;
			}
		}
	};
}
