/*
 * Shows a paged list of the communities a user has bookmarked, and lets each row be unbookmarked.
 * onResume resets page to 0 and starts GetListTask, and tapping the footer fetches the next page.
 * Each fetch replaces mlist on page 0 or appends to it on later pages, then advances page and
 * re-adds the footer while fewer rows are loaded than the server's count. MyAdapter renders mlist,
 * and each row's button confirms before running DeleteStoreTask, which drops the matching rows on
 * success. The static state flag blocks repeated item taps until a fetch ends, onResume runs or a
 * detail screen opens.
 */
package com.solvivo.neighbor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.solvivo.util.entity.Result;
import com.solvivo.util.entity.Storexiaoqu;
import com.solvivo.util.view.DialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MyStoreActivity 展示用户收藏的小区列表
 */

public class MyStoreActivity extends BaseActivity {

	private ListView lv_iWant;
	private String userid, username;
	MyAdapter adapter;
	private TextView tv_nodata;
	private LayoutInflater inflater;
	private View footerView;
	/**
	 * Each new fetch cancels this one first, and a cancelled AsyncTask does not get onPostExecute,
	 * so only the newest fetch changes the list.
	 */
	private GetListTask current;
	private String x, y, keyword, city;
	private ProgressBar moreProgressBar;
	private TextView moreTextView;
	/**
	 * Zero-based index of the next page to request. Page 0 replaces the list and uses the
	 * full-screen progress, while later pages append to it.
	 */
	private int page = 0;

