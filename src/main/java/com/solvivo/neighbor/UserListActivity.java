/*
 * Base activity for paged, pull-to-refresh user lists. Subclasses supply three hooks: initData may
 * pre-fill mAdpater and mAllcount, refresh fetches page mCurrentPage, and isHeader picks setView
 * or setContentView. A pull resets paging to page 1, and the loaded data comes back through
 * onRefreshComplete, which replaces or appends rows. It keeps a "more" footer while the total
 * exceeds the rows loaded, advances the page, and saves a timestamp in SharedPreferences keyed by
 * the class's simple name.
 */
package com.solvivo.neighbor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.adpater.UserListAdapter;
import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Base class for paged, pull-to-refresh user lists.
 */

public abstract class UserListActivity extends BaseActivity implements
		PullToRefreshListView.OnRefreshListener, AdapterView.OnItemClickListener {
	protected PullToRefreshListView lv_user;
	protected View more;
	protected ProgressBar pb_loading;
	protected TextView tv_more_text;
	protected UserListAdapter mAdpater;
	/**
	 * mCurrentPage is the next page to request; it advances only while more rows remain on the
	 * server.
	 */
	protected int mCurrentPage = 1, mAllcount = 0;
	private SimpleDateFormat mSdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	protected SharedPreferences mPreferences;
	protected String mUpdateDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isHeader()){
			setView(R.layout.user_list);
		}else{
			setContentView(R.layout.user_list);
		}
		
		lv_user = (PullToRefreshListView) findViewById(R.id.lv_user);
		more = LayoutInflater.from(mContext).inflate(R.layout.more, null);
		tv_more_text = (TextView) more.findViewById(R.id.tv_more_text);
		pb_loading = (ProgressBar) more.findViewById(R.id.pb_loading);

		lv_user.setOnRefreshListener(this);
		initData();
		if (mAdpater == null) {
			mAdpater = new UserListAdapter(null, mContext);
		}
		lv_user.setAdapter(mAdpater);
		lv_user.setOnItemClickListener(this);
		
		mPreferences = mContext.getSharedPreferences("update-date",
				Context.MODE_PRIVATE);
		// A logged-in user (uid not null and not "-1") sees the last login date; otherwise the
		// per-class saved date is used.
		if (mApp.getUID() != null && !"-1".equals(mApp.getUID())) {
			mUpdateDate = mApp.getLastLoginDate();
		} else {
			mUpdateDate = mPreferences.getString(getClass().getSimpleName()
					+ "-date", null);
		}
		if (mUpdateDate != null) {
			if (mCurrentPage == 1) {
				lv_user.setLastUpdated("最后更新: " + mUpdateDate);
			} else {
				lv_user.setLastUpdated("最后更新: " +mUpdateDate);
			}
		}
		// Data preloaded by initData gets the same footer and page handling as a completed load,
		// e.g. mAllcount 45 with 20 rows adds the footer and moves to page 2.
		if (mAdpater.getUserList() != null) {
			// Removing the footer before re-adding it keeps at most one footer.
			if (lv_user.getFooterViewsCount() > 0) {
				lv_user.removeFooterView(more);
			}
			if (mAllcount > mAdpater.getUserList().size()) {
				lv_user.addFooterView(more);
				tv_more_text.setVisibility(View.VISIBLE);
			}
			if ((mAllcount > mAdpater.getUserList().size())) {
				mCurrentPage += 1;
			}
		}
	}

	/**
	 * Called in onCreate before the adapter is attached; may assign mAdpater.
	 */
	protected abstract void initData();

	protected abstract void refresh();
	
	protected abstract boolean isHeader();

	@Override
	public void onRefresh() {
		mCurrentPage = 1;
		refresh();
	}

	protected void onRefreshComplete(QueryResult<User> result) {
		// The footer text, the spinner and the header are reset on every outcome. Rows are passed
		// on only when the result isn't "0", count is present and the list is non-empty, with
		// count parsed as an int.
		if (tv_more_text != null && !tv_more_text.isShown()) {
			tv_more_text.setVisibility(View.VISIBLE);
		}
		pb_loading.setVisibility(View.GONE);
		lv_user.resetHeader();
		if (result != null && !"0".equals(result.result) && result.count != null) {
			if (result.getList() != null && result.getList().size() > 0)
				onRefreshComplete(result.getList(), Integer.parseInt(result.count));
		}
	}

	protected void onRefreshComplete(List<User> list, int allcount) {
		// Page 1 replaces the adapter's rows; any later page appends to them.
		if (mCurrentPage == 1) {
			mAdpater.setDataAndRefresh(list);
		} else {
			mAdpater.addDataAndRefresh(list);
		}

		if (lv_user.getFooterViewsCount() > 0) {
			lv_user.removeFooterView(more);
		}

		if (allcount > mAdpater.getUserList().size()) {
			lv_user.addFooterView(more);
			tv_more_text.setVisibility(View.VISIBLE);
		}

		// The completion time is formatted as yyyy-MM-dd HH:mm:ss, stored per subclass and shown
		// in the header.
		SharedPreferences.Editor editor = mPreferences.edit();
		mUpdateDate = mSdf.format(new Date());
		editor.putString(getClass().getSimpleName() + "-date", mUpdateDate)
				.commit();
		if (mUpdateDate != null) {
			if (mCurrentPage == 1) {
				lv_user.onRefreshComplete("最后更新: " + mUpdateDate);
			} else {
				lv_user.setLastUpdated("最后更新: " + mUpdateDate);
			}
		} else {
			lv_user.onRefreshComplete();
		}
		// E.g. allcount 45 with 40 rows loaded after page 2 moves mCurrentPage to 3.
		if ((allcount > mAdpater.getUserList().size())) {
			mCurrentPage += 1;
		}
	}

	/**
	 * Swaps the footer text for the spinner while the next page loads; onRefreshComplete swaps
	 * them back.
	 */
	protected void setMoreView() {
		if (tv_more_text != null && tv_more_text.isShown()) {
			tv_more_text.setVisibility(View.GONE);
		}
		pb_loading.setVisibility(View.VISIBLE);
	}

}
