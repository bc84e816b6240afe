/*
 * Checks an old password and a new password typed twice, then sends a password-update request on a
 * background task and reports the server's reply. The click handler runs the input checks and
 * starts CheckPassWordTask only when the state flag is clear. The task shows a progress dialog
 * before the request. Its onPostExecute dismisses that dialog, acts on the result code and clears
 * the flag so another submit can start.
 */
package com.solvivo.neighbor;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.Result;
import com.solvivo.util.view.DialogView;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码
 */
public class ModifyPasswordActivity extends BaseActivity {
	private EditText et_old_password, et_newword1, et_newword2;
	private Button btn_confirm;
	/**
	 * Set when a request starts and cleared at the end of onPostExecute, so taps made while a
	 * request is in flight start nothing.
	 */
	private boolean state = false;
	private ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setView(R.layout.modify_password);
		setTitleBar("返回",
				"修改密码", null);

		et_old_password = (EditText) findViewById(R.id.et_old_password);
		et_newword1 = (EditText) findViewById(R.id.et_newword1);
		et_newword2 = (EditText) findViewById(R.id.et_newword2);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in order and stop at the first failure. For example, a
				// five-character new password gets the length toast even when the confirmation
				// also differs.
				if (Common.isNullOrEmpty(et_old_password.getText().toString())) {

					toast("请输入旧密码!");

				} else if (Common
						.isNullOrEmpty(et_newword1.getText().toString())) {

					toast("请输入新密码!");

				} else if (et_newword1.getText().toString().length() < 6) {

					toast("新密码至少六位!");

				} else if (Common
						.isNullOrEmpty(et_newword2.getText().toString())) {

					toast("请输入确认密码!");

				} else if (!et_newword1.getText().toString()
						.equals(et_newword2.getText().toString())) {

					toast("两次密码不一致!");

				} else {
					if (!state) {
						state = true;
				    new CheckPassWordTask().execute();
				   }
				}

			}
		});
	}

	class CheckPassWordTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected Result doInBackground(Void... params) {
			// Stays null when the request throws, and onPostExecute reports a null result as a
			// network error.
			Result result = null;
			Map<String, String> map = new HashMap<String, String>();
			map.put("userid", NeighborApplication.getSelf().getUID());
			map.put("username", NeighborApplication.getSelf().getCurrentUser().L_name);
			map.put("password", et_old_password.getText().toString());
			map.put("newupdatepwd", et_newword1.getText().toString());
			map.put("method", "updatepassword");
			try {
				result = NetUtils.getBeanByPullXml("user.do", map,
						Result.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			dialog.dismiss();
			if (result != null) {
				// Code "1" is success and "0" shows the server's message. Code "2" opens the login
				// dialog. Any other code only dismisses the progress dialog and clears the flag.
				if ("1".equals(result.result)) {
					toast("修改成功!");

				} else if ("0".equals(result.result)) {
					toast(result.message);

				} else if ("2".equals(result.result)) {
					DialogView.loginDialog(mContext);
				}
			} else {
				toast("网络异常，请稍后重新尝试!");
			}
			state =false;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// An earlier dialog is cancelled first, so a new request never leaves the previous
			// dialog behind.
			if (dialog != null) {
				dialog.cancel();
				dialog = null;
			}
			dialog = new ProgressDialog(ModifyPasswordActivity.this);
			dialog.setCancelable(true);
			dialog.setMessage("处理中...");
			if (dialog.isShowing()) {
				dialog.dismiss();
			} else {
				dialog.show();
			}
			super.onPreExecute();
		}
	}
}
