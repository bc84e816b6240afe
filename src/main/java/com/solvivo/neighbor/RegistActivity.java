/*
 * Registers a new account. The click listener checks that the user name, nickname and password are
 * filled in and that the password is long enough, then RegistTask posts them with method
 * "register" to "user.do". On success, the returned User's IDs, verify code and profile are stored
 * in the app object and in shared preferences, and EditCommunityActivity is opened for a result.
 * Both the back button and the return from that screen start NeighborTabActivity with "isLogin"
 * set to true.
 */
package com.solvivo.neighbor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.entity.User;

import java.util.HashMap;

/**
 * 注册界面
 */
public class RegistActivity extends BaseActivity {
	EditText nameText, confirmPwd, nickeyNameText, passwordText;
	Button registButton;
	String nickeyName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.regist);
		setTitleBar("返回", "注册", null);
		nameText = (EditText) findViewById(R.id.ed_firstName);
		nickeyNameText = (EditText) findViewById(R.id.ed_email);
		passwordText = (EditText) findViewById(R.id.ed_passWord);
		registButton = (Button) findViewById(R.id.btn_regist);
		registButton.setOnClickListener(new RegistClickListener());
	}

	@Override
	public void onBackPressed() {
		// CLEAR_TOP clears the activities above any NeighborTabActivity already in the stack, and
		// super.onBackPressed then finishes this screen.
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(mContext, NeighborTabActivity.class);
		intent.putExtra("isLogin", true);
		startActivity(intent);

		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CODE_FOR_COMMUNITY is the request code used when registration succeeds and
		// EditCommunityActivity is opened, so any result from that screen closes registration and
		// goes to the tab screen.
		if(requestCode == NeighborConstants.CODE_FOR_COMMUNITY){
			finish();
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(mContext, NeighborTabActivity.class);
			intent.putExtra("isLogin", true);
			startActivity(intent);
		}
		
	}

	/**
	 * 页面注册请求类
	 */
	private class RegistTask extends AsyncTask<HashMap<String, String>, Void, User> {
		/**
		 * Set only by onCancelled. Once it is true, doInBackground skips the request and
		 * onPostExecute ignores the result.
		 */
		private boolean isCancel;

		@Override
		protected void onPreExecute() {
			Common.hideSoftKeyBoard(RegistActivity.this);
			// Cancelling the loading dialog hides it and calls onCancelled directly, which both
			// cancels the task and sets isCancel.
			Common.showLoading(mContext, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Common.cancelLoading();
					onCancelled();
				}
			});
		}

		@Override
		protected User doInBackground(HashMap<String, String>... params) {
			if (isCancel)
				return null;
			User result = null;
			try {
				// Any exception is printed and leaves result null, which onPostExecute reports as
				// "网络连接失败".
				result = NetUtils.getBeanByPullXml("user.do", params[0], User.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			// If the user cancelled or the activity is finishing, no toast or next screen is
			// shown.
			if (!isCancel && !isFinishing()) {
				Common.cancelLoading();
				if (result != null) {
					// "1" marks success; any other value shows the server's own message.
					if ("1".equals(result.result)) {
						mApp.setUID(result.L_ID);
						mApp.setUSERID(result.L_userID);
						mApp.setVERIFYCODE(result.vcode);
						// A sex that Common.isNullOrEmpty reports as missing is stored as "2"
						// before the user is saved.
						result.L_sex = Common.isNullOrEmpty(result.L_sex) ? "2" : result.L_sex;
						mApp.setUser(result);
						new ShareUtils(mContext).setShareForEntry(
								"user_info", result);
						HashMap<String, String> userNameMap = new HashMap<String, String>();
						userNameMap.put("username", result.L_name);
						new ShareUtils(mContext).setShareForMap("username",userNameMap);

						toast("注册成功！");
						// This request code is what lets onActivityResult recognise the return
						// from EditCommunityActivity.
						startActivityForResult(new Intent(RegistActivity.this, EditCommunityActivity.class), NeighborConstants.CODE_FOR_COMMUNITY);
					} else {
						toast(result.message);
					}
				} else {
					toast("网络连接失败");
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
			isCancel = true;
		}

	}

	/**
	 * 注册监听
	 */
	private class RegistClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The && chain checks the fields in order and stops at the first one
			// Common.validateDataIsNull flags, so only one error is shown at a time.
			if (!Common.validateDataIsNull(nameText, "用户名不能为空", nameText.getText().toString(), RegistActivity.this)
					&&
					!Common.validateDataIsNull(nickeyNameText, "昵称不能为空", nickeyNameText.getText().toString(), RegistActivity.this)
					&&
					!Common.validateDataIsNull(passwordText, "密码不能为空", passwordText.getText().toString(), RegistActivity.this)) {
				// For example, "12345" (5 characters) gets a toast, and no request is sent.
				if (passwordText.getText().toString().length() < 6) {
					toast("密码不能少于6位!");

				} else {

					nickeyName = nickeyNameText.getText().toString();
					HashMap<String, String> param = new HashMap<String, String>();

					// The user name and password are trimmed, while the nickname is sent exactly
					// as typed.
					param.put("username", nameText.getText().toString().trim());
					param.put("nickname", nickeyName);
					param.put("password", passwordText.getText().toString().trim());
					param.put("method", "register");
					new RegistTask().execute(param);
				}
			}
		}
	}
}
