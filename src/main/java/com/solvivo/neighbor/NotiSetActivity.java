/*
 * Binds three check boxes to the static NotifiService flags open, voice and vibrate, writing each
 * change straight to the flags. onStop saves all three flags, together with the user ID, to the
 * "notification" preferences. Voice and vibrate can only be edited while notifications are on.
 */
package com.solvivo.neighbor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.service.NotifiService;

/**
 * 推送服务设置 <br />
 * 设置通知 、 语音、 振动
 * 
 */
public class NotiSetActivity extends BaseActivity {

	private CheckBox cb_noti_set1, cb_noti_set2, cb_noti_set3;
	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.noti_set);
		setTitleBar("返回", "提醒设置", null);

		cb_noti_set1 = (CheckBox) findViewById(R.id.cb_noti_set1);
		cb_noti_set2 = (CheckBox) findViewById(R.id.cb_noti_set2);
		cb_noti_set3 = (CheckBox) findViewById(R.id.cb_noti_set3);

		cb_noti_set1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking the master box also unchecks the other two, whose listeners then set
				// voice and vibrate to false. Checking it again only re-enables those boxes and
				// leaves them unchecked.
				if (!isChecked) {
					NotifiService.open = false;
					cb_noti_set2.setChecked(false);
					cb_noti_set3.setChecked(false);
					cb_noti_set2.setEnabled(false);
					cb_noti_set3.setEnabled(false);
				} else {
					NotifiService.open = true;
					cb_noti_set2.setEnabled(true);
					cb_noti_set3.setEnabled(true);
				}
			}
		});

		cb_noti_set2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					NotifiService.voice = false;
				} else {
					NotifiService.voice = true;
				}
			}
		});
		cb_noti_set3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					NotifiService.vibrate = false;
				} else {
					NotifiService.vibrate = true;
				}
			}
		});
		// The listeners are attached before the boxes are set from the flags, so these setChecked
		// calls run them; with open true, the master listener enables boxes 2 and 3. When open is
		// false, the two boxes are disabled without changing voice or vibrate.
		if (NotifiService.open) {
			cb_noti_set1.setChecked(true);
			if (NotifiService.voice) {
				cb_noti_set2.setChecked(true);
			}
			if (NotifiService.vibrate) {
				cb_noti_set3.setChecked(true);
			}
		} else {
			cb_noti_set2.setEnabled(false);
			cb_noti_set3.setEnabled(false);
		}

	}

	/**
	 * 停止时保存设置
	 */
	@Override
	protected void onStop() {
		// Saving here persists the settings whenever the screen stops, rather than on each toggle.
		sharedPreferences = getSharedPreferences("notification",
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("userid", mApp.getUID());
		editor.putBoolean("open", NotifiService.open);
		editor.putBoolean("vibrate", NotifiService.vibrate);
		editor.putBoolean("voice", NotifiService.voice);
		editor.commit();
		super.onStop();
	}

}
