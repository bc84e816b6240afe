/*
 * Collects feedback text with an optional email and phone, checks them, and posts them with device
 * details to the server's feedback method. dealFeed checks the fields in order and only then
 * starts FeedbacTask. The task shows a cancellable loading dialog and sends the request on a
 * background thread. On a "100" reply it thanks the user and closes the screen.
 */
package com.solvivo.neighbor;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.Result;

import java.util.HashMap;

/**
 * 我有意见
 */
public class FeedBackActivity extends BaseActivity{
	EditText feedback,et_email,et_phone;
	Button confirmButton;
	/**
	 * Copies of the three fields taken by dealFeed; the background task reads these instead of the
	 * views.
	 */
	String content,email,phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.feedback);
		setTitleBar("返回", "我有意见", null);
		feedback = (EditText) findViewById(R.id.feedback);
		et_email = (EditText) findViewById(R.id.et_email);
		et_phone = (EditText) findViewById(R.id.et_phone);
		confirmButton = (Button) findViewById(R.id.confirm_feed);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dealFeed();
			}
		});
		Common.hideSoftKeyBoard(FeedBackActivity.this);
	}


	private void dealFeed() {
		content = feedback.getText().toString();
		email = et_email.getText().toString();
		phone = et_phone.getText().toString();
		// Phone and email are optional, and each is checked only when filled in. The first failing
		// check shows its toast and stops, so content over 1000 characters is caught only after
		// both contact fields pass.
		if(!Common.isNullOrEmpty(phone)&&!Common.isPhoneNumberValid(phone)){
			toast("手机号格式错误！");
		}else if(!Common.isNullOrEmpty(email)&& !Common.isEmailValid(email)){
			toast("Email格式错误！");
		}else if (Common.isNullOrEmpty(content)) {
			toast("请输入反馈内容！");
		}else if(content.length() > 1000){
			toast("內容不能多于1000字！");
		}else
			new FeedbacTask().execute();
	}
	
	private class FeedbacTask extends AsyncTask<Void, Void, Result>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Common.showLoading(mContext, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Common.cancelLoading();
					FeedbacTask.this.onCancelled();
				}
			});
		}

		/**
		 * Set by onCancelled so that onPostExecute drops a reply arriving after the user dismissed
		 * the loading dialog.
		 */
		private boolean isCancel;
		
		@Override
		protected Result doInBackground(Void... params) {
			Result result = null;
			try {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("tel", phone);
				map.put("email", email);
				// User ID and name are added only when a user is signed in; feedback without them
				// still carries the city and device fields.
				if(mApp.getCurrentUser()!= null){
				map.put("userid", mApp.getUID());
				map.put("username", mApp.getCurrentUser().L_name);
				}
				map.put("city", mApp.getCurrentCity());
				map.put("comment", content);
				map.put("mobilemodel", Build.MODEL);// 机型
				map.put("mobilesystem", Build.VERSION.RELEASE);// 系统版本
				map.put("mobileversion", "");// 邻居版本
				map.put("mobileproduct", "linju_android");
				map.put("mobilenetwork", "");
				
				
				map.put("method", "feedback");
				// Any exception leaves result null, which onPostExecute reports as a failed send.
				result = NetUtils.getBeanByPullXml("user.do", map, Result.class);
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(Result result) {
			if (isCancel || isFinishing())	return;
			Common.cancelLoading();	
			if (result != null) {
				String code = result.result;
				// "-1" ends with no toast and "100" is success. Every other code shows the
				// server's message and leaves the screen open.
				if("-1".equals(code)){
					return;
				}
				if("100".equals(code)){
					toast("发送成功，感谢您对邻居手机客戶端的支持！");
					finish();
				}else{
					toast(result.message);
				}
			} else {
				toast("发送失败，请重试");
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
