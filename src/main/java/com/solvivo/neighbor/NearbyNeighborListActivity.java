/*
 * Shows two pull-to-refresh user lists, nearby users (type 1) and neighbors (type 2), one visible
 * at a time, backed by lists, totals and page numbers cached in the app's user item manager. A
 * type 1 refresh first runs LocationAsyncTask2, and its listener then starts DataAsyncTask; type 2
 * starts DataAsyncTask at once. DataAsyncTask fetches one page from "user.do", stores it in the
 * manager in the background, then passes the list and total count to onRefreshComplete, which
 * updates the adapter, the shared "more" footer, the last-update label and the page counter. Only
 * one DataAsyncTask is held at a time, and starting another cancels it.
 */
package com.solvivo.neighbor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.adpater.UserListAdapter;
import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.Result;
import com.solvivo.util.entity.User;
import com.solvivo.util.location.LocationAsyncTask2;
import com.solvivo.util.location.LocationInfo;
import com.solvivo.util.view.DialogView;
import com.solvivo.util.view.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 附近邻居
 */
public class NearbyNeighborListActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener, AdapterView.OnItemClickListener{
	/**
	 * Static, so it is shared by every instance; set in onCreate and cleared once the listener
	 * starts LoginUpdateTask, so that task runs at most once per creation.
	 */
	public static boolean isCreate=false;
	/**
	 * Adapter 1 serves the nearby list and adapter 2 the neighbor list, matching the type values 1
	 * and 2.
	 */
	protected UserListAdapter mAdpater1,mAdpater2;
	protected SharedPreferences mPreferences;
	protected String mUpdateDate;
	protected View more;
	protected TextView tv_more_text;
	protected ProgressBar pb_loading;
	/**
	 * Zero-based page sent as the "page" parameter; reset to 0 on pull-to-refresh and advanced
	 * only while the server total exceeds the rows held.
	 */
	protected int mCurrentPage1 = 0,mCurrentPage2 = 0;
	/**
	 * Server totals read from the manager in initData; they decide whether the "more" footer is
	 * shown when switching lists.
	 */
	protected int mAllcount1 = 0,mAllcount2 = 0;
	/**
	 * Selects the active list: 1 nearby, 2 neighbors; read by refresh, paging and item clicks.
	 */
	private int type=1;
	private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set false after the first changeDataType to each list, so the first display of each list
	 * always triggers a refresh.
	 */
	private boolean firstNeighborShow=true,firstNearbyShow=true;
	protected PullToRefreshListView lv_nearby_user,lv_neighbor_user;
	/**
	 * The single in-flight fetch; each new request cancels this one before replacing it.
	 */
	DataAsyncTask dataAsyncTask;
	private List<User> nearbyUser;
	private List<User> neighborUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_tab_list);
		setActivityType(NeighborConstants.NAVIGATION_TYPE_MAIN);
		 isCreate = true;
		 
		type = mApp.getUserItemManager().getType();
		lv_nearby_user = (PullToRefreshListView) findViewById(R.id.lv_nearby_user);
		lv_neighbor_user = (PullToRefreshListView) findViewById(R.id.lv_neighbor_user);
		// One footer view is shared by both lists, so each list removes it before adding it again.
		more = LayoutInflater.from(mContext).inflate(R.layout.more, null);
		tv_more_text = (TextView) more.findViewById(R.id.tv_more_text);
		pb_loading = (ProgressBar) more.findViewById(R.id.pb_loading);
		
		lv_nearby_user.setOnRefreshListener(this);
		lv_neighbor_user.setOnRefreshListener(this);
		
		lv_nearby_user.setOnItemClickListener(this);
		lv_neighbor_user.setOnItemClickListener(this);
	    
		// Must run before the adapters are built so they wrap the manager's cached lists and
		// counts.
		initData();
		mAdpater1 = new UserListAdapter(nearbyUser, mContext,1);
		mAdpater2 = new UserListAdapter(neighborUser, mContext,2);
		lv_nearby_user.setAdapter(mAdpater1);
		lv_neighbor_user.setAdapter(mAdpater2);
		mPreferences = mContext.getSharedPreferences("update-date", MODE_PRIVATE);
		
		// A missing or "-1" user id uses the time saved under this class's "-date" preference key;
		// a logged-in user sees the last login date instead.
		if (mApp.getUID() == null || "-1".equals(mApp.getUID()) ){
			mUpdateDate = mPreferences.getString(this.getClass().getSimpleName() + "-date",null);
		}else{
			mUpdateDate = mApp.getLastLoginDate();
		}
			
		if (mUpdateDate != null){
			if (mCurrentPage1 == 0){
				lv_nearby_user.setLastUpdated("最后更新: " + mUpdateDate);
				lv_neighbor_user.setLastUpdated("最后更新: " + mUpdateDate);
			}else{
				lv_neighbor_user.setLastUpdated("最后更新: " + mUpdateDate);
				lv_nearby_user.setLastUpdated("最后更新: " + mUpdateDate);
			}
		}
	}

	@Override
	public void onRefresh() {
		// The nearby list needs a fresh location fix first; the data request is started from
		// iLocationListener.onLocationEnd, not here.
		if (type == 1) {
			mCurrentPage1 = 0;
			new LocationAsyncTask2(iLocationListener, NearbyNeighborListActivity.this).execute();
		}else{
			mCurrentPage2 = 0;
			// Shows the refreshing header before the request so onPostExecute can later end or
			// reset it.
			lv_neighbor_user.prepareForRefresh();
			if (dataAsyncTask != null) {
				dataAsyncTask.cancel(true);
				dataAsyncTask = null;
			}
			dataAsyncTask = new DataAsyncTask(type);
			dataAsyncTask.execute(getParams(String.valueOf(type)));
		}
	}

	/**
	 * mType is the list that issued the request, not the currently active type, so a late result
	 * still lands in its own list.
	 */
	protected void onRefreshComplete(List<User> list, int allcount,int mType) {
		if (mType==1) {
			// Page 0 or no list yet replaces the adapter data; later pages only notify, so the
			// appended rows must already be in the list the adapter holds.
			if (mAdpater1.getUserList() == null || mCurrentPage1 == 0) {
				mAdpater1.setDataAndRefresh(list);
			} else {
				mAdpater1.notifyDataSetChanged();
			}
			// The footer is removed, then re-added only if rows remain; with allcount 45 and 20
			// rows held it is added and the page goes from 0 to 1.
			if (lv_nearby_user.getFooterViewsCount() > 0) {
				lv_nearby_user.removeFooterView(more);
			}
			if (mAdpater1.getUserList() != null && allcount > mAdpater1.getUserList().size()) {
				lv_nearby_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
			// Saved under the same simple-class-name plus "-date" key that onCreate reads for
			// anonymous users.
			SharedPreferences.Editor mEditor = mPreferences.edit();
			mUpdateDate = mSdf.format(new Date());
			mEditor.putString(this.getClass().getSimpleName() + "-date",mUpdateDate).commit();
			if (mUpdateDate != null){
				// A first-page refresh ends with onRefreshComplete, a load-more page with
				// onRefreshComplete1.
				if (mCurrentPage1 == 0){
					lv_nearby_user.onRefreshComplete("最后更新: " + mUpdateDate);
				}else{
					lv_nearby_user.onRefreshComplete1("最后更新: " + mUpdateDate);
				}
			}else{
				lv_nearby_user.onRefreshComplete();
			}
			if (mAdpater1.getUserList() != null  && allcount > (mAdpater1.getUserList().size()) ) {
				mCurrentPage1++;
			}
		}else{
			if (mAdpater2.getUserList() == null || mCurrentPage2 == 0) {
				mAdpater2.setDataAndRefresh(list);
			} else {
				mAdpater2.notifyDataSetChanged();
			}
			if (lv_neighbor_user.getFooterViewsCount() > 0) {
				lv_neighbor_user.removeFooterView(more);
			}
			if (mAdpater2.getUserList() != null && allcount > mAdpater2.getUserList().size()) {
				lv_neighbor_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
			SharedPreferences.Editor mEditor = mPreferences.edit();
			mUpdateDate = mSdf.format(new Date());
			mEditor.putString(this.getClass().getSimpleName() + "-date",mUpdateDate).commit();
			if (mUpdateDate != null){
				if (mCurrentPage2 == 0){
					lv_neighbor_user.onRefreshComplete("最后更新: " + mUpdateDate);
				}else{
					lv_neighbor_user.onRefreshComplete1("最后更新: " + mUpdateDate);
				}
			}else{
				lv_neighbor_user.onRefreshComplete();
			}
			if (mAdpater2.getUserList() != null  && allcount > (mAdpater2.getUserList().size()) ) {
				mCurrentPage2++;
			}
		}
	}

	/**
	 * Swaps the footer text for the progress bar while the next page loads; onPostExecute swaps
	 * them back.
	 */
	protected void setMoreView() {
		if (tv_more_text != null && tv_more_text.isShown()) {
			tv_more_text.setVisibility(View.GONE);
		}
		pb_loading.setVisibility(View.VISIBLE);
	}
	
	public void changeDataType(int type){
		// Reloads lists and counts from the manager; initData also resets type, which the next
		// line overrides with the argument.
		initData();
		this.type = type;
		if (type==2) {
			lv_nearby_user.setVisibility(View.GONE);
			lv_neighbor_user.setVisibility(View.VISIBLE);
			if (lv_neighbor_user.getFooterViewsCount() > 0) {
				lv_neighbor_user.removeFooterView(more);
			}
			if (neighborUser != null  && mAllcount2 > (neighborUser.size()) ) {
				lv_neighbor_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
			mAdpater2.notifyDataSetChanged();
			// Resumes paging after the last page the manager stored.
			mCurrentPage2 = mApp.getUserItemManager().getPage2()+1;
			// The neighbor list also refreshes whenever it is empty; the nearby list refreshes
			// only on its first display.
			if (firstNeighborShow||null==neighborUser||neighborUser.size()<=0) {
				onRefresh();
			}
			firstNeighborShow=false;
		}else{
			lv_nearby_user.setVisibility(View.VISIBLE);
			lv_neighbor_user.setVisibility(View.GONE);
			if (lv_nearby_user.getFooterViewsCount() > 0) {
				lv_nearby_user.removeFooterView(more);
			}
			if (nearbyUser != null  && mAllcount1 > (nearbyUser.size()) ) {
				lv_nearby_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
			mAdpater1.notifyDataSetChanged();
			mCurrentPage1 = mApp.getUserItemManager().getPage1()+1;
			if (firstNearbyShow) {
				onRefresh();
			}
			firstNearbyShow=false;
			
		}
	}
	
    /**
     * Type "1" sends userid "0" with the device coordinates; any other type sends the user id and
     * the current user's L_xiaoqu_location1/2, each with its own page counter.
     */
    private Map<String, String> getParams(String type) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("keyword", "");
		params.put("city", mApp.getCurrentCity());
		params.put("pagesize", NeighborConstants.PAGESIZE);
		if (type.equals("1")) {
			params.put("userid", "0");
			params.put("location1", mApp.getX());
			params.put("location2", mApp.getY());
			params.put("page", mCurrentPage1+"");
		}else{
			params.put("userid", mApp.getUID());
			params.put("location1", mApp.getCurrentUser().L_xiaoqu_location1);
			params.put("location2", mApp.getCurrentUser().L_xiaoqu_location2);
			params.put("page", mCurrentPage2+"");
		}
		params.put("method", "list");
		params.put("type", type);
		return params;
	}
	private final class DataAsyncTask extends AsyncTask<Map<String, String>, Void, QueryResult<User>> {
		/**
		 * Fixed at construction so the response is routed to the list that asked for it.
		 */
		private int mType = 1;
		public DataAsyncTask(int type){
			mType=type;
		}
		@Override
		protected QueryResult<User> doInBackground(Map<String, String>... params) {
			QueryResult<User> queryResult = null;
			try {
				if (params[0] != null){
					queryResult = NetUtils.getQueryResultByPullXml("user.do", params[0], "user", User.class);
				}
				// Only non-empty pages are stored in the manager; the page number used is read
				// when the background work runs.
				if (queryResult!= null) {
					if (queryResult.getList() != null && queryResult.getList().size() > 0) {
						if (mType==1) {
							mApp.getUserItemManager().setNearbyUser(queryResult.getList(), mCurrentPage1, Integer.parseInt(queryResult.count));
						}else{
							mApp.getUserItemManager().setNeighborUser(queryResult.getList(), mCurrentPage2, Integer.parseInt(queryResult.count));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return queryResult;
		}

		@Override
		protected void onPostExecute(QueryResult<User> queryResult) {
			// Restores the footer text and hides the spinner first, whatever the outcome.
			if (tv_more_text != null && !tv_more_text.isShown()) {
				tv_more_text.setVisibility(View.VISIBLE);
			}
			pb_loading.setVisibility(View.GONE);
			if (isCancelled()) {
				if (mType==1) {
					lv_nearby_user.resetHeader();
				}else{
					lv_neighbor_user.resetHeader();
				}
			} else if (queryResult == null) {
				if (mType==1) {
					lv_nearby_user.resetHeader();
				}else{
					lv_neighbor_user.resetHeader();
				}
				toast(R.string.net_error);
			} else if ("2".equals(queryResult.result)) {
				if (mType==1) {
					lv_nearby_user.resetHeader();
				}else{
					lv_neighbor_user.resetHeader();
				}
				DialogView.login(mContext);
			} else if (!"1".equals(queryResult.result)) {
				if (mType==1) {
					lv_nearby_user.resetHeader();
				}else{
					lv_neighbor_user.resetHeader();
				}
				toast(R.string.net_error);
			} else if (queryResult.count != null && queryResult.getList() != null) {
				// An empty page still goes on to onRefreshComplete, so on page 0 it clears the
				// rows shown.
				if (queryResult.getList().size() <= 0) {
					toast("暂无信息");
					if (mType==1) {
						lv_nearby_user.resetHeader();
					}else{
						lv_neighbor_user.resetHeader();
					}
				}
				// A count that does not parse as an integer is ignored silently, leaving the list
				// unchanged.
				try {
					if (mType==1) {
						onRefreshComplete(queryResult.getList(), Integer.parseInt(queryResult.count),1);
					}else{
						onRefreshComplete(queryResult.getList(), Integer.parseInt(queryResult.count),2);
					}
				} catch (Exception e) {
				}
			}else {
				if (mType==1) {
					lv_nearby_user.resetHeader();
				}else{
					lv_neighbor_user.resetHeader();
				}
				toast(R.string.net_error);
			}
		}
	}
	
	/**
	 * 刷新位置
	 */
	
	private LocationAsyncTask2.ILocationListener iLocationListener=new LocationAsyncTask2.ILocationListener() {
		
		// Requires both longitude and latitude; they are saved under the "location" preference as
		// x and y and on the app before the fetch uses them in getParams.
		public void onLocationEnd(LocationInfo mLocationInfo) {
			if (mLocationInfo != null && mLocationInfo.getLongitude() != null && mLocationInfo.getLatitude() != null) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("x", mLocationInfo.getLongitude());
				map.put("y", mLocationInfo.getLatitude());
				new ShareUtils(mContext).setShareForMap("location", map);
				lv_nearby_user.prepareForRefresh();
				mApp.setX(mLocationInfo.getLongitude());
				mApp.setY(mLocationInfo.getLatitude());
				if (dataAsyncTask != null) {
					dataAsyncTask.cancel(true);
					dataAsyncTask = null;
				}
				dataAsyncTask = new DataAsyncTask(type);
				dataAsyncTask.execute(getParams(String.valueOf(type)));
			} else {
				// Without a fix no request is made; the header is closed and the user is told no
				// new data could be fetched.
				lv_nearby_user.onRefreshComplete();
				toast("定位失败，无法获取新数据");
			}
            //当应用程序第一次运行或在等陆界面登陆后进入附居时更新坐标
			if (isCreate && !Common.isNullOrEmpty(mApp.getUID()) && !"-1".equals(mApp.getUID()) && mApp.getCurrentUser() != null) {
				isCreate=false;
				new LoginUpdateTask().execute();
			}
		}
		
		// Shows the header in its locating state while LocationAsyncTask2 waits for a fix.
		public void onLocationBegin() {
			lv_nearby_user.prepareForRefresh1();
		}
	};

	/**
	 * 更新我最后一次在小区出没的坐标
	 * */
	private final class LoginUpdateTask extends AsyncTask<Void, Void,Result> {

		@Override
		protected Result doInBackground(Void... params) {
			Result result = null;
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("userid", mApp.getUID());
				paramsMap.put("location1", mApp.getX() + "");
				paramsMap.put("location2", mApp.getY() + "");
				paramsMap.put("method", "loginupdate");
				result = NetUtils.getBeanByPullXml("user.do",paramsMap, Result.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			// The greeting uses the nickname, falling back to L_name when the nickname is null or
			// empty.
			if (result != null) {
				String str = null;
				if (Common.isNullOrEmpty(mApp.getCurrentUser().L_nickname)) {
					str = mApp.getCurrentUser().L_name;
				} else {
					str = mApp.getCurrentUser().L_nickname;
				}
				// The last coordinates are recorded for any non-null result, whatever the result
				// code; with no fix yet they stay unknown (null).
				mApp.getCurrentUser().L_last_location1 = mApp.getX();
				mApp.getCurrentUser().L_last_location2 = mApp.getY();

				// Code "1" adds the popularity message, "0" greets plainly, and any other code
				// shows no toast.
				if ("1".equals(result.result)) {
					toast("欢迎回来，"+ str + ",人气+2");
				} else if ("0".equals(result.result)) {
					toast("欢迎回来，"+ str);
				}
			}
		}
	}
	
	/**
	 * Pulls type, both cached lists and both totals from the user item manager; called before the
	 * adapters are built and on every list switch.
	 */
	private void initData(){
		type = mApp.getUserItemManager().getType();
		
		nearbyUser = mApp.getUserItemManager().getNearbyUser();
		mAllcount1=mApp.getUserItemManager().getNearbyUserCount();
		
		neighborUser = mApp.getUserItemManager().getNeighborUser();
		mAllcount2=mApp.getUserItemManager().getNeighborUserCount();
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// A click on the shared footer loads the next page for the active list using its current
		// page counter.
		if ( view.equals(more) ){
			setMoreView();
			if (dataAsyncTask != null) {
				dataAsyncTask.cancel(true);
				dataAsyncTask = null;
			}
			dataAsyncTask = new DataAsyncTask(type);
			dataAsyncTask.execute(getParams(String.valueOf(type)));
		}else{//进入用户个人信息界面
			try {
			if (type==1) {
				Intent intent = new Intent(NearbyNeighborListActivity.this, UserInfoActivity.class);//进入用户个人信息
				// Click positions are shifted by one, so position 3 opens the user at index 2; any
				// exception, such as from index -1, is swallowed and nothing opens.
				if (mApp.getUserItemManager().getNearbyUser().size()>(position - 1)) {
					User user = mApp.getUserItemManager().getNearbyUser().get(position -1);
					if (user.L_nickname!=null&&!"".equals(user.L_nickname)) {
						intent.putExtra("nickname", user.L_nickname);
					}else{
						intent.putExtra("nickname", user.L_name);
					}
					intent.putExtra("userid", user.L_ID);
					startActivity(intent);
				}
			}else if (type==2) {
				if (mApp.getUserItemManager().getNeighborUser().size()>(position - 1)) {
					Intent intent = new Intent(NearbyNeighborListActivity.this, UserInfoActivity.class);//进入用户个人信息
					User user = mApp.getUserItemManager().getNeighborUser().get(position -1);
					if (user.L_nickname!=null&&!"".equals(user.L_nickname)) {
						intent.putExtra("nickname", user.L_nickname);
					}else{
						intent.putExtra("nickname", user.L_name);
					}
					intent.putExtra("userid", user.L_ID);
					startActivity(intent);
				}
			}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Position 1 is the first user row under that same one-position offset.
	 */
	public void selectFirstItem() {
		if (type==1) {
			lv_nearby_user.setSelection(1);
		}else if (type==2) {
			lv_neighbor_user.setSelection(1);
		}
	}
}
