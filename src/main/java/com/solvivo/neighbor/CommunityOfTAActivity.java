/*
 * Shows the details of one community, identified by the "xiaoquId" extra. It sends a "detail"
 * request to xiaoqu.do, then fills a header, three summary sections (residents, favoriters and
 * nearby communities) and a grid of detail categories. A logged-in user can toggle the favorite
 * through shoucang.do. onCreate binds the views and the adapter before starting
 * CommunityDetailListTask, whose background thread writes the shared community and
 * communityDetails fields. initData, the click listeners and MyListAdapter later read those fields
 * on the UI thread. StoreTask reads isshoucang, which is set when a detail load succeeds for a
 * logged-in user and flipped when a store request returns "1".
 */
package com.solvivo.neighbor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.Community;
import com.solvivo.util.entity.CommunityDetail;
import com.solvivo.util.entity.MyGridView;
import com.solvivo.util.entity.Result;
import com.solvivo.util.view.DialogView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity for one community page; the layout comes from setView and the title bar is replaced
 * once the detail request succeeds.
 */
public class CommunityOfTAActivity extends BaseActivity{

	private ImageView communityImageView,liveImageView,theirStoreImageView,communityAroundImageView;
	private TextView liveTitleText,liveText,liveBottomText;
	private TextView theirStoreTitleText,theirStoreText,theirStoreBottomText;
	private TextView communityAroundTittleText,communityAroundText,communityAroundBottomText;
	private TextView communityNameText,personNumText;
	private LinearLayout liveLayoutBottom,theirStoreLayoutBottom,communityAroundBottom;
	private LayoutInflater mInflater;
	private RelativeLayout liveLayoutTittle,theirStoreLayoutTittle,communityAroundLayoutTittle;
	private LinearLayout group_33,group_43,group_53;
	private MyGridView theirMotionGridView;
	/**
	 * Null until a detail request completes, and assigned from the background thread; if it is
	 * still null after loading, initData hides the grid and shows the grid_text view instead.
	 */
	private ArrayList<CommunityDetail> communityDetails;
	MyListAdapter adapter;
	/**
	 * Boxed flag, null until a successful detail load for a logged-in user; true means the current
	 * user has already stored this community, and StoreTask turns it into the request's "type"
	 * value.
	 */
	Boolean isshoucang;
	String userID;
	String xiaoquID;
	/**
	 * Last parsed detail response; the section click listeners and the grid item click read L_ID
	 * and the locations from it, so they depend on a load having finished.
	 */
	Community community;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.community_of_ta);
		xiaoquID = getIntent().getStringExtra("xiaoquId");
		mInflater = LayoutInflater.from(this);
		adapter = new MyListAdapter();
		// The UID is captured here for StoreTask and again on each store tap, while the detail
		// request reads mApp.getUID() each time it runs.
		userID = mApp.getUID();
		// initUI must run before bindListView, because bindListView sets the adapter on the grid
		// view that initUI looks up.
		initUI();
		bindListView();
		setProgressBg();
		// The first detail load; handleOnClickProgress starts the same request again.
		new CommunityDetailListTask().execute();
	}
	
	@Override
	protected void handleTitleEvent(int mode) {
		super.handleTitleEvent(mode);
		// 收藏
		switch (mode) {
			case TITLE_RIGHT:
				// This is the same login test used in the detail task. The right button stores.
				if (!"-1".equals(mApp.getUID()) && !Common.isNullOrEmpty(mApp.getUID())) {
					userID = mApp.getUID();
					new StoreTask().execute();
				} else {
					toast("请先登录再操作");
				}
				break;
		}
	}
	
	@Override
	protected void handleOnClickProgress() {
		super.handleOnClickProgress();
		new CommunityDetailListTask().execute();
		
	}
	/**
	 * Looks up every view once; the title and bottom layouts of all three sections share one
	 * listener that dispatches on the view id.
	 */
	private void initUI(){
		communityImageView = (ImageView) findViewById(R.id.community_imageicon);
		communityNameText = (TextView) findViewById(R.id.tv_community_name);
		personNumText = (TextView) findViewById(R.id.tv_live_and_store);
		
		liveLayoutTittle = (RelativeLayout) findViewById(R.id.group_31);
		liveLayoutBottom = (LinearLayout) findViewById(R.id.group_32);
		
		group_33 = (LinearLayout) findViewById(R.id.group_33);
		
		theirStoreLayoutTittle = (RelativeLayout) findViewById(R.id.group_41);
		theirStoreLayoutBottom = (LinearLayout) findViewById(R.id.group_42);
		
		group_43 = (LinearLayout) findViewById(R.id.group_43);
		
		communityAroundLayoutTittle = (RelativeLayout) findViewById(R.id.group_51);
		communityAroundBottom = (LinearLayout) findViewById(R.id.group_52);
		
		group_53 = (LinearLayout) findViewById(R.id.group_53);
		
		liveImageView = (ImageView) findViewById(R.id.live_imageicon);
		theirStoreImageView = (ImageView) findViewById(R.id.theirstore_imageicon);
		communityAroundImageView = (ImageView) findViewById(R.id.community_around_imageicon);
		
		liveTitleText = (TextView) findViewById(R.id.live_tittle_textview);
		liveText = (TextView) findViewById(R.id.live_text);
		liveBottomText = (TextView) findViewById(R.id.tv_live_time);
		
		theirStoreTitleText = (TextView) findViewById(R.id.theirstore_tittle_textview);
		theirStoreText = (TextView) findViewById(R.id.theirstore_text);
		theirStoreBottomText = (TextView) findViewById(R.id.tv_store_time);
		
		communityAroundTittleText = (TextView) findViewById(R.id.community_around_tittle_textview);
		communityAroundText = (TextView) findViewById(R.id.tv_community_around_tittle);
		communityAroundBottomText = (TextView) findViewById(R.id.tv_community_around_number);
		
		theirMotionGridView = (MyGridView) findViewById(R.id.their_motion);
		
		// initData later calls setClickable(false) on a section title whose count is empty, which
		// turns off this listener for that title even though it stays attached.
		LayoutOnClickListener clickListener = new LayoutOnClickListener();
		liveLayoutTittle.setOnClickListener(clickListener);
		liveLayoutBottom.setOnClickListener(clickListener);
		theirStoreLayoutTittle.setOnClickListener(clickListener);
		theirStoreLayoutBottom.setOnClickListener(clickListener);
		communityAroundLayoutTittle.setOnClickListener(clickListener);
		communityAroundBottom.setOnClickListener(clickListener);
		
	}
	/**
	 * Each of the three sections has two branches: a count of "0" or empty shows the placeholder
	 * group, hides the bottom row, triangle and background, and makes the title unclickable;
	 * otherwise it shows the first user or nearby community and the count in the title, e.g.
	 * L_juzhu_count "12" gives "他们居住(12)".
	 */
	private void initData(Community community){
		communityNameText.setText(community.L_xiaoqu);
		// The counts are inserted into HTML so only the numbers are green, e.g. 3 and 5 render as
		// "3人居住 | 5人收藏".
		personNumText.setText(Html.fromHtml("<font color='green'>"
				+community.L_juzhu_count+"人</font>居住 | <font color='green'>"
				+community.L_shoucang_count+"人</font>收藏"));
		//他们居住
		if("0".equals(community.L_juzhu_count)||Common.isNullOrEmpty(community.L_juzhu_count)){
			liveTitleText.setText("他们居住");
			liveLayoutTittle.setClickable(false);
			group_33.setVisibility(View.VISIBLE);
			liveLayoutBottom.setVisibility(View.GONE);
			findViewById(R.id.iv_live_triangle).setVisibility(View.GONE);
			findViewById(R.id.ll_live_bg).setVisibility(View.GONE);
		}else{
			liveLayoutTittle.setClickable(true);
			group_33.setVisibility(View.GONE);
			liveLayoutBottom.setVisibility(View.VISIBLE);
			// Falls back to the real name when the nickname is empty; the favoriter row below does
			// the same.
			liveText.setText(Common.isNullOrEmpty(community.ruzhuUsersL_nickname)?community.ruzhuUsersL_name:community.ruzhuUsersL_nickname);
			liveBottomText.setText(community.ruzhuUsersL_modifytime);
			liveTitleText.setText("他们居住("+community.L_juzhu_count+")");
		}
		
		//他们收藏
		if("0".equals(community.L_shoucang_count)||Common.isNullOrEmpty(community.L_shoucang_count)){
			theirStoreTitleText.setText("他们收藏");
			theirStoreLayoutTittle.setClickable(false);
			group_43.setVisibility(View.VISIBLE);
			theirStoreLayoutBottom.setVisibility(View.GONE);
			findViewById(R.id.iv_theirstore_triangle).setVisibility(View.GONE);
			findViewById(R.id.ll_theirstore_bg).setVisibility(View.GONE);
		}else{
			theirStoreLayoutTittle.setClickable(true);
			group_43.setVisibility(View.GONE);
			theirStoreLayoutBottom.setVisibility(View.VISIBLE);
			theirStoreText.setText(Common.isNullOrEmpty(community.shoucangUsersL_nickname)?community.shoucangUsersL_name:community.shoucangUsersL_nickname);
			theirStoreTitleText.setText("他们收藏("+community.L_shoucang_count+")");
			theirStoreBottomText.setText(community.shoucangUsersL_modifytime);
		}

		//周边小区
		if("0".equals(community.zhoubianxiaoqucount)||Common.isNullOrEmpty(community.zhoubianxiaoqucount)){
			communityAroundTittleText.setText("周边小区(0)");
			communityAroundLayoutTittle.setClickable(false);
			group_53.setVisibility(View.VISIBLE);
			communityAroundBottom.setVisibility(View.GONE);
			findViewById(R.id.iv_community_around_triangle).setVisibility(View.GONE);
			findViewById(R.id.ll_community_around_bg).setVisibility(View.GONE);
		}else{
			communityAroundLayoutTittle.setClickable(true);
			group_53.setVisibility(View.GONE);
			communityAroundBottom.setVisibility(View.VISIBLE);
			communityAroundTittleText.setText("周边小区"+"("+community.zhoubianxiaoqucount+")");
			communityAroundText.setText(community.zhoubianXiaoqusL_xiaoqu);
			// Empty nearby counts print as "0", so the line never shows a blank number.
			communityAroundBottomText.setText((Common.isNullOrEmpty(community.zhoubianXiaoqusL_juzhu_count)?"0":community.zhoubianXiaoqusL_juzhu_count)
					+"人居住      "+(Common.isNullOrEmpty(community.zhoubianXiaoqusL_shoucang_count)?"0":community.zhoubianXiaoqusL_shoucang_count)+"人收藏");
			
		}
		

		// Each image is requested at 128x128, with a loading or avatar drawable as the placeholder
		// until the download arrives.
		mApp.getPictrueManager().download(Common.getImgPath(community.L_xiaoqu_photo,128,128), communityImageView, R.drawable.a_image_loding);
		mApp.getPictrueManager().download(Common.getImgPath(community.ruzhuUsersL_photo,128,128), liveImageView, R.drawable.a_avatar);
		mApp.getPictrueManager().download(Common.getImgPath(community.shoucangUsersL_photo,128,128), theirStoreImageView, R.drawable.a_avatar);
		mApp.getPictrueManager().download(Common.getImgPath(community.zhoubianXiaoqusL_xiaoqu_photo,128,128), communityAroundImageView, R.drawable.a_image_loding);
		adapter.notifyDataSetChanged();
		// Only a null list hides the grid; an empty but non-null list keeps it visible with zero
		// cells, and nothing here makes a hidden grid visible again.
		if(communityDetails==null){
			theirMotionGridView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.grid_text)).setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * A grid item click opens IWantListActivity with the tapped detail's id and name, tab "xiaoqu"
	 * and the community id; the position indexes the same communityDetails list the adapter reads.
	 */
	private void bindListView() {
		theirMotionGridView.setAdapter(adapter);
		theirMotionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CommunityOfTAActivity.this,IWantListActivity.class);
				intent.putExtra("typeId", communityDetails.get(position).xiaoqudetailsid);
				intent.putExtra("tab", "xiaoqu");
				intent.putExtra("xiaoquId", community.L_ID);
				intent.putExtra("typeName", communityDetails.get(position).xiaoqudetailsname);
				startActivity(intent);
			}

		});
	}
	/**
	 * Sends one parameter map to xiaoqu.do twice: once parsed as a Community bean and once as a
	 * list of "xiaoqudetail" elements. If either call throws, the method returns null and
	 * onPostExecute takes the failure path, even if the field was already set by the first call.
	 */
	private final class CommunityDetailListTask extends AsyncTask<Void, Void, Community> {//发送请求获得小区
		@Override
		protected Community doInBackground(Void... params) {
			Community community = null;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("method", "detail");
			map.put("xiaoquid", xiaoquID);
			map.put("userid", mApp.getUID());
			try {
				// The field is written first so the UI-thread code that reads
				// CommunityOfTAActivity.this.community sees the same object as the returned
				// result.
				CommunityOfTAActivity.this.community = NetUtils.getBeanByPullXml("xiaoqu.do", map, Community.class);
				communityDetails = NetUtils.getListByPullXml("xiaoqu.do", map, "xiaoqudetail", CommunityDetail.class);
				community = CommunityOfTAActivity.this.community;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return community;
		}

		@Override
		protected void onPreExecute() {
			onPreExecuteProgress();
		}

		@Override
		protected void onPostExecute(Community result) {
			super.onPostExecute(result);
			// Skips all UI work when the activity is closing, since the response can arrive after
			// the user has left.
			if (isFinishing())
				return;
			if (result != null) {
				// "0" means the community could not be shown: its message, or a default text, is
				// toasted and the page closes. "1" renders the page. Any other value matches
				// neither branch and leaves the screen as it is.
				if ("0".equals(result.result)) {
					if (Common.isNullOrEmpty(result.message))
						toast("没有该小区");
					else
						toast(result.message);
					finish();
				} else if ("1".equals(result.result)) {
					progressbg.setVisibility(View.GONE);
					// Logged-in users get the store button, whose icon reflects isshoucang;
					// otherwise the title bar has a back label and no right button, so the store
					// action is reachable only after logging in.
					if(!Common.isNullOrEmpty(mApp.getUID())&&!"-1".equals(mApp.getUID())){
						if("1".equals(CommunityOfTAActivity.this.community.isshoucang)){
							setTitleBar(CommunityOfTAActivity.this.community.L_xiaoqu, R.drawable.btn_left, R.drawable.a_btn_stored);
							isshoucang = true;
						}else{
							setTitleBar(CommunityOfTAActivity.this.community.L_xiaoqu, R.drawable.btn_left, R.drawable.a_btn_store);
							isshoucang = false;
						}
						
					}else{
						setTitleBar("返回",CommunityOfTAActivity.this.community.L_xiaoqu, null);
					}

					
					initData(result);
					adapter.notifyDataSetChanged();
				}
			} else {
				onPostExecuteProgress();
			}
		}
	}

	/**
	 * Both the title and the bottom row of a section open the same screen, passing the community
	 * id and a fixed typeId.
	 */
	private class LayoutOnClickListener implements View.OnClickListener{
		Intent intent = new Intent();
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.group_31:
			case R.id.group_32:
				intent.setClass(CommunityOfTAActivity.this, TheyStorePersonActivity.class);
				intent.putExtra("typeId", "7");
				intent.putExtra("xiaoquId", community.L_ID);
				startActivity(intent);
				break;
			case R.id.group_41:
			case R.id.group_42:
				intent.setClass(CommunityOfTAActivity.this, TheyStorePersonActivity.class);
				intent.putExtra("typeId", "6");
				intent.putExtra("xiaoquId", community.L_ID);
				startActivity(intent);
				break;
			case R.id.group_51:
			case R.id.group_52:
				
				intent.setClass(CommunityOfTAActivity.this, NearXQActicity.class);
				// The community's two location values travel as "x" and "y" for the
				// nearby-community screen.
				intent.putExtra("x", community.L_xiaoqu_location1);
				intent.putExtra("y", community.L_xiaoqu_location2);
				intent.putExtra("xiaoquId", community.L_ID);
				intent.putExtra("typeId", "4");
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	}
	
	//他们动态的adapter
	public class MyListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Reports zero items until the list arrives, so the grid can be bound in onCreate
			// before any data exists.
			return communityDetails!=null?communityDetails.size():0;
		}

		@Override
		public Object getItem(int position) {
			return communityDetails!=null?communityDetails.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Standard holder recycling: a new cell is inflated and its views are cached in the
			// tag, while a recycled cell reuses them and only its contents are rebound.
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.theirmotion_item, null);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
				viewHolder.ivPic = (ImageView) convertView.findViewById(R.id.iv_pic);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Guards against a list cleared to empty while a cell is still being drawn.
			if (communityDetails != null && communityDetails.size() > 0) {
				CommunityDetail detail = communityDetails.get(position);
				// The count is shown with the unit suffix, e.g. 5 becomes "5次".
				viewHolder.tvCount.setText(detail.xiaoqudetailscount + "次");
				viewHolder.tvName.setText(detail.xiaoqudetailsname);
				mApp.getPictrueManager().download(Common.getImgPath(detail.xiaoqudetailspic,80,80),
						viewHolder.ivPic, R.drawable.a_image_loding);
			}
			return convertView;
		}
		/**
		 * Caches the three child views of one grid cell so getView avoids repeated lookups.
		 */
		public class  ViewHolder{
			public TextView tvCount;
			public TextView tvName;
			public ImageView ivPic;
		}
	}
	
	
	/**
	 * Toggles the favorite. The server's result code decides the outcome: "1" flips the local flag
	 * and the icon, "2" opens the login dialog, and the server message is toasted for every
	 * non-null response.
	 */
	private final class StoreTask extends AsyncTask<Void, Void, Result> {
		private boolean isCancel;

		@Override
		protected Result doInBackground(Void... params) {

			if (isCancel) {
				return null;
			}

			Result result = null;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("method", "add");
			map.put("xiaoquid", xiaoquID);
			map.put("userid", userID);
			// The type sent is the opposite of the current state: when already stored (true) it
			// sends "0", otherwise "1".
			map.put("type", isshoucang ?"0":"1" );
			try {
				result= NetUtils.getBeanByPullXml("shoucang.do", map, Result.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Shows a cancellable loading dialog; cancelling it closes the dialog and calls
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
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			if (isCancel) {
				return;
			}
			if (isFinishing())
				return;
			Common.cancelLoading();
			if (result != null) {
				if ("1".equals(result.result)) {
					// The local flag flips only on a "1" response, so a failed request keeps the
					// icon unchanged; e.g. false becomes true and the icon switches to
					// a_btn_stored.
					isshoucang = !isshoucang;
					setTitleBar(community.L_xiaoqu, R.drawable.btn_left, !isshoucang ?R.drawable.a_btn_store:R.drawable.a_btn_stored);
				} else if ("2".equals(result.result)) {
					DialogView.login(mContext);
				}
				toast(result.message);
			} else {
				// A null result means the request or its parsing threw in doInBackground.
				toast("请求失败");
			}
		}
	}
}
