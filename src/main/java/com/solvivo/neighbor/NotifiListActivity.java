/*
 * Shows the current user's notices in a paged list, backed by the shared notifiList that both
 * background tasks change and the adapter reads on every call. NotifiListAsyncTask fetches one
 * page from message.do per run. It replaces the list on page 0, appends on later pages, and shows
 * a "更多" footer whose tap starts the next page. DelNotifiAsyncTask removes one notice or all of
 * them on the server, then updates the list to match. Row taps open a friend-request or profile
 * screen by notice type, while long presses and the title bar's right button open confirmation
 * dialogs that start deletions.
 */
package com.solvivo.neighbor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.neighbor.service.NotifiService;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.NotifiList;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.Result;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.DialogView;

import java.util.ArrayList;
import java.util.HashMap;

public class NotifiListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	ListView lv_notifi;
	TextView tv_nodata;
	User userInfo;
	/**
	 * Shared by both tasks and the adapter. A page 0 load replaces this object with the server's
	 * list, so code must read the field each time rather than keep a reference.
	 */
	ArrayList<NotifiList> notifiList = new ArrayList<NotifiList>();
	NotifiAdapter notifiAdapter;
	View moreView;
	ProgressBar moreProgressBar;
	/**
	 * Total notice count reported by the latest list response; compared with notifiList.size() to
	 * decide whether another page exists.
	 */
	int allCount = 0;
	/**
	 * Zero-based page number sent with the next list request. It rises by one only after a page
	 * that leaves more items on the server, and stays put after a failed load, so a retry asks for
	 * the same page.
	 */
	int PAGE_INDEX = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the chat list layout; its chat input area is hidden in initViews.
		setView(R.layout.chat_list);
		setTitleBar("返回", "通知", "清空");
		initViews();
		// The first page loads as soon as the screen is built.
		new NotifiListAsyncTask().execute();
		NotificationManager notifiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the status-bar notification with id NotifiService.NoticeTwo when this screen
		// opens.
		notifiManager.cancel(NotifiService.NoticeTwo);
	}

	private void initViews() {
		userInfo = mApp.getCurrentUser();
		// The paging footer starts hidden and unclickable; it is attached to the list only after a
		// loaded page shows that more items remain.
		moreView = getLayoutInflater().inflate(R.layout.more, null);
		moreView.setOnClickListener(new MoreViewListener());
		moreView.setClickable(false);
		moreView.setVisibility(View.GONE);
		moreProgressBar = (ProgressBar) moreView
				.findViewById(R.id.pb_loading);
		setProgressBg();
		
		View rl_chat = findViewById(R.id.rl_chat);
		rl_chat.setVisibility(View.GONE);

		lv_notifi = (ListView) findViewById(R.id.lv_chat_list);
		lv_notifi.setOnItemClickListener(this);
		lv_notifi.setOnItemLongClickListener(this);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		Button btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Confirmation is asked only when there is something to clear; on an empty list
				// the button does nothing.
				if (notifiList != null && notifiList.size() > 0)
						new AlertDialog.Builder(mContext)
								.setTitle("提示")
								.setMessage("将会删除全部通知。")
								.setPositiveButton("确认",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialoginterface,
													int i) {
												// Passes only the method name, so the task keeps no
												// message id or row position and clears the whole
												// list on success.
												new DelNotifiAsyncTask()
														.execute("delall");
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										}).show();
			}
		});
	}

	/**
	 * 点击进度区域后重新加载通知
	 */
	@Override
	protected void handleOnClickProgress() {
		// Retries the list load at the current PAGE_INDEX, which is still 0 when the first page
		// failed.
		super.handleOnClickProgress();
		new NotifiListAsyncTask().execute();
	}

	/** 长按某一条通知，可以删除该数据 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Captured as final for the nested dialog listeners, together with position, which is
		// passed to the task as a string and parsed back to remove the row.
		final NotifiList notifi = (NotifiList) parent
				.getItemAtPosition(position);
		String[] items = { "删除该通知" };
		new AlertDialog.Builder(mContext)
				.setTitle("通知")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							new AlertDialog.Builder(mContext)
									.setMessage("是否确定删除？")
									.setPositiveButton(
											"确认",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialoginterface,
														int i) {
													DelNotifiAsyncTask asyncTask = new DelNotifiAsyncTask();
													asyncTask.execute("del",
															notifi.L_ID,
															position + "");
												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											}).show();
						}
					}
				}).show();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	// 跳转到
	// 好友请求页（1）/新的好友详情页（2）
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NotifiList notice = (NotifiList) parent.getItemAtPosition(position);
		// Type "1" opens the friend-request screen with the whole notice as an extra, "2" opens
		// the sender's profile by id and nickname, and other types do nothing.
		if ("1".equals(notice.L_type)) {
			Intent intent = new Intent(mContext, FriendRequestActivity.class);
			intent.putExtra("notice", notice);
			startActivity(intent);
		} else if ("2".equals(notice.L_type)) {
			startActivity(new Intent(mContext, UserInfoActivity.class)
					.putExtra("userid", notice.L_r_ID1).putExtra("nickname",
							notice.L_r_nickname1));
		}
	}

	/** 删除通知 */
	private final class DelNotifiAsyncTask extends
			AsyncTask<String, Void, QueryResult<Result>> {

		/**
		 * Set from the execute arguments in doInBackground and read in onPostExecute to choose
		 * between clearing the list and removing one row.
		 */
		String method, messageid;
		/**
		 * -1 means no single row to remove; it stays so for "delall".
		 */
		int position = -1;

		@Override
		protected QueryResult<Result> doInBackground(String... values) {
			QueryResult<Result> result = null;
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				// Arguments are either ("del", message id, position) or just ("delall").
				method = values[0];
				if ("del".equals(method)) {
					messageid = values[1];
					position = Integer.parseInt(values[2]);
				}
				params.put("userid", userInfo.L_ID);
				params.put("messageid", messageid);
				params.put("method", method);
				// Any exception leaves result null, which onPostExecute reports with the
				// network-error toast.
				result = NetUtils.getQueryResultByPullXml(
						"message.do", params, "root",
						Result.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPreExecute() {
			onPreExecuteProgress();
			super.onPreExecute();
		};

		protected void onPostExecute(QueryResult<Result> result) {
			// The progress background is hidden whether or not a response arrived. A null result
			// just shows the network-error toast.
			progressbg.setVisibility(View.GONE);
			if (result != null) {
				// "2" shows the login dialog, "1" means the deletion succeeded, and any other code
				// shows the server's message.
				if ("2".equals(result.result)) {
					DialogView.loginDialog(mContext);
				} else if ("1".equals(result.result)) {
					if ("delall".equals(method)) {
						notifiList.clear();
						tv_nodata.setText(getResources().getString(R.string.no_notice));
						tv_nodata.setVisibility(View.VISIBLE);
					} else if (position >= 0) {
						notifiList.remove(position);
					}
					notifiAdapter.notifyDataSetChanged();
				} else {
					toast(result.message);
				}
			} else {
				toast(getResources().getString(
						R.string.net_error));
			}
		};

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
		}
	}

	/** 加载更多 */
	private class MoreViewListener implements View.OnClickListener {
		public void onClick(View v) {
			// Blocks repeat taps until the next page has loaded. A successful load that still has
			// more items, or a failed one, makes it clickable again.
			v.setClickable(false);
			((TextView) moreView.findViewById(R.id.tv_more_text))
					.setText("");
			// Loads PAGE_INDEX, which the previous successful load has already advanced.
			new NotifiListAsyncTask().execute();
		}
	}

	/** 加载通知 */
	private final class NotifiListAsyncTask extends
			AsyncTask<String, Void, QueryResult<NotifiList>> {
		@Override
		protected QueryResult<NotifiList> doInBackground(String... values) {
			QueryResult<NotifiList> result = null;
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", userInfo.L_ID);
				// Sends the zero-based page index together with the page size from
				// NeighborConstants.
				params.put("page", PAGE_INDEX + "");
				params.put("pagesize", NeighborConstants.PAGESIZE);
				params.put("method", "list");
				// Any exception leaves result null, which onPostExecute treats as a failed load.
				result = NetUtils.getQueryResultByPullXml(
						"message.do", params, "notice",
						NotifiList.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPreExecute() {
			onPreExecuteProgress();
			super.onPreExecute();
		};

		protected void onPostExecute(QueryResult<NotifiList> result) {
			if (result != null) {
				progressbg.setVisibility(View.GONE);
				if ("2".equals(result.result)) {
					DialogView.loginDialog(mContext);
				} else {
					// A missing count is taken as 0. It is read on every page, so the latest
					// response decides whether more pages remain.
					allCount = result.count == null ? 0 : Integer.parseInt(result.count);
					if (result.getList() != null && result.getList().size() > 0) {
						if (PAGE_INDEX == 0) {
							notifiList = result.getList();
						} else if (allCount > notifiList.size()) {
							notifiList.addAll(result.getList());
						}
						// Worked case: a count of 25 with 10 notices held after page 0 means more
						// remain, so the footer comes back with "更多" and PAGE_INDEX goes to 1.
						// Once 25 are held, the else branch removes the footer.
						if (result.count != null
								&& allCount > notifiList.size()) {
							// Removing first keeps the footer from being attached twice.
							lv_notifi.removeFooterView(moreView);
							((TextView) moreView
									.findViewById(R.id.tv_more_text))
									.setText("更多");
							// The footer is no list item, so taps and long presses on it reach no
							// item listener.
							lv_notifi.addFooterView(moreView, null, false);
							moreView.setVisibility(View.VISIBLE);
							moreView.setClickable(true);
							PAGE_INDEX++;
						} else {
							lv_notifi.removeFooterView(moreView);
						}
					} else {
						// An empty page shows the no-notice text only when the server count is
						// also 0.
						if (allCount == 0) {
							tv_nodata.setText(getResources().getString(R.string.no_notice));
							tv_nodata.setVisibility(View.VISIBLE);
						}
					}
					// The adapter is created on the first successful load and reused afterwards,
					// because it reads notifiList directly.
					if (notifiAdapter == null) {
						notifiAdapter = new NotifiAdapter();
						lv_notifi.setAdapter(notifiAdapter);
					}
					notifiAdapter.notifyDataSetChanged();
				}
			} else {
				// A failed first page falls back to the progress area, and tapping it reloads. A
				// failed later page hides the progress area, restores the footer text and its
				// tap, and shows a toast.
				if (PAGE_INDEX == 0) {
					onPostExecuteProgress();
				} else {
					progressbg.setVisibility(View.GONE);
					moreView.setClickable(true);
					moreProgressBar.setVisibility(View.GONE);
					((TextView) moreView
							.findViewById(R.id.tv_more_text))
							.setText("更多");
					toast(getResources().getString(
							R.string.net_error));
				}
			}
		};

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
		}
	}

	/** 用于显示通知的listview */
	private class NotifiAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return notifiList.size();
		}

		@Override
		public Object getItem(int position) {
			return notifiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ChatView view;
			// Child views are looked up once per inflated row and stored as a tag keyed by the
			// layout id, then read back when the row is recycled.
			if (convertView == null) {
				view = new ChatView();
				convertView = getLayoutInflater().inflate(
						R.layout.chat_list_item, null);
				view.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				view.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				view.tv_message = (TextView) convertView
						.findViewById(R.id.tv_message);
				view.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				view.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
				convertView.setTag(R.layout.chat_list_item, view);
			} else {
				view = (ChatView) convertView.getTag(R.layout.chat_list_item);

			}
			try {
				final NotifiList notifi = notifiList.get(position);
				// The count badge of the shared row layout is hidden for every notice.
				view.tv_num.setVisibility(View.GONE);
				if (notifi != null && notifiList.size() > 0) {
						view.tv_name.setText(notifi.L_r_nickname1);
						// Type "1" gets the request text, and every other type gets the accepted
						// text.
						if ("1".equals(notifi.L_type)) {
							view.tv_message.setText("请求加你为好友,快去接受吧");
						} else {
							view.tv_message.setText("已经接受了你的好友请求");
						}
						mApp.getPictrueManager().download(
								Common.getImgPath(notifi.L_r_photo, 128, 128),
								view.iv_head, R.drawable.a_avatar);
						view.tv_time.setText(Common
								.getCreateAt(notifi.L_createtime));
				} 
				// Tapping the avatar opens the sender's profile for any notice type, not only type
				// "2".
				view.iv_head.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(mContext,
								UserInfoActivity.class).putExtra("userid",
								notifi.L_r_ID1).putExtra("nickname",
								notifi.L_r_nickname1));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public class ChatView {
			public TextView tv_name, tv_time, tv_message, tv_status, tv_num;
			public ImageView iv_head;
		}
	}
}
