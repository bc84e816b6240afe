/*
 * Loads a paged list of communities (Storexiaoqu) from "xiaoqu.do" near the device position and
 * shows them with a tap-to-load-more footer. Every load runs in a new GetListTask, and a running
 * one is cancelled first so that only the newest task updates the list. page counts loaded pages.
 * It is reset in onPause, so each onResume replaces the list starting from page 0, while footer
 * taps append later pages. The search button stores the keyword and opens NearXQActicity; later
 * loads from this screen send that keyword too. Row taps open CommunityOfTAActivity for that
 * community.
 */
package com.solvivo.neighbor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.Storexiaoqu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchXQActivity extends BaseActivity {
	private Button btn_search_proj;
	private EditText et_search_proj;
	private ListView lv_search_proj;
	private String userid;
	private String city;
	private String x;
	private String y;
	private String keyword;
	/**
	 * Index of the next page to request; 0 means the next result replaces mlist instead of being
	 * appended to it.
	 */
	private int page;
	private LayoutInflater inflater;
	private View footerView;
	private ProgressBar moreProgressBar;
	private TextView moreTextView;
	private TextView iv_not_location_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_proj);
		setActivityType(NeighborConstants.NAVIGATION_TYPE_MAIN);
		lv_search_proj = (ListView) findViewById(R.id.lv_search_proj);
		inflater = LayoutInflater.from(this);
		footerView = inflater.inflate(R.layout.more, null);
		moreProgressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
		moreTextView = (TextView) footerView.findViewById(R.id.tv_more_text);
		btn_search_proj = (Button) findViewById(R.id.btn_search_proj);
		et_search_proj = (EditText) findViewById(R.id.et_search_proj);
		iv_not_location_image = (TextView) findViewById(R.id.iv_not_location_image);
		// Added before setAdapter; GetListTask.onPostExecute then removes the footer and adds it
		// back depending on whether more rows remain.
		lv_search_proj.addFooterView(footerView);
		mlist = new ArrayList<Storexiaoqu>();
		adapter = new MyAdapter();
		lv_search_proj.setAdapter(adapter);
		lv_search_proj.setOnItemClickListener(new ListClickListener());
		setProgressBg();
		btn_search_proj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The untrimmed text is checked and stored, so spaces count as input here.
				if (Common.isNullOrEmpty(et_search_proj.getText().toString())) {
					toast("请输入小区名称");
					return;
				}
				keyword = et_search_proj.getText().toString();
				Intent intent = new Intent();
				intent.setClass(SearchXQActivity.this, NearXQActicity.class);
				intent.putExtra("keyword", keyword);
				intent.putExtra("typeId", "5");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		// Cancelling keeps the older task from delivering its result, since AsyncTask skips
		// onPostExecute for a cancelled task.
		if (getListTask != null && !getListTask.isCancelled()) {
			getListTask.cancel(true);
		}

		getListTask = new GetListTask();
		getListTask.execute();
		super.onResume();
	}

	@Override
	protected void handleOnClickProgress() {
		super.handleOnClickProgress();
		if (getListTask != null && !getListTask.isCancelled()) {
			getListTask.cancel(true);
		}

		getListTask = new GetListTask();
		getListTask.execute();
	}

	@Override
	protected void onPause() {
		// Resetting here makes the reload started by the next onResume fetch page 0 and replace
		// the list.
		page = 0;
		super.onPause();
	}

	private class ListClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Footer taps load the next page, swapping the footer text for a spinner until
			// onPostExecute restores them.
			if (view.equals(footerView)) {
				if (footerView != null && footerView.isShown()) {
					moreTextView.setVisibility(View.GONE);
					moreProgressBar.setVisibility(View.VISIBLE);
				}
				if (getListTask != null && !getListTask.isCancelled()) {
					getListTask.cancel(true);
				}

				getListTask = new GetListTask();
				getListTask.execute();
			} else if (mlist != null && mlist.size() > 0 && mlist.get(position) != null) {
				Intent intent = new Intent();
				intent.setClass(SearchXQActivity.this, CommunityOfTAActivity.class);
				intent.putExtra("xiaoquId", mlist.get(position).L_ID);
				startActivity(intent);
			}
		}
	}

	MyAdapter adapter;
	GetListTask getListTask;
	List<Storexiaoqu> mlist;

	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads the mlist field on each call, so a list replaced in onPostExecute is picked up
			// after notifyDataSetChanged.
			return mlist.size();
		}

		@Override
		public Object getItem(int position) {
			return mlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.they_store_list_item, null);
				holder = new ViewHolder();
				holder.headpic = (ImageView) convertView.findViewById(R.id.img_store_list_item);
				holder.area = (TextView) convertView.findViewById(R.id.tv_store_list_item_title);
				holder.info = (TextView) convertView.findViewById(R.id.tv_store_list_item_area);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (mlist != null && mlist.get(position) != null) {
				if (!Common.isNullOrEmpty(mlist.get(position).L_xiaoqu))
					holder.area.setText(mlist.get(position).L_xiaoqu);
				else
					holder.area.setText("");
				// The info line shows only when both counts are present, for example "12人居住/3人收藏";
				// otherwise it is cleared.
				if (!Common.isNullOrEmpty(mlist.get(position).L_juzhu_count)
						&& !Common.isNullOrEmpty(mlist.get(position).L_shoucang_count))
					holder.info.setText(mlist.get(position).L_juzhu_count + "人居住/"
							+ mlist.get(position).L_shoucang_count + "人收藏");
				else
					holder.info.setText("");
				NeighborApplication
						.getSelf()
						.getPictrueManager()
						.download(Common.getImgPath(mlist.get(position).L_xiaoqu_photo, 128, 128), holder.headpic,
								R.drawable.a_image_loding);
			}
			return convertView;
		}

		public class ViewHolder {
			ImageView headpic;
			TextView area;
			TextView info;
		}
	}

	class GetListTask extends AsyncTask<Void, Void, QueryResult<Storexiaoqu>> {
		@Override
		protected void onPreExecute() {
			onPreExecuteProgress();
		}

		@Override
		protected QueryResult<Storexiaoqu> doInBackground(Void... voids) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", userid);
			// location1 takes the application's x coordinate and location2 its y coordinate; city
			// is always sent empty and type is fixed at "3".
			params.put("location1", NeighborApplication.getSelf().getX());
			params.put("location2", NeighborApplication.getSelf().getY());

			params.put("keyword", keyword);
			params.put("city", "");
			params.put("page", page + "");
			params.put("pagesize", NeighborConstants.PAGESIZE);
			params.put("method", "list");
			params.put("type", "3");
			// Any exception from the request or parsing is printed and becomes a null result,
			// which onPostExecute handles as a network failure.
			QueryResult<Storexiaoqu> result = null;
			try {
				result = NetUtils.getQueryResultByPullXml("xiaoqu.do", params, "xiaoqu", Storexiaoqu.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(QueryResult<Storexiaoqu> result) {
			/** listview的加载页面控制 */
			if (footerView != null && footerView.isShown()) {
				moreProgressBar.setVisibility(View.GONE);
				moreTextView.setVisibility(View.VISIBLE);
			}
			// The footer is removed after every load and added back while more rows remain or the
			// load failed.
			lv_search_proj.removeFooterView(footerView);
			if (result != null) {
				progressbg.setVisibility(View.GONE);
				// Only result "1" changes the list; other values leave the current rows in place and
				// give the footer back for a retry.
				if ("1".equals(result.result)) {
					if (result.getList() != null && result.getList().size() > 0) {
						if (page == 0) {
							mlist = result.getList();
						} else {
							mlist.addAll(result.getList());
						}
						// With ten rows per page and a count of "25", the footer comes back after
						// the first and second pages (10 and 20 rows) but not after the third (25
						// rows). page advances only when rows arrived.
						if (mlist.size() < Integer.parseInt(result.count)) {
							lv_search_proj.addFooterView(footerView);
						}
						page++;
					} else if (page == 0 && result.getList() != null && result.getList().size() == 0) {
						mlist = result.getList();
						iv_not_location_image.setVisibility(View.VISIBLE);
					}
					adapter.notifyDataSetChanged();
				} else {
					lv_search_proj.addFooterView(footerView);
				}
			} else {
				// A first-page failure goes to onPostExecuteProgress, whose click handler
				// handleOnClickProgress restarts the load. Later pages keep their rows, show a
				// toast and get the footer back for a retry.
				if (page == 0) {
					onPostExecuteProgress();
				} else {
					lv_search_proj.addFooterView(footerView);
					toast(R.string.net_error);
				}
			}
			super.onPostExecute(result);
		}
	}
}
