/*
 * Shows one post, passed in through the "content", "createTime" and "wantId" extras, together with
 * a paged list of its responses. ResponsesAsyncTask fetches each page from "chat.do" (method
 * "list", type "3") with the current user's ID and PAGE_INDEX, and ResponseAdapter renders the
 * shared list field. The first page uses the base activity's full-screen progress and retry, and
 * later pages load through the "更多" footer, which is shown only while the server's total exceeds
 * the items held. Tapping a row opens ChatActivity for that response, and tapping an avatar opens
 * UserInfoActivity.
 */
package com.solvivo.neighbor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.EmotionUtil;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.Responses;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.DialogView;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponsesActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	String content, createTime;
	TextView tv_want, tv_time_before, tv_num;
	ListView lv_response;
	ProgressBar moreProgressBar;
	View moreView;
	ResponseAdapter adapter;
	Context mContext;
	User userInfo;
	String wantId;
	/**
	 * The adapter and the task share this list. The first page replaces it and later pages are
	 * appended to it, both in onPostExecute.
	 */
	ArrayList<Responses> list = new ArrayList<Responses>();
	/**
	 * Index of the next page to request, starting at 0. It advances only after a page leaves more
	 * items to fetch, so a failed page is requested again with the same index.
	 */
	int PAGE_INDEX = 0;
	/**
	 * The total from the last non-empty page. It stays 0 until such a page arrives.
	 */
	int allCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.responses);
		setTitleBar("返回", "回应", "");
		try {
			// Emotions are set up before any row calls EmotionUtil.parseEmotion, and views and
			// extras are loaded before the text is set and the task reads userInfo and wantId. An
			// exception here is printed and the screen stays without data.
			EmotionUtil.initEmotion();
			initViews();
			initDatas();
			tv_want.setText(content);
			tv_time_before.setText(Common.getCreateAt(createTime));
			new ResponsesAsyncTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initDatas() {
		Intent intent = getIntent();
		content = intent.getStringExtra("content");
		createTime = intent.getStringExtra("createTime");
		wantId = intent.getStringExtra("wantId");
	}

	/**
	 * 加载界面组件
	 */
	private void initViews() {
		mContext = this;
		userInfo = mApp.getCurrentUser();
		// The footer starts hidden and not clickable. onPostExecute adds and enables it only when
		// more pages remain.
		moreView = getLayoutInflater().inflate(R.layout.more, null);
		moreView.setOnClickListener(new MoreViewListener());
		moreView.setClickable(false);
		moreView.setVisibility(View.GONE);
		setProgressBg();
		moreProgressBar = (ProgressBar) moreView.findViewById(R.id.pb_loading);

		tv_want = (TextView) findViewById(R.id.tv_want);
		tv_time_before = (TextView) findViewById(R.id.tv_time_before);
		tv_num = (TextView) findViewById(R.id.tv_num);
		lv_response = (ListView) findViewById(R.id.lv_response);
		lv_response.setOnItemClickListener(this);
	}

	/**
	 * Loading界面中点击刷新触发的事件
	 */
	@Override
	protected void handleOnClickProgress() {
		// Retries with the current PAGE_INDEX, which is still 0 after a failed first page.
		new ResponsesAsyncTask().execute();
		super.handleOnClickProgress();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Responses response = (Responses) parent.getItemAtPosition(position);
		// The footer has no item.
		if (response == null)
			return;
		Intent intent = new Intent(mContext, ChatActivity.class);
		intent.putExtra("userid", response.datalistL_r_ID1);
		intent.putExtra("nickname", response.datalistL_other_nickname);
		startActivity(intent);
	}

	/**
	 * footview点击事件
	 */
	private class MoreViewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Disabling the footer stops repeated taps from starting overlapping page loads. It is
			// enabled again when a later page still has more items or the page fails.
			v.setClickable(false);
			((TextView) moreView.findViewById(R.id.tv_more_text)).setText("");
			new ResponsesAsyncTask().execute();
		}
	}

	/**
	 * ListView中显示数据
	 * 
	 */
	private class ResponseAdapter extends BaseAdapter {

		public ResponseAdapter() {
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResponseView views;
			if (convertView == null) {
				views = new ResponseView();
				convertView = getLayoutInflater().inflate(
						R.layout.responses_item, null);
				views.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_head);
				views.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				views.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
				views.tv_message = (TextView) convertView
						.findViewById(R.id.tv_message);
				views.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				// The holder is stored with the layout resource ID as the tag key, and a recycled
				// row reads it back with the same key.
				convertView.setTag(R.layout.responses_item, views);

			} else {
				views = (ResponseView) convertView
						.getTag(R.layout.responses_item);
			}

			try {
				final Responses response = list.get(position);
				if (response != null) {
					views.tv_name.setText(response.datalistL_other_nickname);
					String sex = response.datalistL_other_sex;
					// "0" shows the male icon and "1" the female icon. Any other value, including
					// null, hides the icon.
					if ("0".equals(sex)) {
						views.iv_sex.setVisibility(View.VISIBLE);
						views.iv_sex.setImageResource(R.drawable.male);
					} else if ("1".equals(sex)) {
						views.iv_sex.setVisibility(View.VISIBLE);
						views.iv_sex.setImageResource(R.drawable.female);
					} else {
						views.iv_sex.setVisibility(View.GONE);
					}
					mApp.getPictrueManager().download(
							Common.getImgPath(
									response.datalistL_other_photo, 128, 128),
							views.iv_head, R.drawable.a_avatar);

					if (response.datalistL_content != null) {
						SpannableString spannableString = EmotionUtil
								.parseEmotion(mContext,
										response.datalistL_content);
						views.tv_message.setText(spannableString);
					}
					views.tv_time.setText(Common.getCreateAt(response.datalistL_createtime));

					// A new listener is set on each bind, capturing the final response, so a
					// recycled row opens the profile of the response it now shows.
					views.iv_head.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(mContext,
									UserInfoActivity.class).putExtra("userid",
									response.datalistL_other_ID).putExtra(
									"nickname", response.datalistL_nickname));
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public class ResponseView {
			public ImageView iv_head, iv_sex;
			public TextView tv_name, tv_message, tv_time, tv_status;

			public ResponseView() {

			}
		}
	}

	/**
	 * 异步加载任务
	 * 
	 */
	private final class ResponsesAsyncTask extends
			AsyncTask<String, Void, QueryResult<Responses>> {
		@SuppressWarnings("unchecked")
		@Override
		protected QueryResult<Responses> doInBackground(String... params) {
			QueryResult<Responses> result = null;
			try {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("userid", userInfo.L_ID);
				param.put("wantid", wantId);
				param.put("page", PAGE_INDEX + "");
				param.put("pagesize", NeighborConstants.PAGESIZE);
				param.put("method", "list");
				param.put("type", "3");
				result = NetUtils.getQueryResultByPullXml(
						"chat.do", param, "chat", Responses.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 0 shows the base activity's progress view. Later pages only blank the footer
			// text and show its spinner.
			if (PAGE_INDEX == 0) {
				onPreExecuteProgress();
			} else {
				((TextView) (moreView.findViewById(R.id.tv_more_text)))
						.setText("");
				moreProgressBar.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected void onPostExecute(QueryResult<Responses> result) {
			if (result != null) {
				if (PAGE_INDEX == 0) {
					progressbg.setVisibility(View.GONE);
				} else {
					moreProgressBar.setVisibility(View.GONE);
				}

				QueryResult<Responses> datalist = result;
				// A result of "2" opens the login dialog and stops, leaving the list unchanged and
				// the footer usable.
				if ("2".equals(datalist.result)) {
					DialogView.loginDialog(mContext);
					((TextView) moreView.findViewById(R.id.tv_more_text)).setText("更多");
					moreView.setClickable(true);
					return;
				}
				// An empty page returns before allCount, tv_num or the adapter are touched. The
				// footer is removed only when no total has been seen yet, that is, when the first
				// page came back empty.
				if (datalist.getList() == null || datalist.getList().size() < 1) {
					if (allCount == 0) {
						lv_response.removeFooterView(moreView);
					}
					return;
				}
				allCount = Integer.parseInt(datalist.count);
				tv_num.setText(datalist.count + "次回应");
				if (datalist.getList() != null && datalist.getList().size() > 0) {
					if (PAGE_INDEX == 0) {
						// The first page replaces the list. Later pages are appended only while the
						// list is below the total.
						list = datalist.getList();
					} else if (allCount > list.size()) {// 小于总数时才添加
						list.addAll(datalist.getList());
					}
				}
				// Example: if count is "25" and pages hold 10 items, page 0 leaves 10 < 25, so the
				// footer is shown and PAGE_INDEX becomes 1. Page 1 leaves 20 and PAGE_INDEX
				// becomes 2. Page 2 reaches 25, which is not below 25, so the footer is removed
				// and paging ends.
				if (result.count != null && allCount > list.size()) {
					// Removing the footer first keeps a single copy of it when it is added back.
					lv_response.removeFooterView(moreView);
					((TextView) moreView.findViewById(R.id.tv_more_text))
							.setText("更多");
					lv_response.addFooterView(moreView);
					moreView.setVisibility(View.VISIBLE);
					moreView.setClickable(true);
					PAGE_INDEX++;
				} else {
					lv_response.removeFooterView(moreView);
				}

				// The adapter is created on the first non-empty page and is only notified after
				// that. It reads the list field directly, so the list replaced on page 0 shows up
				// without a new adapter.
				if (adapter == null) {
					adapter = new ResponseAdapter();
					lv_response.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			} else {
				// A failed first page falls back to the base progress view, whose retry calls
				// handleOnClickProgress. A failed later page restores the "更多" footer and shows a
				// network error.
				if (PAGE_INDEX == 0) {
					onPostExecuteProgress();
				} else {
					moreProgressBar.setVisibility(View.GONE);
					((TextView) moreView.findViewById(R.id.tv_more_text))
							.setText("更多");
					moreView.setClickable(true);
					toast(getResources().getString(R.string.net_error));
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
		}
	}
}
