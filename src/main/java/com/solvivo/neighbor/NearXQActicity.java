/*
 * Shows a paged list of Storexiaoqu entries fetched from "xiaoqu.do", either near given
 * coordinates or matching a keyword, and opens CommunityOfTAActivity for a tapped row. onCreate
 * reads the intent extras into fields and starts the first GetListTask. Each task sends the
 * current page and, on a non-empty reply, fills mlist and advances page. The list footer doubles
 * as the load-more control: onPostExecute removes it and adds it back only while rows remain or a
 * load failed, and tapping it starts the next task.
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

/**
 * 周边小区
 */
public class NearXQActicity extends BaseActivity {
	private String keyword;
	private String type;
	private String xiaoquid;
	private String x;
	private String y;
	private String city;
	private String userid;

	/**
	 * Zero-based index of the next page to request. It grows only after a page that returned rows,
	 * so a failed or empty load retries the same page. Page 0 also selects the full-screen
	 * progress and retry views.
	 */
	private int page = 0;

	private TextView tv_near_count, iv_nodata_image;
	private ListView lv_near_xiaoqu;
	private LayoutInflater inflater;
	private View footerView;
	private ProgressBar moreProgressBar;
	private TextView moreTextView;
	/**
	 * Rows read by MyAdapter. The first page replaces this reference instead of filling it, which
	 * works because the adapter reads the field on every call.
	 */
	List<Storexiaoqu> mlist;
	MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.near_xiaoqu);
		Intent intent = getIntent();
		keyword = intent.getStringExtra("keyword");
		// An empty keyword selects one title and any keyword the other; the keyword is also sent
		// as a request parameter.
		if (Common.isNullOrEmpty(keyword))
			setTitleBar("返回", "周边小区", null);
		else
			setTitleBar("返回", "找小区", null);

		type = intent.getStringExtra("typeId");
		// Coordinates are read only for type "4"; for other types x and y stay null and go into
		// the request as null.
		if ("4".equals(type)) {
			x = intent.getStringExtra("x");
			y = intent.getStringExtra("y");
		}
		xiaoquid = intent.getStringExtra("xiaoquId");
		tv_near_count = (TextView) findViewById(R.id.tv_near_count);
		lv_near_xiaoqu = (ListView) findViewById(R.id.lv_near_xiaoqu);
		iv_nodata_image = (TextView) findViewById(R.id.iv_nodata_image);

		inflater = LayoutInflater.from(this);
		footerView = inflater.inflate(R.layout.more, null);
		moreProgressBar = (ProgressBar) footerView
				.findViewById(R.id.pb_loading);
		moreTextView = (TextView) footerView.findViewById(R.id.tv_more_text);

		// The footer is added before setAdapter, the order that ListView on older platform
		// releases requires for footers to show.
		lv_near_xiaoqu.addFooterView(footerView);

		mlist = new ArrayList<Storexiaoqu>();
		adapter = new MyAdapter();
		lv_near_xiaoqu.setAdapter(adapter);
		lv_near_xiaoqu.setOnItemClickListener(new ListClickListener());
		setProgressBg();
		new GetListTask().execute();
	}

	/**
	 * Retrying from the full-screen error view reloads the current page, which is 0 when only the
	 * first load has failed.
	 */
	@Override
	protected void handleOnClickProgress() {
		new GetListTask().execute();
		super.handleOnClickProgress();
	}

	class GetListTask extends AsyncTask<Void, Void, QueryResult<Storexiaoqu>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Later pages show progress in the footer instead, switched on by the footer click
			// handler.
			if (page == 0) {
				onPreExecuteProgress();
			}
		}

		@Override
		protected QueryResult<Storexiaoqu> doInBackground(Void... params) {
			QueryResult<Storexiaoqu> queryResult = null;
			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("userid", userid);
			maps.put("location1", x);
			maps.put("location2", y);
			maps.put("keyword", keyword);
			maps.put("city", "");
			maps.put("page", page + "");
			maps.put("pagesize", NeighborConstants.PAGESIZE);
			maps.put("method", "list");
			maps.put("type", type);
			maps.put("xiaoquid", xiaoquid);
			// Any exception is printed and becomes a null result, which onPostExecute handles as a
			// network failure.
			try {
				queryResult = NetUtils.getQueryResultByPullXml("xiaoqu.do",
						maps, "xiaoqu", Storexiaoqu.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return queryResult;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(QueryResult<Storexiaoqu> result) {

			if (footerView != null && footerView.isShown()) {
				moreProgressBar.setVisibility(View.GONE);
				moreTextView.setVisibility(View.VISIBLE);
			}
			// The footer is always removed here and re-added below while rows remain or a load
			// failed, so its presence means a page can be requested.
			lv_near_xiaoqu.removeFooterView(footerView);
			if (result != null) {
				progressbg.setVisibility(View.GONE);
				// A result of "1" marks success. Only types "5" and "4" update the count label;
				// other types leave it unchanged.
				if ("1".equals(result.result)) {
					if ("5".equals(type)) {
						tv_near_count
								.setText("找到" + result.count + "个小区-" + keyword);
					} else if ("4".equals(type)) {
						tv_near_count.setText("共" + result.count + "个小区");
					}

					if (result.getList() != null && result.getList().size() > 0) {
						if (page == 0) {
							mlist = result.getList();
						} else {
							mlist.addAll(result.getList());
						}
						// Example: with count "25" and 10 rows per page, mlist holds 20 after two
						// pages, so the footer returns. The third page brings the total to 25, the
						// footer stays off, and paging ends.
						if (mlist.size() < Integer.parseInt(result.count)) {
							lv_near_xiaoqu.addFooterView(footerView);
						}

						page++;
						adapter.notifyDataSetChanged();
					} else if (page == 0 && result.getList() != null
							&& result.getList().size() == 0) {// 第一页没有数据时，显示空内容视图
						iv_nodata_image.setVisibility(View.VISIBLE);
					}

				} else {
					// A refused page gets the footer back for a retry.
					lv_near_xiaoqu.addFooterView(footerView);
				}
			} else {
				// With no response, the first page falls back to the retry view, while later pages
				// toast, keep the rows already shown and get the footer back for a retry.
				if (page == 0) {
					onPostExecuteProgress();
				} else {
					lv_near_xiaoqu.addFooterView(footerView);
					toast(R.string.net_error);
				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 列表点击监听器
	 */
	private class ListClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer sits at position mlist.size(), so it is matched by view before mlist is
			// indexed.
			if (view.equals(footerView)) {
				if (footerView != null && footerView.isShown()) {
					moreTextView.setVisibility(View.GONE);
					moreProgressBar.setVisibility(View.VISIBLE);
				}
				new GetListTask().execute();
			} else {
				// With no header views, list positions equal mlist indices; the tapped row's L_ID
				// is passed on as "xiaoquId".
				if (mlist != null && mlist.size() > 0
						&& mlist.get(position) != null) {
					Intent intent = new Intent();
					intent.setClass(NearXQActicity.this,
							CommunityOfTAActivity.class);
					intent.putExtra("xiaoquId", mlist.get(position).L_ID);
					startActivity(intent);
				}
			}
		}

	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// Counts only mlist, because ListView adds the footer row itself through its wrapping
			// adapter.
			return mlist.size();
		}

		public Object getItem(int position) {
			return mlist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated and its views cached in a ViewHolder tag only once; recycled rows
			// read the holder back.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.they_store_list_item,
						null);
				holder = new ViewHolder();

				holder.headpic = (ImageView) convertView
						.findViewById(R.id.img_store_list_item);
				holder.area = (TextView) convertView
						.findViewById(R.id.tv_store_list_item_title);
				holder.info = (TextView) convertView
						.findViewById(R.id.tv_store_list_item_area);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both text fields are set on every branch, so a recycled row never keeps text from an
			// earlier entry. The info line needs both counts to be non-empty.
			if (mlist != null && mlist.get(position) != null) {

				if (!Common.isNullOrEmpty(mlist.get(position).L_xiaoqu))
					holder.area.setText(mlist.get(position).L_xiaoqu);
				else
					holder.area.setText("");
				if (!Common.isNullOrEmpty(mlist.get(position).L_juzhu_count)
						&& !Common.isNullOrEmpty(mlist.get(position).L_shoucang_count))
					holder.info.setText(mlist.get(position).L_juzhu_count
							+ "人居住/" + mlist.get(position).L_shoucang_count
							+ "人收藏");
				else
					holder.info.setText("");
				// The photo is requested at 128 by 128 through the application's picture manager,
				// with the loading drawable shown until it arrives.
				NeighborApplication
						.getSelf()
						.getPictrueManager()
						.download(
								Common.getImgPath(
										mlist.get(position).L_xiaoqu_photo,
										128, 128), holder.headpic,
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
}
