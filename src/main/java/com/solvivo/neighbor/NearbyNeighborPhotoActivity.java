/*
 * Lists users with photos in two ListViews, one for nearby users (type 1) and one for neighbors
 * (type 2), showing one list at a time. The data is held in the application's UserItemManager. A
 * shared "more" footer stays on a list only while the total reported for it exceeds the users
 * loaded. Tapping the footer starts a DataAsyncTask that requests the next page from "user.do" and
 * stores it in the manager, then refreshes the adapter from the manager's list and decides whether
 * the footer stays. changeDataType sets the page counters from the manager's stored pages; until
 * it runs they stay 0.
 */
package com.solvivo.neighbor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.adpater.UserPhotoAdapter;
import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.neighbor.manager.UserItemManager;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.DialogView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 附近邻居中图片列表模式的Activity
 */
public class NearbyNeighborPhotoActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Adapters for the nearby (1) and neighbor (2) lists; the 1 and 2 suffixes on the fields below
	 * pair with them.
	 */
	protected UserPhotoAdapter mAdpater1;
	protected UserPhotoAdapter mAdpater2;
	/**
	 * Next page to request for each list, set in changeDataType and advanced after a load that
	 * still leaves users unloaded.
	 */
	protected int mCurrentPage1 = 0;
	protected int mCurrentPage2 = 0;
	/**
	 * Total user counts reported by the server, compared with the loaded size to decide whether
	 * the footer shows.
	 */
	protected int mAllcount1 = 0;
	protected int mAllcount2 = 0;
	protected TextView tv_more_text;
	protected ProgressBar pb_loading;
	/**
	 * One footer view, holding the "more" text and a loading spinner, used by both lists.
	 */
	protected View more;
	private List<User> nearbyUser;
	private List<User> neighborUser;
	protected ListView lv_nearby_user;
	protected ListView lv_neighbor_user;

	UserItemManager userItemManager;

	/**
	 * Which list is shown and loaded: 2 means neighbors, any other value nearby users.
	 */
	private int type = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_photo_list);
		setActivityType(NeighborConstants.NAVIGATION_TYPE_MAIN);
		userItemManager = mApp.getUserItemManager();
		lv_nearby_user = (ListView) findViewById(R.id.lv_nearby_user);
		lv_neighbor_user = (ListView) findViewById(R.id.lv_neighbor_user);
		if (nearbyUser == null) {
			nearbyUser = userItemManager.getNearbyUser();
		}
		if (neighborUser == null) {
			neighborUser = userItemManager.getNeighborUser();
		}
		mAllcount1 = userItemManager.getNearbyUserCount();
		mAllcount2 = userItemManager.getNeighborUserCount();
		mAdpater1 = new UserPhotoAdapter(nearbyUser, mContext, getWindowManager()
				.getDefaultDisplay().getWidth(),1);
		mAdpater2 = new UserPhotoAdapter(neighborUser, mContext, getWindowManager()
				.getDefaultDisplay().getWidth(),2);

		more = LayoutInflater.from(mContext).inflate(R.layout.more, null);
		tv_more_text = (TextView) more.findViewById(R.id.tv_more_text);
		pb_loading = (ProgressBar) more.findViewById(R.id.pb_loading);

		// Footers are added before setAdapter, which older Android versions require; each is then
		// removed and re-added only where more users remain.
		lv_nearby_user.addFooterView(more);
		lv_neighbor_user.addFooterView(more);
		lv_nearby_user.setAdapter(mAdpater1);
		lv_neighbor_user.setAdapter(mAdpater2);
		lv_nearby_user.setOnItemClickListener(this);
		lv_neighbor_user.setOnItemClickListener(this);

		// With a non-empty list the footer is kept only if the total exceeds what is loaded, for
		// example 25 against 10 loaded; an empty or null list keeps the footer added above.
		if (mAdpater1.getUserList() != null
				&& mAdpater1.getUserList().size() > 0) {
			if (lv_nearby_user.getFooterViewsCount() > 0) {
				lv_nearby_user.removeFooterView(more);
			}
			if (mAllcount1 > mAdpater1.getUserList().size()) {
				lv_nearby_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
		}
		if (mAdpater2.getUserList() != null
				&& mAdpater2.getUserList().size() > 0) {
			if (lv_neighbor_user.getFooterViewsCount() > 0) {
				lv_neighbor_user.removeFooterView(more);
			}
			if (mAllcount2 > mAdpater2.getUserList().size()) {
				lv_neighbor_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 切换附近邻居，邻居显示
	 */
	public void changeDataType(int type) {
		// initData reads the manager's type; the argument then replaces it, so the next page
		// loads into the list shown below.
		initData();
		this.type = type;
		if (type == 2) {
			lv_nearby_user.setVisibility(View.GONE);
			lv_neighbor_user.setVisibility(View.VISIBLE);
			if (this.mAdpater2 != null) {
				mAdpater2.setDataAndRefresh(neighborUser);
			}
			this.mAdpater2.notifyDataSetChanged();
			// The footer is removed, then re-added only for a non-empty list whose total exceeds
			// the loaded size; unlike onCreate, an empty list ends with no footer.
			if (lv_neighbor_user.getFooterViewsCount() > 0) {
				lv_neighbor_user.removeFooterView(more);
			}
			if (mAdpater2.getUserList() != null
					&& mAdpater2.getUserList().size() > 0
					&& mAllcount2 > mAdpater2.getUserList().size()) {
				lv_neighbor_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
				
			}
			// The next page is the manager's stored page plus one, for example stored 2 gives 3.
			mCurrentPage2 = userItemManager.getPage2()+1;
		} else {
			lv_nearby_user.setVisibility(View.VISIBLE);
			lv_neighbor_user.setVisibility(View.GONE);
			if(mAdpater1 != null){
				mAdpater1.setDataAndRefresh(nearbyUser);
			}
			this.mAdpater1.notifyDataSetChanged();
			if (lv_nearby_user.getFooterViewsCount() > 0) {
				lv_nearby_user.removeFooterView(more);
			}
			if (mAdpater1.getUserList() != null
					&& mAdpater1.getUserList().size() > 0
					&& mAllcount1 > mAdpater1.getUserList().size()) {
				lv_nearby_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
				
			}
			mCurrentPage1 = userItemManager.getPage1()+1;
		}
		
	}

	/**
	 * Replaces the type, both lists and both counts with the manager's current values.
	 */
	private void initData() {
		type = mApp.getUserItemManager().getType();
		nearbyUser = null;
		nearbyUser = mApp.getUserItemManager().getNearbyUser();
		mAllcount1 = mApp.getUserItemManager().getNearbyUserCount();
		neighborUser = null;
		neighborUser = mApp.getUserItemManager().getNeighborUser();
		mAllcount2 = mApp.getUserItemManager().getNeighborUserCount();
	}

	/**
	 * Builds the "list" request with an empty keyword, the current city and the page size. Type
	 * "1" sends user id "0", the app's X and Y as location1 and location2, and the nearby page.
	 * Any other type sends the user's id, the L_xiaoqu_location values and the neighbor page.
	 */
	private Map<String, String> getParams(String type) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("keyword", "");
		map.put("city", mApp.getCurrentCity());
		map.put("pagesize", NeighborConstants.PAGESIZE);
		if (type.equals("1")) {
			map.put("userid", "0");
			map.put("location1", mApp.getX());
			map.put("location2", mApp.getY());
			map.put("page", mCurrentPage1 + "");
		} else {
			map.put("userid", mApp.getUID());
			map.put("location1", mApp.getCurrentUser().L_xiaoqu_location1);
			map.put("location2", mApp.getCurrentUser().L_xiaoqu_location2);
			map.put("page", mCurrentPage2 + "");
		}
		map.put("method", "list");
		map.put("type", type);
		return map;
	}
	
	/**
	 * Swaps the footer text for the spinner while a page loads; onPostExecute swaps them back.
	 */
	protected void setMoreView() {
		if (null != tv_more_text && tv_more_text.isShown()) {
			tv_more_text.setVisibility(View.GONE);
		}
		pb_loading.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the footer reacts to clicks, so taps on user rows do nothing here; the load uses
		// the type of the list now shown.
		if (view.equals(more)) {
			setMoreView();
			new DataAsyncTask(type).execute(getParams(type+""));
		}
	}
	
	private final class DataAsyncTask extends
			AsyncTask<Map<String, String>, Void, QueryResult<User>> {
		/**
		 * The type is fixed when the task is created, so a switch during loading still stores and
		 * shows the results for the list that asked.
		 */
		private int mType = 1;
		
		public DataAsyncTask(int type){
			mType = type;
		}
		@Override
		protected QueryResult<User> doInBackground(Map<String, String>... params) {
			// Only a non-empty page is stored, with the page number used in the request and the
			// server's total. Any exception, including a count that is not a number, is printed
			// and the result obtained so far is still returned.
			QueryResult<User> queryResult = null;
			try {
				if (params[0] != null) {
					queryResult = NetUtils.getQueryResultByPullXml(
							"user.do", params[0], "user", User.class);
				}
				if (queryResult != null && queryResult.getList() != null
						&& queryResult.getList().size() > 0) {
					if(mType == 1){
						mApp.getUserItemManager().setNearbyUser(queryResult.getList(), mCurrentPage1, Integer.parseInt(queryResult.count));
					}else{
						mApp.getUserItemManager().setNeighborUser(queryResult.getList(), mCurrentPage2, Integer.parseInt(queryResult.count));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return queryResult;
		}

		@Override
		protected void onPostExecute(QueryResult<User> result) {
			// The text comes back and the spinner is hidden whatever the outcome.
			if (null != tv_more_text && !tv_more_text.isShown()) {
				tv_more_text.setVisibility(View.VISIBLE);
			}
			pb_loading.setVisibility(View.GONE);
			// Result codes: null means no response, "2" opens the login dialog, "1" is success,
			// and anything else is reported as a network error.
			if (result == null) {
				toast(R.string.net_error);
			} else if ("2".equals(result.result)) {
				DialogView.login(mContext);
			} else if ("1".equals(result.result)) {
				if (result.count == null || result.getList() == null) {
					toast(R.string.net_error);
					return;
				} else if (result.getList().size() <= 0) {
					toast("暂无信息");
				} else if(mType == 1){
					// The adapter takes the manager's list rather than result.getList(), so it
					// shows what doInBackground stored.
					mAdpater1.setDataAndRefresh(userItemManager.getNearbyUser());
					if (lv_nearby_user.getFooterViewsCount() > 0) {
						lv_nearby_user.removeFooterView(more);
					}
					// The footer returns and the page advances only while more users remain, for
					// example count "25" with 20 shown; with 20 of 20 the footer is gone and the
					// page stays the same.
					if (Integer.parseInt(result.count) > mAdpater1
							.getUserList().size()) {
						lv_nearby_user.addFooterView(more);
						tv_more_text.setVisibility(View.VISIBLE);
						mCurrentPage1++;
					}
					mAdpater1.notifyDataSetChanged();
				} else {
					// Same steps as the nearby branch, applied to the neighbor list and its page
					// counter.
					mAdpater2
							.setDataAndRefresh(userItemManager.getNeighborUser());
					if (lv_neighbor_user.getFooterViewsCount() > 0) {
						lv_neighbor_user.removeFooterView(more);
					}
					if (Integer.parseInt(result.count) > mAdpater2
							.getUserList().size()) {
						lv_neighbor_user.addFooterView(more);
						tv_more_text.setVisibility(View.VISIBLE);
						mCurrentPage2++;
					}
					mAdpater2.notifyDataSetChanged();
				}
			} else {
				toast(R.string.net_error);
				return;
			}
		}
	}
	
}
