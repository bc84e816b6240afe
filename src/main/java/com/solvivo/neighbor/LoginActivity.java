/*
 * Signs a user in from the account and password fields, then sends the result to other screens. A
 * button click runs dealLogin, which checks the input, picks the server base URL from an optional
 * account prefix, and passes a parameter map to LoginTask. LoginTask shows a cancellable loading
 * dialog and fetches a User from "user.do". On success it stores the ids, verify code and user in
 * mApp and shared preferences, starts NotifiService, and leaves for the tab screen. onPause and
 * onResume keep the typed account name across interruptions.
 */
package com.solvivo.neighbor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.service.NotifiService;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetConstants;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.entity.User;

import java.util.HashMap;

public class LoginActivity extends BaseActivity {
	private EditText emailText;// 账户
	private EditText passwordText;// 密码
	private View passwordPair;// 密码
	Button login_button;// 登录按钮

	String email;
	String passWord;
	/**
	 * Set in onPause whenever the account field is non-empty. onResume prefers it over the saved
	 * name, so text typed before the screen was left is shown again on return.
	 */
	private String temporaryUserName = null;// 最近用户
	/**
	 * Read from the "type" extra. The default 0 makes a successful login open NeighborTabActivity
	 * as a new task; any other value only calls NeighborTabActivity.changeTab(true).
	 */
	byte type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setView(R.layout.login);
		setTitleBar("返回", "登录", "注册");
		emailText = (EditText) findViewById(R.id.EditName);
		passwordText = (EditText) findViewById(R.id.EditPassword);
		login_button = (Button) findViewById(R.id.ButtonLogin);
		passwordPair = findViewById(R.id.PasswordPair);

		login_button.setOnClickListener(new ButtonListener());

		type = getIntent().getByteExtra("type", (byte) 0);
	}

	private void dealLogin() {
		email = emailText.getText().toString();
		passWord = passwordText.getText().toString();
		if (Common.isNullOrEmpty(email)) {
			toast("账户不能为空！");
		} else if (Common.isNullOrEmpty(passWord)) {
			toast("密码不能为空！");
		} else {
			// 账户前缀用于切换测试/预发布服务器
			if (email.startsWith("#$test")) {
				email = email.replace("#$test", "").trim();
				NetConstants.URL_HEAD = "http://test.client.example/";
			} else if (email.startsWith("#$beta")) {
				email = email.replace("#$beta", "").trim();
				NetConstants.URL_HEAD = "http://beta.client.example/";
			} else {
				NetConstants.URL_HEAD = "http://client.example/";
			}

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("username", email);
			map.put("password", passWord);
			map.put("method", "login");
			// X and Y are the longitude and latitude that MainSwitchCityActivity stores after a
			// location fix.
			map.put("location1", mApp.getX());
			map.put("location2", mApp.getY());
			new LoginTask().execute(map);
		}

	}

	@Override
	protected void handleTitleEvent(int id) {
		super.handleTitleEvent(id);
		switch (id) {
		case TITLE_RIGHT:
			Intent intent = new Intent(mContext, RegistActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			SharedPreferences sp = mContext.getSharedPreferences("username", Context.MODE_PRIVATE);
			if (temporaryUserName != null) {
				emailText.setText(temporaryUserName);
			} else {
				// "-1" marks that no name was ever saved; a saved name fills the account field and
				// moves focus to the password.
				String s = sp.getString("username", "-1");
				if (!s.equals("-1")) {
					emailText.setText(s);
					passwordText.requestFocus();
				}
			}
		} catch (Exception e) {
		}
	}

	// 点击事件监听
	public class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ButtonLogin:
				dealLogin();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!Common.isNullOrEmpty(emailText.getText().toString())) {
			temporaryUserName = emailText.getText().toString();
		}
	}

	/**
	 * 登录
	 * 
	 */
	private class LoginTask extends AsyncTask<HashMap<String, String>, Void, User> {
		/**
		 * Set once the loading dialog is cancelled; it makes the background step and onPostExecute
		 * drop their work.
		 */
		private boolean isCancel;

		@Override
		protected void onPreExecute() {
			Common.hideSoftKeyBoard(LoginActivity.this);
			// Backing out of the loading dialog hides it and marks the task cancelled through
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
		protected User doInBackground(HashMap<String, String>... params) {
			User user = null;
			// Checked only before the request starts, so a request already under way still
			// finishes, and its result is then ignored by onPostExecute.
			if (isCancel) {
				return null;
			}
			try {
				user = NetUtils.getBeanByPullXml("user.do", params[0], User.class);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return user;
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			if (isCancel)
				return;
			if (isFinishing())
				return;
			Common.cancelLoading();
			if (result != null) {
				// "0" and any code other than "1" only show the server message; a null result
				// means the request threw or returned nothing.
				if ("0".equals(result.result)) {
					toast(result.message);
				} else if ("1".equals(result.result)) {
					toast(result.message);
					mApp.setUID(result.L_ID);
					// OLD_UID is taken from this login only while it still holds the "-1" default.
					if (mApp.getOLD_UID().equals("-1")) {
						mApp.setOLD_UID(result.L_ID);
					}
					mApp.setUSERID(result.L_userID);
					mApp.setVERIFYCODE(result.vcode);
					// An empty sex value is stored as "2" so later readers always get a value.
					result.L_sex = Common.isNullOrEmpty(result.L_sex) ? "2" : result.L_sex;
					mApp.setUser(result);
					ShareUtils util = new ShareUtils(mContext);
					// "user_info" is what MainSplashActivity reads at the next start to restore
					// the session without logging in again.
					util.setShareForEntry("user_info", result);
					HashMap<String, String> userNameMap = new HashMap<String, String>();
					userNameMap.put("username", result.L_name);
					util.setShareForMap("username", userNameMap);
					Intent serviceIntent = new Intent(mContext, NotifiService.class);
					startService(serviceIntent);// 启动服务
					finish();
					if (type == 0) {
						Intent gotoIntent = new Intent();
						gotoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						gotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						gotoIntent.setClass(mContext, NeighborTabActivity.class);
						gotoIntent.putExtra("isLogin", true);
						startActivity(gotoIntent);
					} else {
						NeighborTabActivity.changeTab(true);
					}
				} else {
					toast(result.message);
				}
			} else {
				toast("网络连接失败");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
			isCancel = true;
		}
	}
}
