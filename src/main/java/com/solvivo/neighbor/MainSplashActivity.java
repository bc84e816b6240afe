/*
 * Runs at app start and restores any saved session while a three-second fade-in plays. It loads
 * the saved city, initialises NetUtils, reads the "isnewuser" marker, and restores the User from
 * "user_info" into mApp, starting NotifiService when needed. GetIWantTypeList fetches the "want"
 * type list in parallel and stores it in NeighborApplication.typeList. When the fade ends, the
 * marker decides between the tab screen and the new-user screen.
 */
package com.solvivo.neighbor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.service.NotifiService;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.entity.IWantType;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.User;

import java.util.HashMap;

public class MainSplashActivity extends BaseActivity {
	Context mContext;
	String isNewUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash);
		this.mContext = this;
		// 读取保存的城市信息
		mApp.setCurrentCity(new ShareUtils(mContext).getStringForShare("cityname", "cityname"));
		new NetUtils().getInstance(mContext);
		isNewUser = new ShareUtils(mContext).getStringForShare("isnewuser", "isnewuser");
		// 如果保存着用户信息，默认显示该用户数据
		User user = new ShareUtils(mContext).getEntryForShare("user_info", User.class);
		// A null user means nobody is logged in; mApp is then left without a user, uid or verify
		// code.
		if (user != null) {
			try {
				mApp.setUser(user);
				mApp.setUID(user.L_ID);
				mApp.setOLD_UID(user.L_ID);
				mApp.setVERIFYCODE(user.vcode);
				mApp.setUSERID(user.L_userID);

				SharedPreferences sp1 = getSharedPreferences("notification", Context.MODE_PRIVATE);
				String useridtem = sp1.getString("userid", "");
				boolean open = sp1.getBoolean("open", false);
				// The service starts when the stored account differs from the one recorded in the
				// "notification" preferences. For the same account it starts only if "open" is
				// true. An empty "userid" never matches, so it counts as a different account.
				if (user.L_ID.equals(useridtem)) {// 判断是否换账号登录
					if (open) {// 判断通知服务是否开启
						Intent serviceIntent = new Intent(mContext, NotifiService.class);
						startService(serviceIntent);// 启动服务
					}
				} else {
					Intent serviceIntent = new Intent(mContext, NotifiService.class);
					startService(serviceIntent);// 启动服务
				}
			} catch (Exception e) {
			}
		}
		// 获取想要类型
		new GetIWantTypeList().execute();
		ImageView imgSplash = (ImageView) findViewById(R.id.ImageView_Splash);
		AlphaAnimation alpha = new AlphaAnimation(0.1f, 1.0f);
		alpha.setDuration(3000);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only a marker equal to NetUtils.version counts as a returning user; an empty or
				// older marker sends the user to NewUserActivity.
				if (!Common.isNullOrEmpty(isNewUser) && NetUtils.version.equals(isNewUser)) {
					startActivity(new Intent(mContext, NeighborTabActivity.class));
					checkForUpDate();// 版本更新检查
				} else {
					startActivity(new Intent(mContext, NewUserActivity.class));
				}
				finish();
			}
		});
		imgSplash.startAnimation(alpha);
	}

	public class GetIWantTypeList extends AsyncTask<Void, Void, QueryResult<IWantType>> {
		@Override
		protected QueryResult<IWantType> doInBackground(Void... params) {
			QueryResult<IWantType> result = null;
			try {
				HashMap<String, String> pairs = new HashMap<String, String>();

				pairs.put("method", "typelist");
				pairs.put("type", "1");// 想要
				result = NetUtils.getQueryResultByPullXml("want.do", pairs, "xiaoqudetail", IWantType.class);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(QueryResult<IWantType> result) {
			try {
				// On failure or any code other than "1", typeList keeps whatever it held before.
				if (result != null && "1".equals(result.result)) {
					NeighborApplication.typeList = result.getList();
				}
			} catch (Exception e) {
			}
		}
	}
}
