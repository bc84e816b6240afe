/*
 * Lets the user edit their nickname, sex and birthday, which arrive as intent extras and are shown
 * in three text views. Tapping a row opens a DialogView editor bound to that row's text view. On
 * the title bar's right button the views are read back, the sex label is mapped to a code, and the
 * values are compared with the originals. Only if something changed does UserSaveTask send them to
 * user.do. A result of "1" returns the new values to the caller through setResult; "2" opens the
 * login dialog.
 */
package com.solvivo.neighbor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.Result;
import com.solvivo.util.view.DialogView;

import java.util.HashMap;

/**
 * 编辑个人资料
 * 
 */
public class UserEditActivity  extends BaseActivity {
	/**
	 * Filled from the views when saving, then read by UserSaveTask on its background thread.
	 */
	String newNickname,newSex,newBirthday;
	/**
	 * sex_text holds the label of the original sex code, set by getSex and used in the
	 * unchanged-data check.
	 */
	String nickname,sex,birthday,sex_text,newSexText;
	String userid;
	/**
	 * These labels must match those in getSex and in the reverse mapping on save: 男 is "0", 女 is
	 * "1", 保密 is "2".
	 */
	String[] sexItems = new String[] { "男", "女","保密"};// 定义一个数组
	RelativeLayout rl_name,rl_sex,rl_birthday;
	TextView tv_name,tv_sex,tv_birthday;
	DialogView dialogView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.user_edit);
		setTitleBar("返回","编辑我的资料","保存");
		userid = mApp.getUID();
		Intent intent = getIntent();
		nickname=intent.getStringExtra("nickname");
		sex=intent.getStringExtra("sex");
		birthday=intent.getStringExtra("birthday");
		ensureUI();
		registerListener();
	}

	private void ensureUI() {
		tv_name=(TextView)findViewById(R.id.tv_name);
		tv_sex=(TextView)findViewById(R.id.tv_sex);
		tv_birthday=(TextView)findViewById(R.id.tv_birthday);
		rl_name=(RelativeLayout)findViewById(R.id.rl_name);
		rl_sex=(RelativeLayout)findViewById(R.id.rl_sex);
		rl_birthday=(RelativeLayout)findViewById(R.id.rl_birthday);
		dialogView=new DialogView(mContext);

	}

	private void registerListener() {
		tv_name.setText(nickname);
		// An empty birthday extra is shown as "1901-01-01"; that text never equals birthday, so
		// saving then counts as a change.
		tv_birthday.setText(Common.isNullOrEmpty(birthday)?"1901-01-01":birthday);
		tv_sex.setText(getSex(sex));
		rl_name.setOnClickListener(onClicker);
		rl_sex.setOnClickListener(onClicker);
		rl_birthday.setOnClickListener(onClicker);
	}
	
	/**
	 * Any code other than "0" or "1", including null, maps to 保密; the method also stores the label
	 * in sex_text.
	 */
	private String getSex(String sex){
		if ("0".equals(sex)) {
			sex_text="男";
		} else if("1".equals(sex)){
			sex_text="女";
		}else {
			sex_text="保密";
		}
		return sex_text;
	}
	
	@Override
	protected void handleTitleEvent(int mode) {
		super.handleTitleEvent(mode);
		switch (mode) {
		case TITLE_RIGHT:
			newNickname = tv_name.getText().toString().trim();
			if (Common.isNullOrEmpty(newNickname)) {
				toast("昵称不能为空！");
			}else{
				newSexText = tv_sex.getText().toString().trim();
				// Example: the label 女 gives the code "1"; any label that is not 男 or 女 gives "2".
				if ("男".equals(newSexText)) {
					newSex="0";
				} else if("女".equals(newSexText)){
					newSex="1";
				}else {
					newSex="2";
				}
				newBirthday = tv_birthday.getText().toString().trim();
				// All three fields must match their original values for the request to be skipped.
				if (newNickname.equals(nickname)&&newBirthday.equals(birthday)&&newSexText.equals(sex_text)) {
					toast("没有修改个人信息！");
				}else{
					new UserSaveTask().execute();
				}
			}
			break;
		}
	}
	private boolean isClickable = true;
	// 选择类型的listener
	View.OnClickListener onClicker = new View.OnClickListener() {
		public void onClick(View v) {
			if (isClickable) {
				isClickable = false;
				switch (v.getId()) {
				case R.id.rl_name:
					// Saving reads tv_name's text, so an edit takes effect only through that view.
					dialogView.dialogEdit(tv_name.getText().toString(), tv_name, "请输入昵称");
					break;
				case R.id.rl_sex:
					dialogView.dialogRadio(sexItems, tv_sex, "性别");
					break;
				case R.id.rl_birthday:
					dialogView.dialogPicker(tv_birthday, "生日");
					break;
				}
				isClickable = true;
			}
		}
	};
	/**
	 * 保存个人资料
	 * 
	 */
	private final class UserSaveTask extends AsyncTask<Void, Void, Result> {
		/**
		 * Set when the loading dialog is cancelled, so that a late result is ignored in
		 * onPostExecute.
		 */
		private boolean isCancel;

		@Override
		protected void onPreExecute() {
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
			this.cancel(true);
			isCancel = true;
		}

		protected Result doInBackground(Void... params) {
			Result mResult = null;
			try {
				// 参数
				HashMap<String, String> params_http = new HashMap<String, String>();
				params_http.put("method", "update");
				params_http.put("userid", userid);
				params_http.put("sex", newSex);
				// Example: "1990-05-17" is sent as birthday_y 1990, birthday_m 05 and birthday_d
				// 17. A date with fewer than three parts throws, is caught, and yields a null
				// result.
				if (!Common.isNullOrEmpty(newBirthday)&& newBirthday.indexOf("-") > -1) {
					params_http.put("birthday_y", newBirthday.split("-")[0]);
					params_http.put("birthday_m", newBirthday.split("-")[1]);
					params_http.put("birthday_d", newBirthday.split("-")[2]);
				}
				params_http.put("nickname", newNickname);
				// 请求接口
				mResult = NetUtils.getBeanByPullXml("user.do", params_http,Result.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mResult;
		}

		// 显示返回信息
		protected void onPostExecute(Result result) {
			// The result is dropped if the user cancelled or the activity is already finishing, so
			// a closing screen is never updated.
			if (!isCancel && !UserEditActivity.this.isFinishing()) {
				Common.cancelLoading();
				if (result != null) {
					// The server's message is shown whatever the result code is.
					toast(result.message);
					if ("1".equals(result.result)) {
						Intent intent = new Intent();
						intent.putExtra("nickname", newNickname);
						intent.putExtra("sex", newSex);
						intent.putExtra("birthday", newBirthday);
						// Sex goes back to the caller as the code ("0", "1" or "2"), not as the
						// label.
						setResult(RESULT_OK, intent);
						UserEditActivity.this.finish();
					} else if ("2".equals(result.result)) {
						DialogView.login(mContext);
					}
				} else {
					// A null result means the request or parsing failed, so a network error is
					// shown and the screen stays open.
					toast(getResources().getString(R.string.net_error));
				}
			}
		}
	}

}
