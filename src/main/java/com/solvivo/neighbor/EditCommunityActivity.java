/*
 * Lets the user choose a city and a community, then saves that community to the server and to the
 * locally stored user. Tapping either row opens a picker screen, and onActivityResult writes the
 * answer into the labels and into the community field. Changing the city clears the community
 * label. Confirm checks the labels first: an unchanged community name just returns RESULT_OK.
 * Otherwise SetCommunityTask posts the fields of community, and on result "1" it copies them into
 * the current user, saves that user under "user_info" and finishes with RESULT_OK.
 */
package com.solvivo.neighbor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.entity.Community;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.DialogView;

import java.util.HashMap;

public class EditCommunityActivity extends BaseActivity{
	TextView cityName,communityName;
	RelativeLayout cityLayout,communityLayout;
	Button btn_confirm;
	/**
	 * city starts as the intent extra or the app's current city. xiaoqu keeps the community name
	 * passed in, which confirm compares with the label to see whether it changed.
	 */
	String city,xiaoqu;
	/**
	 * Holds the community last returned by the picker and starts as an empty Community. Its
	 * fields, not the labels, are what SetCommunityTask sends and copies into the user.
	 */
	Community community;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.edit_community);
		setTitleBar("返回", "编辑我的小区", null);
		
		community = new  Community();
		cityName = (TextView) findViewById(R.id.tv_cityname);
		communityName = (TextView) findViewById(R.id.tv_community);
		cityLayout = (RelativeLayout) findViewById(R.id.ll_cityname);
		communityLayout = (RelativeLayout) findViewById(R.id.ll_communityname);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		xiaoqu = getIntent().getStringExtra("communityname");
		city = getIntent().getStringExtra("cityname");
		// If no city extra is passed, or it is empty, the label starts with the app's current
		// city.
		city = Common.isNullOrEmpty(city)?mApp.getCurrentCity():city;
		communityName.setText(xiaoqu);
		cityName.setText(city);
		cityLayout.setOnClickListener(onClicker);
		communityLayout.setOnClickListener(onClicker);
		btn_confirm.setOnClickListener(onClicker);
	}

	View.OnClickListener onClicker = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_cityname:
				// These request codes must match the cases in onActivityResult.
				startActivityForResult(new Intent(mContext,MainSwitchCityActivity.class), NeighborConstants.CODE_SWITCH_CITY);
				break;
			case R.id.ll_communityname:
				startActivityForResult(new Intent(mContext,SelectCommunityActivity.class), NeighborConstants.CODE_FOR_COMMUNITY);
				break;
			case R.id.btn_confirm:
				// The checks run in order. An empty city blocks the save. Next, a community name
				// equal to the one passed in ends the screen without a request, and this includes
				// an empty name that was passed in as empty. Only a changed, non-empty name
				// reaches the server.
				if(Common.isNullOrEmpty(cityName.getText().toString().trim()))
					toast("城市不能为空！ ");
				else if(communityName.getText().toString().trim().equals(xiaoqu))
				{
					setResult(RESULT_OK);
					finish();
				}
				else if(Common.isNullOrEmpty(communityName.getText().toString().trim()))
					toast("小区不能为空！ ");
				else
					new SetCommunityTask().execute();
				break;
			default:
				break;
			}
		}
	};
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // A cancelled picker is ignored, so both labels keep their values.
		 if(resultCode == RESULT_OK){
			switch (requestCode) {
			case NeighborConstants.CODE_SWITCH_CITY:
				city=data.getStringExtra("cityname");
				// Picking a different city empties the community label. Confirm then stops at the
				// empty-community check, unless the name passed in was itself empty.
				if(!cityName.getText().toString().trim().equals(city))
					communityName.setText("");
				cityName.setText(city);
				break;
			case NeighborConstants.CODE_FOR_COMMUNITY:
				community=(Community) data.getSerializableExtra("communityname");
				communityName.setText(community.L_xiaoqu);
				// The picked community's city replaces the label. A community with no city falls
				// back to the app's current city, and the result is stored as the new current
				// city.
				city=Common.isNullOrEmpty(community.L_city)?mApp.getCurrentCity():community.L_city;
				cityName.setText(city);
				mApp.setCurrentCity(city);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Posts setxiaoqu to user.do on a background thread and parses the XML reply into a Community.
	 * Any exception gives null, which onPostExecute shows as a network error.
	 */
	private final class SetCommunityTask extends AsyncTask<Void, Void, Community> {
		private boolean isCancel;
		@Override
		protected Community doInBackground(Void... params) {
			Community xiaoqu = null;
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("method", "setxiaoqu");
				map.put("userid", mApp.getUID());
				map.put("newcode",community.L_newcode);
				map.put("xiaoquid", community.L_ID);
				map.put("xiaoquname", community.L_xiaoqu);
				// The city sent is the label text, while the user record below takes
				// community.L_city instead.
				map.put("xiaoqucity", cityName.getText().toString().trim());
				map.put("xiaoqux", community.L_xiaoqu_location1);
				map.put("xiaoquy", community.L_xiaoqu_location2);
				map.put("xiaoquicon", community.L_xiaoqu_photo);
				xiaoqu = NetUtils.getBeanByPullXml("user.do",map, Community.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return xiaoqu;
		}

		@Override
		protected void onPreExecute() {
			Common.showLoading(mContext, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Common.cancelLoading();
					// Cancelling the loading dialog calls onCancelled directly. That cancels the
					// task and sets isCancel, so a late result is dropped.
					onCancelled();
				}
			});
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
			isCancel = true;
		}

		@Override
		protected void onPostExecute(Community result) {
			// A cancelled task or a closing screen discards the result without touching the views.
			if (isCancel || isFinishing())
				return;
			Common.cancelLoading();
			if (result != null) {
				toast(result.message);
				// "1" means saved and "2" opens the login dialog. Any other code only shows the
				// server message toasted above.
				if("1".equals(result.result)){
					User user=mApp.getCurrentUser();
					user.L_xiaoqu = community.L_xiaoqu;
					user.L_xiaoqu_location1 = community.L_xiaoqu_location1;
					user.L_xiaoqu_location2 = community.L_xiaoqu_location2;
					// The community ID comes from the server reply; the other fields come from the
					// picked community.
					user.L_xiaoqu_ID = result.L_ID;
					user.L_xiaoqu_photo = community.L_xiaoqu_photo;
					user.L_newcode = community.L_newcode;
					user.L_xiaoqu_city = community.L_city;
					mApp.setUser(user);
					ShareUtils su = new ShareUtils(mContext);
					// Saving the updated user under user_info keeps the stored copy the same as
					// the in-memory user set just above.
					su.setShareForEntry("user_info", user);
					
					setResult(RESULT_OK);
					finish();
				}else if("2".equals(result.result)){
					DialogView.login(mContext);
				}
			}else {
				toast(getResources().getString(R.string.net_error));
			}
		}
	}

}
