/*
 * Shows, page by page, the communities a given user has favourited, fetched from the server and
 * opened on tap. onCreate reads the user id, wires MyAdapter and a "more" footer to the list, and
 * starts the first GetListTask. Each task run asks for the current page; on a non-empty success it
 * replaces or extends mlist, advances page and refreshes the adapter. The footer is the paging
 * control: it is removed on every response and re-added only when more rows remain or a retry is
 * needed, and tapping it runs the next task.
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
import com.solvivo.util.common.UtilLog;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.Storexiaoqu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 他们收藏的小区
 */
public class TheyStoreActivity extends BaseActivity {
	private ListView lv_iWant;
	/**
	 * Shared by the adapter, the task and the click listener. The adapter reads this field on
	 * every call, so replacing it on the first page is seen after notifyDataSetChanged.
	 */
	List<Storexiaoqu> mlist = new ArrayList<Storexiaoqu>();
	MyAdapter adapter;
	/**
	 * Zero-based page to request next. It starts at 0 and rises only after a non-empty successful
	 * page. A value of 0 also marks the first load, which drives the full-screen progress and the
	 * list replacement.
	 */
	private int page;
	private View footerView;
	private TextView moreTextView;
	private ProgressBar moreProgressBar;
	private LayoutInflater inflater;
	private String userid;
	private String city;
	private String x;
	private String y;
	private String keyword;
	private TextView tv_nodata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.iwantlist);
		setTitleBar("返回", "收藏的小区", null);
		lv_iWant = (ListView) findViewById(R.id.lv_iWant);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		inflater = LayoutInflater.from(TheyStoreActivity.this);
		footerView = inflater.inflate(R.layout.more, null);
		moreProgressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
		moreTextView = (TextView) footerView.findViewById(R.id.tv_more_text);
		// The footer is added before setAdapter because older platform versions refuse footers
		// once an adapter is set.
		lv_iWant.addFooterView(footerView);
		adapter = new MyAdapter();
		lv_iWant.setAdapter(adapter);
		lv_iWant.setOnItemClickListener(new ListClickListener());
		Intent intent = getIntent();
		userid = intent.getStringExtra("userid");
		setProgressBg();
		new GetListTask().execute();

	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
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
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.they_store_list_item, null);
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
			UtilLog.e("url",mlist.size()+"");

			if (mlist != null && mlist.get(position) != null) {
				if(!Common.isNullOrEmpty(mlist.get(position).L_xiaoqu))
					holder.area.setText(mlist.get(position).L_xiaoqu);
				else
					holder.area.setText("");
				// The counts show only when both are present, so 12 and 3 give "12人居住/3人收藏".
				// Otherwise the text is cleared so that a recycled row keeps no stale value.
				if(!Common.isNullOrEmpty(mlist.get(position).L_juzhu_count)&& !Common.isNullOrEmpty(mlist.get(position).L_shoucang_count))
					holder.info.setText(mlist.get(position).L_juzhu_count+"人居住/"+mlist.get(position).L_shoucang_count + "人收藏");
				else
					holder.info.setText("");
				// Requests a 128 by 128 image for the row, with a loading drawable shown
				// meanwhile.
				NeighborApplication.getSelf().getPictrueManager()
						.download(Common.getImgPath(mlist.get(position).L_xiaoqu_photo, 128, 128), holder.headpic,R.drawable.a_image_loding);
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
		protected QueryResult<Storexiaoqu> doInBackground(Void... params) {
			QueryResult<Storexiaoqu> result = null;
			try {
				// Location, keyword and city go out empty and type is fixed at 2; only userid and
				// page vary between calls.
				Map<String, String> maps = new HashMap<String, String>();
				maps.put("userid", userid);
				maps.put("location1", "");
				maps.put("location2", "");
				maps.put("keyword", "");
				maps.put("city", "");
				maps.put("page", page + "");
				maps.put("pagesize", NeighborConstants.PAGESIZE);
				maps.put("method", "list");
				maps.put("type", "2");
				
				result = NetUtils.getQueryResultByPullXml("xiaoqu.do", maps,"xiaoqu", Storexiaoqu.class);
			} catch (Exception e) {
				// Any failure is swallowed and null is returned, which onPostExecute treats as a
				// network error.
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
			// Only the first page uses the full-screen progress; later pages rely on the footer.
			if (page == 0) {
				onPreExecuteProgress();
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(QueryResult<Storexiaoqu> result) {
			// The footer is reset to its text state and taken off the list before the outcome
			// decides whether it comes back.
			if (footerView != null && footerView.isShown()) {
				moreProgressBar.setVisibility(View.GONE);
				moreTextView.setVisibility(View.VISIBLE);
			}
			lv_iWant.removeFooterView(footerView);
			if (result != null) {
				progressbg.setVisibility(View.GONE);
				if ("1".equals(result.result)) {
					if (result.getList() != null && result.getList().size() > 0) {
						if (page == 0) {
							mlist = result.getList();
						} else {
							mlist.addAll(result.getList());					
						}
						// The footer returns only while fewer rows are held than the server's
						// total. With a total of 45, it is re-added after 20 rows are loaded and
						// stays off once 45 are held.
						if (mlist.size() < Integer.parseInt(result.count)) {
							lv_iWant.addFooterView(footerView);
						}
						page++;
						adapter.notifyDataSetChanged();
					} else if (page == 0 && result.getList() != null
							&& result.getList().size() == 0) {
						// An empty first page shows the no-data text. An empty later page leaves
						// the footer removed, which ends paging.
						tv_nodata.setVisibility(View.VISIBLE);
					}
				} else {
					// A non-success status puts the footer back so the user can tap to retry the
					// same page.
					lv_iWant.addFooterView(footerView);
				}
			} else {
				// With no response, the first page falls back to the base progress view's error
				// state, from which handleOnClickProgress retries. Later pages restore the footer
				// and show a toast.
				if (page == 0) {
					onPostExecuteProgress();
				} else {
					lv_iWant.addFooterView(footerView);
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
			// A footer tap fetches whatever page the counter holds. Other positions index mlist
			// directly, since the footer sits after all data rows.
			if (view.equals(footerView)) {
				new GetListTask().execute();
			} else if (mlist != null && mlist.size() > 0
					&& mlist.get(position) != null) {
				Intent intent = new Intent();
				intent.setClass(TheyStoreActivity.this,
						CommunityOfTAActivity.class);
				intent.putExtra("xiaoquId", mlist.get(position).L_ID);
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
