/*
 * Shows the signed-in user's blacklist as a paged list and lets each entry be released. initData
 * resets paging, adds a footer "more" view and starts BlackListTask. Each successful load replaces
 * the list on page zero or appends to it, then advances page. MyAdapter renders arrayList, and
 * each row's button starts ReleaseTask, which removes that row when the server reports success.
 * The loader and the adapter share page, arrayList and moreView.
 */
package com.solvivo.neighbor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.Result;
import com.solvivo.util.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 黑名单
 */
public class BlackListActivity extends BaseActivity {
	ListView lv_iWant;
	TextView tv_nodata;
	/**
	 * Zero-based page index sent with each request. It moves forward only after a successful
	 * non-empty load, and it decides whether progress shows full-screen or in the footer.
	 */
	private int page;
	/**
	 * Last successful page result; its count tells whether more rows remain.
	 */
	QueryResult<User> userEntities = null;
	public LinearLayout ll_comment_bg;
	private String userID;
	private View moreView;
	LayoutInflater layoutInflater;
	MyAdapter adapter;
	/**
	 * Backing list for the adapter; replaced on the first page, appended on later ones.
	 */
	List<User> arrayList = new ArrayList<User>();
	public String url;// 链接
	private ProgressBar moreProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.iwantlist);
		setTitleBar("返回", "黑名单", null);
		lv_iWant = (ListView) findViewById(R.id.lv_iWant);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initData(null);
	}

	public void initData(Intent intent) {
		page = 0;
		if (intent == null) {
			intent = getIntent();
		}

		userID = mApp.getUID();
		setProgressBg();
		adapter = new MyAdapter();
		moreView = layoutInflater.inflate(R.layout.more, null);
		moreProgressBar = (ProgressBar) moreView.findViewById(R.id.pb_loading);
		moreView.setOnClickListener(new MoreViewListener());
		// The footer stays unclickable until a load shows that more rows exist.
		moreView.setClickable(false);
		// The footer is attached before setAdapter, which older ListView versions require for
		// footers to appear.
		lv_iWant.addFooterView(moreView);
		lv_iWant.setAdapter(adapter);
		new BlackListTask().execute();
	}

	/**
	 * Retry from the shared progress view; page is still zero, so the first page is requested
	 * again.
	 */
	protected void handleOnClickProgress() {
		super.handleOnClickProgress();
		new BlackListTask().execute();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initData(intent);
	}

	private final class BlackListTask extends
			AsyncTask<Void, Void, QueryResult<User>> {
		@Override
		protected QueryResult<User> doInBackground(Void... params) {
			QueryResult<User> result = null;
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userid", userID);
				map.put("page", page + "");
				map.put("pagesize", NeighborConstants.PAGESIZE);
				map.put("method", "list");
				map.put("type", "5");
				result = NetUtils.getQueryResultByPullXml("user.do", map,
						"user", User.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPreExecute() {
			// The first page uses the shared full-screen progress; later pages clear the footer
			// text and show its small spinner instead.
			if (page == 0) {
				onPreExecuteProgress();
			} else {
				((TextView) moreView.findViewById(R.id.tv_more_text))
						.setText("");
				moreProgressBar.setVisibility(View.VISIBLE);
			}
		}

		protected void onPostExecute(QueryResult<User> result) {
			// Stops here if the activity is closing, so no views of a finished screen are touched.
			if (isFinishing())
				return;
			// A status other than success is handled as a failed load.
			if (result != null && !"1".equals(result.result))
				result = null;
			if (result != null) {
				if ("1".equals(result.result)) {
					// The footer is removed on every success and re-added only when more rows
					// remain. With count "25" and 20 rows held it returns; at 25 rows it stays
					// removed.
					lv_iWant.removeFooterView(moreView);
					tv_nodata.setVisibility(View.GONE);
					if (page == 0)
						progressbg.setVisibility(View.GONE);
					else
						moreProgressBar.setVisibility(View.GONE);
					// 获取信息成功和失败的判断
					if ("0".equals(result.count)) {
						tv_nodata.setVisibility(View.VISIBLE);
						return;
					}

					if (result.getList() == null || result.getList().size() <= 0)
						return;

					userEntities = result;
					// Page zero replaces the list, so a reload starts fresh instead of duplicating
					// rows.
					if (page == 0) {
						arrayList = result.getList();
					} else {
						arrayList.addAll(result.getList());
					}

					if (userEntities.count != null
							&& Integer.parseInt(userEntities.count) > arrayList
									.size()) {
						((TextView) moreView.findViewById(R.id.tv_more_text))
								.setText("更多");
						lv_iWant.addFooterView(moreView);
						moreView.setClickable(true);
					}
					adapter.notifyDataSetChanged();
					// Advancing only here means a failed or empty load asks for the same page next
					// time.
					page = page + 1;
				}
			} else {
				// A failed first page falls back to the shared progress view, and
				// handleOnClickProgress reloads from there. A failed later page gives the footer
				// back its "更多" text, and a tap asks for the same page again.
				if (page == 0) {
					onPostExecuteProgress();
				} else {
					moreProgressBar.setVisibility(View.GONE);
					((TextView) moreView.findViewById(R.id.tv_more_text))
							.setText("更多");
					moreView.setClickable(true);
				}
			}
		}
	}

	private class MyAdapter extends BaseAdapter {
		public class ViewHolder {
			public ImageView imageView; // 头像
			public TextView black_name;
			public ImageView sex_image;
			public Button releaseButton;
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse the ViewHolder stored in the tag, so lookups happen once per row
			// view.
			if (convertView == null) {
				convertView = layoutInflater
						.inflate(R.layout.blacklist_item, null);
				ll_comment_bg = (LinearLayout) convertView
						.findViewById(R.id.ll_comment_bg);
				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.list_imageicon);
				holder.sex_image = (ImageView) convertView
						.findViewById(R.id.sex_image);
				holder.black_name = (TextView) convertView
						.findViewById(R.id.tv_black_name);
				holder.releaseButton = (Button) convertView
						.findViewById(R.id.btn_release_relation);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final User entity = arrayList.get(position);
			// 设置imageview
			mApp.getPictrueManager().download(
					Common.getImgPath(entity.L_photo, 128, 128),
					holder.imageView, R.drawable.a_avatar);/** 男女图片 **/
			// The nickname is shown when present, otherwise the account name.
			holder.black_name
					.setText((!Common.isNullOrEmpty(entity.L_nickname)) ? entity.L_nickname
							: entity.L_name);
			// A sex value of "0" gets the male icon; every other value, null included, gets the
			// female one.
			holder.sex_image
					.setBackgroundResource(("0".equals(entity.L_sex) ? R.drawable.male
							: R.drawable.female));
			// The listener is set again on each bind, so a recycled row acts on its current entity
			// and position.
			holder.releaseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("userid", userID);
					map.put("touserid", entity.L_ID);
					map.put("type", "6");
					// The row index travels inside the request map; ReleaseTask takes it out
					// before sending.
					map.put("position", String.valueOf(position));
					new ReleaseTask().execute(map);
				}
			});
			return convertView;
		}
	}

	private class MoreViewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Disabling the footer first keeps a second tap from starting a duplicate request for
			// the same page.
			v.setClickable(false);
			moreProgressBar.setVisibility(View.VISIBLE);
			((TextView) moreView.findViewById(R.id.tv_more_text)).setText("");
			new BlackListTask().execute();
		}
	}

	/**
	 * Sends a release request for one blacklisted user and, on success, drops that row locally by
	 * its saved index.
	 */
	private class ReleaseTask extends
			AsyncTask<HashMap<String, String>, Void, Result> {
		int position;
		private Exception mException;
		private boolean isCancel;

		@Override
		protected void onPreExecute() {
			// Cancelling the loading dialog routes through onCancelled, which marks the task as
			// cancelled.
			Common.showLoading(mContext, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Common.cancelLoading();
					onCancelled();
				}
			});
		}

		@Override
		protected Result doInBackground(HashMap<String, String>... params) {
			if (isCancel)
				return null;
			Result mResult = null;
			try {
				// The index is parsed and removed here so that only the server's own parameters
				// are posted.
				position = Integer.parseInt(params[0].get("position"));
				params[0].remove("position");
				mResult = NetUtils.getBeanByPullXml("friend.do", params[0],
						Result.class);

			} catch (Exception e) {
				mException = e;
				e.printStackTrace();
			}

			return mResult;
		}

		@Override
		protected void onPostExecute(Result mResult) {
			super.onPostExecute(mResult);
			// A cancelled task returns without touching the dialog, which the cancel path has
			// already closed.
			if (isCancel)
				return;
			if (isFinishing())
				return;
			Common.cancelLoading();
			if (mResult != null) {
				if ("1".equals(mResult.result)) {
					toast("移除黑名单成功");
					// The row is removed by the index captured at click time, and the empty text
					// appears once the list runs out.
					arrayList.remove(position);
					adapter.notifyDataSetChanged();
					if (arrayList.size() == 0) {
						tv_nodata.setVisibility(View.VISIBLE);
					}
				} else {
					toast(mResult.message);
				}
			} else {
				// A null result reports the text of the exception caught in the background.
				toast(mException.toString());
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// cancel(true) interrupts the background work, and the flag makes both remaining
			// callbacks return early.
			cancel(true);
			isCancel = true;
		}
	}
}
