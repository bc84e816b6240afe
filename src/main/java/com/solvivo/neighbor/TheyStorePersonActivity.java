/*
 * Shows a paged list of users fetched from the server; the typeId extra selects which list is
 * requested and how the title reads, and a tap opens that user's profile. onCreate reads the
 * intent extras into fields that GetListTask sends on every request. Each successful non-empty
 * response replaces or extends mlist, advances page and hands the list to UserListAdapter. The
 * "more" footer is removed on every response and re-added only while more users remain, and
 * tapping it shows its spinner and loads the next page.
 */
package com.solvivo.neighbor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.adpater.UserListAdapter;
import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.DialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户列表（按 typeId 区分：收藏过、邻居、好友、找人等）
 */
public class TheyStorePersonActivity extends BaseActivity {
	private ListView lv_iWant;
	List<User> mlist ;
	UserListAdapter adpater;
	private int page;
	private View footerView;
	private TextView moreTextView;
	private ProgressBar moreProgressBar;
	private LayoutInflater inflater;
	private String userid;
	private String type;
	private String username;
	private String city;
	private String x;
	private String y;
	private String keyword;
	private TextView tv_nodata;
	private TextView tv_near_count;
	private LinearLayout ll_titlebar;
	private String xiaoquid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.iwantlist);
		// This title stays for types not handled below; types 2, 7, 3 and 4 replace it, so type 3
		// with nickname "abc" gives "abc的好友".
		setTitleBar("返回", "他们收藏过", null);
		lv_iWant = (ListView) findViewById(R.id.lv_iWant);
		ll_titlebar = (LinearLayout) findViewById(R.id.ll_titlebar);
		tv_near_count = (TextView) findViewById(R.id.tv_near_count);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		inflater = LayoutInflater.from(TheyStorePersonActivity.this);
		footerView = inflater.inflate(R.layout.more, null);
		moreProgressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
		moreTextView = (TextView) footerView.findViewById(R.id.tv_more_text);
		lv_iWant.addFooterView(footerView);
		mlist = new ArrayList<User>();
		adpater = new UserListAdapter(mlist,TheyStorePersonActivity.this);
		lv_iWant.setAdapter(adpater);
		lv_iWant.setOnItemClickListener(new ListClickListener());
		setProgressBg();
		Intent intent = getIntent();
		userid = intent.getStringExtra("userid");
		type = intent.getStringExtra("typeId");
		username = intent.getStringExtra("nickname");
		keyword = intent.getStringExtra("keyword");
		// The community id is read only for types 6 and 7, the same types for which the request
		// includes it.
		if("6".equals(type) || "7".equals(type)){
			xiaoquid = intent.getStringExtra("xiaoquId");
		}
        if("2".equals(type)){
        	// Coordinates are read only for type 2; for other types location1 and location2 are
        	// put into the request map as null.
        	x = intent.getStringExtra("x");
    		y = intent.getStringExtra("y");
    		setTitleBar("返回", username+"的邻居", null);
        }
        if("7".equals(type)){
        	setTitleBar("返回", "他们居住", null);
        }
        if("3".equals(type)){
        	setTitleBar("返回", username+"的好友", null);
        }
        if("4".equals(type)){
        	setTitleBar("返回", "找人", null);
        }
        city = intent.getStringExtra("cityname");

		new GetListTask().execute();

	}

	class GetListTask extends AsyncTask<Void, Void, QueryResult<User>> {
		@Override
		protected QueryResult<User> doInBackground(Void... params) {
			QueryResult<User> result = null;
			try {
				Map<String, String> maps = new HashMap<String, String>();
				maps.put("userid", userid);
				maps.put("location1", x);
				maps.put("location2", y);
				maps.put("keyword", keyword);
				maps.put("city", city);
				maps.put("page", page + "");
				maps.put("pagesize", NeighborConstants.PAGESIZE);
				maps.put("method", "list");
				maps.put("type", type);
				if("6".equals(type) || "7".equals(type)){
					maps.put("xiaoquid", xiaoquid);
				}
				
				result = NetUtils.getQueryResultByPullXml("user.do", maps,"user", User.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first page uses the full-screen progress; later pages rely on the footer
			// spinner that the click listener turns on.
			if (page == 0) {
				onPreExecuteProgress();
			}
		}

		@Override
		protected void onPostExecute(QueryResult<User> result) {
			if (footerView != null && footerView.isShown()) {
				moreProgressBar.setVisibility(View.GONE);
				moreTextView.setVisibility(View.VISIBLE);
			}
			lv_iWant.removeFooterView(footerView);
			if (result != null) {
				progressbg.setVisibility(View.GONE);
				if ("1".equals(result.result)) {
					// For type 4 the banner shows the server's total and the keyword, as in
					// "找到8个人-" followed by the keyword, and it is rewritten on every successful
					// page.
					if("4".equals(type)) {
						ll_titlebar.setVisibility(View.VISIBLE);
						tv_near_count.setText("找到" + result.count + "个人-" + keyword);
					}
					if (result.getList() != null && result.getList().size() > 0) {
						if (page == 0) {
							mlist = result.getList();
						} else {
							mlist.addAll(result.getList());					
						}
						// The footer returns only while fewer users are held than the server's
						// total. With a total of 30, it comes back when 20 are held and stays off
						// once 30 are held.
						if (mlist.size() < Integer.parseInt(result.count)) {
							lv_iWant.addFooterView(footerView);
						}
						page++;
						// Passes the current list, which on the first page is the response's own
						// list rather than the one given to the adapter at construction.
						adpater.setDataAndRefresh(mlist);
					} else if (page == 0 && result.getList() != null
							&& result.getList().size() == 0) {
						tv_nodata.setVisibility(View.VISIBLE);
					}
				} else if ("2".equals(result.result)) {
					// Status 2 opens the login dialog. Any other non-success status leaves the
					// footer off.
					DialogView.loginDialog(mContext);
				}
			} else {
				if (page == 0) {
					onPostExecuteProgress();
				} else {
					// A failed later page only shows a toast; the footer was removed above and is
					// not restored here.
					toast(R.string.net_error);
				}
			}
			super.onPostExecute(result);
		}
	}

	private class ListClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (view.equals(footerView)) {
				// Switches the footer to its spinner while the next page loads; onPostExecute
				// switches it back to text.
				if (footerView != null && footerView.isShown()) {
					moreTextView.setVisibility(View.GONE);
					moreProgressBar.setVisibility(View.VISIBLE);
				}
				new GetListTask().execute();
			} else if (mlist != null && mlist.size() > 0
					&& mlist.get(position) != null) {
				String nickname;
				// Falls back to L_name when no nickname is set, and the profile screen receives
				// that value instead.
				if (Common.isNullOrEmpty(mlist.get(position).L_nickname)) {
					nickname = mlist.get(position).L_name;
				} else {
					nickname = mlist.get(position).L_nickname;
				}
				Intent intent = new Intent();
				intent.setClass(TheyStorePersonActivity.this,
						UserInfoActivity.class);
				intent.putExtra("userid", mlist.get(position).L_ID);
				intent.putExtra("nickname", nickname);
				startActivity(intent);
			}
		}

	}

	@Override
	protected void handleOnClickProgress() {
		// Retries with the unchanged page counter, which is still 0 after a failed first load.
		new GetListTask().execute();
		super.handleOnClickProgress();
	}

}
