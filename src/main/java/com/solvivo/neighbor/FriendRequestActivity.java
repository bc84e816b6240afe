/*
 * Shows one incoming friend request, passed in as the "notice" extra, and lets the user accept it,
 * reject it or open a chat with the sender. onCreate sets up the views, reads the notice and fills
 * in the avatar, name, sex icon, text and age. Tapping the avatar opens the sender's profile.
 * Accept and reject post to friend.do through ResponsesAsyncTask with type "3" or "4", and accept
 * also sends the user's own photo, sex and nickname. The reply only produces a toast or a login
 * dialog.
 */
package com.solvivo.neighbor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.NotifiList;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.Result;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.DialogView;

import java.util.HashMap;

public class FriendRequestActivity extends BaseActivity implements View.OnClickListener{

	ImageView iv_head,iv_sex;
	TextView tv_name,tv_content,tv_time_before;
	User userInfo;
	NotifiList notice;
	/**
	 * Set to this in initViews. The click handlers and the task use it for intents and dialogs, so
	 * initViews has to run before any of them.
	 */
	Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.friend_request);
		setTitleBar("返回", "新的请求", "");
		initViews();
		// initDatas has to run before the lines below, since they all read notice.
		initDatas();
		mApp.getPictrueManager().download(Common.getImgPath(notice.L_r_photo, 128, 128),iv_head,R.drawable.a_avatar);
		tv_name.setText(notice.L_r_nickname1);
		// Sex code "0" shows the male icon and "1" the female icon; any other value, or null,
		// hides the icon.
		if("0".equals(notice.L_r_sex1)){
			iv_sex.setImageResource(R.drawable.male);
		}else if("1".equals(notice.L_r_sex1)){
			iv_sex.setImageResource(R.drawable.female);
		}else{
			iv_sex.setVisibility(View.GONE);
		}
		tv_content.setText(notice.L_r_nickname1 + "向你发送了好友请求，快去接受吧");
		// If Common.getCreateAt throws on the stored time, the exception is only logged and the
		// time label keeps its layout text.
		try {
			tv_time_before.setText(Common.getCreateAt(notice.L_createtime));
		} catch (Exception e) {
			e.printStackTrace();
		}
		iv_head.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, UserInfoActivity.class)
				.putExtra("userid", notice.L_r_ID1)
				.putExtra("nickname", notice.L_r_nickname1));
			}
		});
	}

	private void initViews(){
		userInfo = mApp.getCurrentUser();
		mContext = this;
		iv_head = (ImageView) findViewById(R.id.iv_head);
		tv_name = (TextView) findViewById(R.id.tv_name);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_time_before = (TextView) findViewById(R.id.tv_time_before);
		
		RadioButton rb_accept=(RadioButton)findViewById(R.id.rb_accept);
		rb_accept.setOnClickListener(this);
		RadioButton rb_reject=(RadioButton)findViewById(R.id.rb_reject);
		rb_reject.setOnClickListener(this);
		RadioButton rb_chat=(RadioButton)findViewById(R.id.rb_chat);
		rb_chat.setOnClickListener(this);
		
	}
	
	private void initDatas(){
		notice = (NotifiList) getIntent().getSerializableExtra("notice");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rb_accept:
			new ResponsesAsyncTask().execute("3");
			break;
		case R.id.rb_reject:
			new ResponsesAsyncTask().execute("4");
			break;
		case R.id.rb_chat:
			Intent intent = new Intent(mContext, ChatActivity.class);
			intent.putExtra("userid", notice.L_r_ID1);
			intent.putExtra("nickname", notice.L_r_nickname1);
			startActivity(intent);
			break;
		case R.id.btn_left:
			finish();
			break;
		}
	}
	

	private final class ResponsesAsyncTask extends AsyncTask<String, Void, QueryResult<Result>> {
		

		@Override
		protected QueryResult<Result> doInBackground(String... values) {
			QueryResult<Result> queryResult = null;
			try {
				String type = values[0];
				HashMap<String, String> map = new HashMap<String, String>();
				// The sender is the current user from initViews, and the target is the person who
				// sent the request.
				map.put("userid", userInfo.L_ID);
				map.put("touserid", notice.L_r_ID1);
				map.put("type", type);
				// Only accepting sends the user's own profile, and a null sex is sent as "2".
				if("3".equals(type)){
					map.put("photo", userInfo.L_photo);
					if(null==userInfo.L_sex){
						map.put("sex", "2");
					}else {
					map.put("sex", userInfo.L_sex);
					}
					map.put("nickname", userInfo.L_nickname);
				}
					queryResult = NetUtils.getQueryResultByPullXml("friend.do",map,"root",Result.class);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return queryResult;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(QueryResult<Result> result) {
			// A null result from a failed request shows nothing. "2" opens the login dialog and
			// any other code toasts the server message; the screen stays open in every case.
			if (result != null) {
				if ("2".equals(result.result)) {
					DialogView.loginDialog(mContext);
				}else{
					toast(result.message);
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
		}
	}
}
