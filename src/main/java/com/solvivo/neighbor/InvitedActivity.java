/*
 * Offers three invite actions on one screen. Two of them build an SMS and an email from string
 * resources using the current user's name and the download link; the third opens a view intent on
 * the app's store page, found by package name. onCreate reads the name, finds the three rows and
 * gives all of them one shared click listener.
 */
package com.solvivo.neighbor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.util.common.IntentUtil;

public class InvitedActivity extends BaseActivity {
	RelativeLayout rl_phone, rl_mail, rl_scoring;
	String name;
	/**
	 * Set to false while onClick runs and back to true at its end.
	 */
	private boolean isClickable = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.invited_home);
		setTitleBar("返回", "邀请", null);
		// The name is read once here; the message texts use it when a row is tapped.
		name = mApp.getCurrentUser().L_name;
		ensureUI();
		registerListener();
	}

	private void ensureUI() {
		rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
		rl_mail = (RelativeLayout) findViewById(R.id.rl_mail);
		rl_scoring = (RelativeLayout) findViewById(R.id.rl_scoring);
	}

	private void registerListener() {
		rl_phone.setOnClickListener(onClicker);
		rl_mail.setOnClickListener(onClicker);
		rl_scoring.setOnClickListener(onClicker);
	}

	View.OnClickListener onClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isClickable){
			isClickable = false;
				switch (v.getId()) {
				case R.id.rl_phone:
					// The SMS template takes the download link first and the name second; the
					// email template takes them in the reverse order.
					String smsBody = String.format(mContext.getResources().getString(R.string.invited_phone),
							getResources().getString(R.string.download_url), name);
					IntentUtil.sendSMS(mContext, "", smsBody);
					break;
				case R.id.rl_mail:
					String emailBody = String.format(mContext.getResources().getString(R.string.invited_email), name,
							getResources().getString(R.string.download_url));
					IntentUtil.sendEmail(mContext, "", emailBody, getResources().getString(R.string.invited_subject));
					break;
				case R.id.rl_scoring:
					// Builds the store page address from this app's package name.
					Uri uri = Uri.parse("http://market.android.com/details?id=" + getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;
	
				default:
					break;
				}
			isClickable = true;
		}
		}
	};
}