	List<Storexiaoqu> mlist;
	/**
	 * Static, so its value is shared by every instance of this activity.
	 */
	public static boolean state = false;
	private ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.iwantlist);

		lv_iWant = (ListView) findViewById(R.id.lv_iWant);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		inflater = LayoutInflater.from(this);
		footerView = inflater.inflate(R.layout.more, null);
		moreProgressBar = (ProgressBar) footerView
				.findViewById(R.id.pb_loading);
		moreTextView = (TextView) footerView.findViewById(R.id.tv_more_text);
		// The footer doubles as the "load more" row. GetListTask removes it before applying each
		// result and adds it back only when another page or a retry is possible.
		lv_iWant.addFooterView(footerView);
		setProgressBg();

		mlist = new ArrayList<Storexiaoqu>();

		adapter = new MyAdapter();
		lv_iWant.setAdapter(adapter);
		lv_iWant.setOnItemClickListener(new ListClickListener());
		Intent intent = getIntent();
		userid = intent.getStringExtra("userid");
		username = intent.getStringExtra("nickname");
		setTitleBar("返回", username + "收藏的小区", null);

	}

	@Override
	protected void handleOnClickProgress() {
		// A retry from the full-screen progress view refetches using the current page value.
		if (current != null && !current.isCancelled())
			current.cancel(true);
		current = new GetListTask();
		current.execute();
		super.handleOnClickProgress();
	}

	@Override
	protected void onResume() {
		// Returning to this screen starts over from page 0, so the refetched first page replaces
		// whatever was loaded before.
		state = false;
		page = 0;
		if (current != null && !current.isCancelled())
			current.cancel(true);
		current = new GetListTask();
		current.execute();
		super.onResume();
	}

	private class DeleteStoreTask extends AsyncTask<Void, Void, Result> {
		private String xiaoquId;

		public DeleteStoreTask(String xiaoquId) {
			this.xiaoquId = xiaoquId;
		}

		@Override
		protected Result doInBackground(Void... arg0) {
			Result result = null;
			Map<String, String> map = new HashMap<String, String>();
			map.put("userid", userid);
			map.put("xiaoquid", xiaoquId);
			// The unbookmark request is this "add" call with type "0", keyed by the user and the
			// community id.
			map.put("method", "add");
			map.put("type", "0");
			try {
				result = NetUtils.getBeanByPullXml("shoucang.do", map,
						Result.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			dialog.dismiss();
			if (result != null) {
				if ("1".equals(result.result)) {
					// The row is found by its community, as other rows may have gone since it was bound.
					for (int i = mlist.size() - 1; i >= 0; i--) {
						if (xiaoquId.equals(mlist.get(i).L_ID)) mlist.remove(i);
					}
					toast("取消收藏成功");
					// After a removal the footer is dropped, so no further page is offered until
					// the next fetch.
					lv_iWant.removeFooterView(footerView);
					adapter.notifyDataSetChanged();

					// Removing the last row shows the no-data label.
					if (mlist.size() == 0) {
						tv_nodata.setVisibility(View.VISIBLE);
					}

				} else if ("0".equals(result.result)) {
					toast("取消收藏失败");

				} else if ("2".equals(result.result)) {
					DialogView.loginDialog(MyStoreActivity.this);
				}
			} else {
				toast("网络异常，请重试!");
			}

		}

		@Override
		protected void onPreExecute() {
			if (dialog != null) {
				dialog.cancel();
				dialog = null;
			}
			dialog = new ProgressDialog(MyStoreActivity.this);
			dialog.setCancelable(true);
			dialog.setMessage("处理中...");
			if (dialog.isShowing()) {
				dialog.dismiss();
			} else {
				dialog.show();
			}
			super.onPreExecute();
		}
	}

	class GetListTask extends AsyncTask<Void, Void, QueryResult<Storexiaoqu>> {

		@Override
		protected void onPreExecute() {
			// Only the first page shows the full-screen progress; later pages rely on the footer's
			// own progress bar.
			if (page==0){
			onPreExecuteProgress();
			}
			super.onPreExecute();
		}

		@Override
		protected QueryResult<Storexiaoqu> doInBackground(Void... arg0) {
			QueryResult<Storexiaoqu> itemList = null;
			Map<String, String> map = new HashMap<String, String>();

			map.put("userid", userid);
			map.put("location1", "");
			map.put("location2", "");
			map.put("keyword", "");
			map.put("city", "");
			// The page index is sent as text, for example "2" for the third page.
			map.put("page", ""+page);
			map.put("pagesize", NeighborConstants.PAGESIZE);
			map.put("method", "list");
			map.put("type", "2");

			try {
				itemList = NetUtils
						.getQueryResultByPullXml("xiaoqu.do", map, "xiaoqu",
								Storexiaoqu.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return itemList;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(QueryResult<Storexiaoqu> result) {

			// The footer's spinner is swapped back to its text only while the footer is on screen.
			if (footerView != null && footerView.isShown()) {
				moreProgressBar.setVisibility(View.GONE);
				moreTextView.setVisibility(View.VISIBLE);
			}
			lv_iWant.removeFooterView(footerView);
			if (result != null) {
				
				progressbg.setVisibility(View.GONE);
				if ("1".equals(result.result)) {
					// A non-empty page is loaded and page advances. An empty later page leaves
					// page unchanged, so the same page is requested again next time.
					if (result.getList() != null && result.getList().size() > 0) {

						if (page == 0) {
							mlist = result.getList();
							tv_nodata.setVisibility(View.GONE);
						} else {
							mlist.addAll(result.getList());
						}
						// With a count of "25" and pages of 10 rows, the list holds 20 rows after
						// two pages, so the footer returns. After the third page it holds 25 and
						// the footer stays off.
						if(mlist.size()<Integer.parseInt(result.count)){
						  lv_iWant.addFooterView(footerView);
						}

						page++;

					} else if (page == 0 && result.getList() != null
							&& result.getList().size() == 0) {
						mlist = result.getList();
						tv_nodata.setVisibility(View.VISIBLE);
					}
					adapter.notifyDataSetChanged();

				} else if ("2".equals(result.result)) {
					DialogView.loginDialog(MyStoreActivity.this);
				}
				// A refused page gets the footer back for a retry.
				if (!"1".equals(result.result)) {
					lv_iWant.addFooterView(footerView);
				}
			} else {
				// With the full-screen progress still up, the failure goes to
				// onPostExecuteProgress; otherwise it is shown as a toast and the footer comes back
				// for a retry.
				if (progressbg != null && progressbg.isShown()) {
					onPostExecuteProgress();
				} else {
					lv_iWant.addFooterView(footerView);
					toast(R.string.net_error);
				}
			}
			// The flag is cleared on every completed fetch, success or failure, which unlocks item
			// taps.
			state = false;
			super.onPostExecute(result);
		}
	}

	class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads the mlist field on every call, so a list reassigned by GetListTask is picked
			// up at the next notifyDataSetChanged.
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when there is none to reuse. A reused view keeps its
			// ViewHolder in the tag, so the child lookups are skipped.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_store_list_item,
						null);
				holder = new ViewHolder();
				holder.headpic = (ImageView) convertView
						.findViewById(R.id.img_store_list_item);
				holder.area = (TextView) convertView
						.findViewById(R.id.tv_store_list_item_title);
				holder.info = (TextView) convertView
						.findViewById(R.id.tv_store_list_item_area);
				holder.btn = (ImageView) convertView
						.findViewById(R.id.btn_store_list_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mlist != null && mlist.get(position) != null) {
				if (!Common.isNullOrEmpty(mlist.get(position).L_xiaoqu)) {
					holder.area.setText(mlist.get(position).L_xiaoqu);
				} else {
					holder.area.setText("");
				}
				// The second line appears only when both counts are present, for example
				// "12人居住/3人收藏"; otherwise it is blank.
				if (!Common.isNullOrEmpty(mlist.get(position).L_juzhu_count)
						&& !Common.isNullOrEmpty(mlist.get(position).L_shoucang_count))

					holder.info.setText(mlist.get(position).L_juzhu_count + "人居住/"
							+ mlist.get(position).L_shoucang_count + "人收藏");
				else
					holder.info.setText("");

				// Loads a 128×128 version of the community photo, showing the loading drawable
				// until it arrives.
				NeighborApplication.getSelf().getPictrueManager()
				.download(Common.getImgPath(mlist.get(position).L_xiaoqu_photo,128,128), holder.headpic,
						R.drawable.a_image_loding);
			}
			// The dialog deletes the community bound to this row now, by its L_ID, even if the row
			// view is later reused for another position.
			final Storexiaoqu proj = mlist.get(position);
			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(MyStoreActivity.this)
							.setMessage("是否取消收藏?")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											new DeleteStoreTask(proj.L_ID).execute();
										}

									})
							.setNegativeButton("取消", null).show();
				}
			});

			return convertView;
		}

		public class ViewHolder {
			ImageView headpic;
			TextView area;
			TextView info;
			ImageView btn;
		}
	}

	private class ListClickListener implements AdapterView.OnItemClickListener {

		@SuppressWarnings("deprecation")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (!state) {
				state = true;
			  // A footer tap fetches the page held in page; state stays set until that fetch ends.
			  if(view.equals(footerView)){
				if (current != null && !current.isCancelled())
					current.cancel(true);
				current = new GetListTask();
				current.execute();
			  }else{

				// Footer taps are handled above, so position indexes mlist here.
				if (mlist != null && mlist.size() > 0 && mlist.get(position) != null) {
						Intent intent = new Intent();
						intent.setClass(MyStoreActivity.this,
								CommunityOfTAActivity.class);
						intent.putExtra("xiaoquId", mlist.get(position).L_ID);
						startActivity(intent);
						// The flag is cleared only after a detail screen opens. If the guard above
						// fails, it stays set until the next fetch ends or onResume runs.
						state = false;
					}
				}
			}
		}
	}

}
