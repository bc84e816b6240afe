/*
 * Hosts two pull-to-refresh user lists, a nearby list and a neighbor list, and keeps each list's
 * adapter, page counter and total count in sync with the data that arrives. Subclasses supply the
 * layout through initUI(), the adapters and starting counts through initData(), and the actual
 * loading through refresh(); they then report each result to onRefreshComplete(). That method
 * replaces or appends rows, shows the "more" footer while the total exceeds the loaded rows,
 * stores a timestamp in preferences, and advances the page counter. A single footer view and
 * progress bar are shared by both lists.
 */
package com.solvivo.neighbor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.adpater.UserListAdapter;
import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 附近用户与邻居用户两个列表
 */

public abstract class UserTabListActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener,
		AdapterView.OnItemClickListener {
	protected PullToRefreshListView lv_nearby_user;
	/**
	 * mAdpater1, mCurrentPage1 and mAllcount1 belong to lv_nearby_user; the fields ending in 2
	 * belong to lv_neighbor_user.
	 */
	protected UserListAdapter mAdpater1;
	protected UserListAdapter mAdpater2;
	protected int mCurrentPage1 = 0;
	protected int mCurrentPage2 = 0;
	protected int mAllcount1 = 0;
	protected int mAllcount2 = 0;
	protected ProgressBar pb_loading;
	protected TextView tv_more_text;
	/**
	 * One footer instance serves both lists, so tv_more_text and pb_loading change whichever list
	 * currently shows it.
	 */
	protected View more;
	private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected String mUpdateDate;
	protected SharedPreferences mPreferences;
	protected PullToRefreshListView lv_neighbor_user;
	protected UserListAdapter mAdpater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initUI() must set the content view before the findViewById calls, and initData() must
		// create both adapters before setAdapter and any getUserList() call below.
		initUI();
		lv_nearby_user = (PullToRefreshListView) findViewById(R.id.lv_nearby_user);
		lv_neighbor_user = (PullToRefreshListView) findViewById(R.id.lv_neighbor_user);

		more = LayoutInflater.from(mContext).inflate(R.layout.more, null);
		tv_more_text = (TextView) more.findViewById(R.id.tv_more_text);
		pb_loading = (ProgressBar) more.findViewById(R.id.pb_loading);

		lv_nearby_user.setOnRefreshListener(this);
		lv_neighbor_user.setOnRefreshListener(this);

		initData();

		lv_nearby_user.setAdapter(mAdpater1);
		lv_nearby_user.setOnItemClickListener(this);

		lv_neighbor_user.setAdapter(mAdpater2);
		lv_neighbor_user.setOnItemClickListener(this);

		mPreferences = mContext.getSharedPreferences("update-date", MODE_PRIVATE);
		// A missing UID or "-1" reads the date this subclass last saved under its simple class
		// name plus "-date"; otherwise the application's last login date is shown.
		if (mApp.getUID() == null || "-1".equals(mApp.getUID())) {
			mUpdateDate = mPreferences.getString(getClass().getSimpleName() + "-date", null);
		} else {
			mUpdateDate = mApp.getLastLoginDate();
		}

		if (mUpdateDate != null) {
			if (mCurrentPage1 == 1) {
				lv_nearby_user.setLastUpdated("最后更新: " + mUpdateDate);
				lv_neighbor_user.setLastUpdated("最后更新: " + mUpdateDate);
			} else {
				lv_neighbor_user.setLastUpdated("最后更新: " + mUpdateDate);
				lv_nearby_user.setLastUpdated("最后更新: " + mUpdateDate);
			}
		}

		// Removing the footer first keeps it from being added twice; with mAllcount1 = 45 and 20
		// rows loaded, the footer appears and the page counter moves on.
		if (mAdpater1.getUserList() != null) {
			if (lv_nearby_user.getFooterViewsCount() > 0) {
				lv_nearby_user.removeFooterView(more);
			}
			if (mAllcount1 > mAdpater1.getUserList().size()) {
				lv_nearby_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
			if (mAllcount1 > mAdpater1.getUserList().size()) {
				mCurrentPage1++;
			}

		}
		if (mAdpater2.getUserList() != null) {
			if (lv_neighbor_user.getFooterViewsCount() > 0) {
				lv_neighbor_user.removeFooterView(more);
			}
			if (mAllcount2 > mAdpater2.getUserList().size()) {
				lv_neighbor_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
			if (mAllcount2 > mAdpater2.getUserList().size()) {
				mCurrentPage2++;
			}

		}

	}

	protected abstract void initUI();

	protected abstract void initData();

	protected abstract boolean isHeader();

	@Override
	public void onRefresh() {
		// One listener serves both lists, so a pull on either list resets both counters before the
		// subclass reloads.
		mCurrentPage1 = 0;
		mCurrentPage2 = 0;
		refresh();
	}
	protected abstract void refresh() ;

	/**
	 * Swaps the footer's text for the spinner while a further page loads; pb_loading must already
	 * exist, so this runs only after onCreate.
	 */
	protected void setMoreView() {
		if (tv_more_text != null && tv_more_text.isShown()) {
			tv_more_text.setVisibility(View.GONE);
		}
		pb_loading.setVisibility(View.VISIBLE);
	}

	/**
	 * 刷新完成，日期更新，判断是否显示查看更多view
	 * 
	 * @param users
	 * @param allcount
	 * @param type
	 */
	protected void onRefreshComplete(List<User> users, int allcount, int type) {
		// type 1 updates the nearby list and any other value the neighbor list; a page counter of
		// 1 replaces the rows, and any other value appends them.
		if (type == 1) {
			if (mCurrentPage1 == 1) {
				mAdpater1.setDataAndRefresh(users);
			} else {
				mAdpater1.addDataAndRefresh(users);
			}
			if (lv_nearby_user.getFooterViewsCount() > 0) {
				lv_nearby_user.removeFooterView(more);
			}
			if (allcount > mAdpater1.getUserList().size()) {
				lv_nearby_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
			// commit() writes synchronously, and the key matches the one onCreate reads for a user
			// without a UID.
			SharedPreferences.Editor editor = mPreferences.edit();
			mUpdateDate = mSdf.format(new Date());
			editor.putString(getClass().getSimpleName() + "-date", mUpdateDate).commit();
			if (mUpdateDate != null) {
				// Only a first-page load closes the pull header; later pages just refresh the
				// label text.
				if (mCurrentPage1 == 1) {
					lv_nearby_user.onRefreshComplete("最后更新: " + mUpdateDate);
				} else {
					lv_nearby_user.setLastUpdated("最后更新: " + mUpdateDate);
				}
			} else {
				lv_nearby_user.onRefreshComplete();
			}
			// With allcount = 45, loads of 20, 20 and 5 rows advance the counter after the first
			// two only, and the third load leaves the footer off.
			if (allcount > mAdpater1.getUserList().size()) {
				mCurrentPage1++;
			}
		} else {
			if (mCurrentPage2 == 1) {
				mAdpater2.setDataAndRefresh(users);
			} else {
				mAdpater2.addDataAndRefresh(users);
			}
			if (lv_neighbor_user.getFooterViewsCount() > 0) {
				lv_neighbor_user.removeFooterView(more);
			}
			if (allcount > mAdpater2.getUserList().size()) {
				lv_neighbor_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
			SharedPreferences.Editor editor = mPreferences.edit();
			mUpdateDate = mSdf.format(new Date());
			editor.putString(getClass().getSimpleName() + "-date", mUpdateDate).commit();
			if (mUpdateDate != null) {
				if (mCurrentPage2 == 1) {
					lv_neighbor_user.onRefreshComplete("最后更新: " + mUpdateDate);
				} else {
					lv_neighbor_user.setLastUpdated("最后更新: " + mUpdateDate);
				}
			} else {
				lv_neighbor_user.onRefreshComplete();
			}
			if (allcount > mAdpater2.getUserList().size()) {
				mCurrentPage2++;
			}

		}

	}
}
