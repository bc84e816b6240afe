/*
 * Shows the signed-in user's chat conversations as a paged list. Each page is fetched from the
 * server's chat.do endpoint on a background task, and rows are bound through an inner adapter.
 * ChatListAsyncTask shares PAGE_INDEX, chatList and allCount with the activity: page 0 replaces
 * the list, later pages append to it, and a "more" footer stays attached while allCount exceeds
 * the rows held. onResume reloads page 0 unless flagTab was cleared by a return from the chat or
 * notice screen, and onPause sets flagTab again. Long-pressing a row offers deletion through
 * DelAllChatAsyncTask.
 */
package com.solvivo.neighbor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.solvivo.neighbor.service.NotifiService;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.EmotionUtil;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.Chat;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.Result;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.DialogView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Rows the adapter draws. Page 0 results and refresh() replace this reference, and later pages
	 * append to it.
	 */
	ArrayList<Chat> chatList = new ArrayList<Chat>();
	ProgressBar moreProgressBar;
	View moreView;
	ListAdapter listAdapter;
	TextView tv_nodata;
	TextView tv_number;
	/**
	 * Zero-based page sent as "page". It rises only after a page that still leaves rows to fetch,
	 * and it is reset to 0 by onResume and by a click on the progress view.
	 */
	int PAGE_INDEX = 0;
	/**
	 * Total row count reported by the server. It is compared with chatList.size() to decide
	 * whether the footer is shown.
	 */
	private Integer allCount = 0;
	User userInfo;
	ListView lv_chatList;
	/**
	 * Request codes for startActivityForResult. A result for either one clears flagTab.
	 */
	int chatCode = 1;
	int noticeCode = 2;
	/**
	 * When true, the next onResume reloads. Opening a child runs onPause (true), then
	 * onActivityResult (false), then onResume, so returning from a chat keeps the current list and
	 * scroll state.
	 */
	boolean flagTab = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_list);
		setActivityType(NeighborConstants.NAVIGATION_TYPE_MAIN);
		setProgressBg();
		EmotionUtil.initEmotion();
		initViews();
		/** 获取login用户信息 */
		userInfo = mApp.getCurrentUser();
		NotifiService notify = new NotifiService();
		String flag = notify.frendRequest(userInfo, false);
		// The text returned by frendRequest is read as a number. For example, "3" shows the badge
		// with 3, and "0" hides it.
		if (Integer.valueOf(flag) > 0) {
			tv_number.setText(flag);
		} else {
			tv_number.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		@SuppressWarnings("static-access")
		NotificationManager notifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the service's posted notification and its static new-chat counter while the list
		// is in front, then redraws the rows already loaded.
		notifiManager.cancel(NotifiService.NoticeOne);
		NotifiService.totalNewCount = 0;
		NotifiService.flagNewChat = true;
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty UID or "-1" counts as signed out.
		if (Common.isNullOrEmpty(mApp.getUID()) || "-1".equals(mApp.getUID())) {
			tv_nodata.setVisibility(View.VISIBLE);
			// Checking the current text means the login dialog opens only on the first resume
			// while signed out, not on every resume.
			if (!"请登录后操作！".equals(tv_nodata.getText().toString().trim())) {
				tv_nodata.setText("请登录后操作！");
				tv_nodata.setOnClickListener(this);
				tv_nodata.setClickable(true);
				DialogView.loginDialog(mContext);
			}
		} else {
			tv_nodata.setClickable(false);
			userInfo = mApp.getCurrentUser();
			PAGE_INDEX = 0;
			tv_nodata.setVisibility(View.GONE);
			try {
				// A reload is skipped only right after a return from a chat or notice screen.
				if (flagTab) {
					new ChatListAsyncTask().execute();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onPause() {
		flagTab = true;
		super.onPause();
	}

	/* 初始化全局变量 */
	private void initViews() {
		ImageView iv_notice = (ImageView) findViewById(R.id.iv_notice);
		iv_notice.setOnClickListener(this);
		tv_number = (TextView) findViewById(R.id.tv_number);
		// more区域
		moreView = getLayoutInflater().inflate(R.layout.more, null);
		moreProgressBar = (ProgressBar) moreView.findViewById(R.id.pb_loading);
		moreView.setOnClickListener(new MoreViewListener());
		moreView.setClickable(false);
		moreView.setVisibility(View.GONE);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		lv_chatList = (ListView) findViewById(R.id.lv_chat_list);
		lv_chatList.setOnItemClickListener(this);
		lv_chatList.setOnItemLongClickListener(this);
	}

	public void refresh() {
		// Takes the service's list by reference. The adapter reads chatList on each call, so the
		// swap appears on the next redraw, and the redraw happens here only if the list is
		// visible.
		chatList = NotifiService.chatListing;
		if (listAdapter != null && lv_chatList.isShown()) {
			listAdapter.notifyDataSetChanged();
		}
	}

	// 重新加载数据
	@Override
	protected void handleOnClickProgress() {
		// PAGE_INDEX is not reset here, so a retry asks for the same page that failed.
		new ChatListAsyncTask().execute();
		super.handleOnClickProgress();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mContext)) {
			v.setClickable(false);
			((TextView) moreView.findViewById(R.id.tv_more_text)).setText("");
			new ChatListAsyncTask().execute();
		}
		switch (v.getId()) {
		case R.id.progress:
			PAGE_INDEX = 0;
			new ChatListAsyncTask().execute();
			break;
		case R.id.iv_notice:
			if (Common.isNullOrEmpty(mApp.getUID()) || "-1".equals(mApp.getUID())) {
				DialogView.loginDialog(mContext);
			} else {
				tv_number.setVisibility(View.GONE);
				Intent intent = new Intent(mContext, NotifiListActivity.class);
				startActivityForResult(intent, noticeCode);
			}
			break;
		case R.id.tv_nodata:
			// Opens the login screen with the byte extra "type" set to 1.
			startActivity(new Intent(mContext, LoginActivity.class).putExtra("type", (byte) 1));
			break;
		default:
			break;
		}
	}

	// 聊天列表每一行的监听
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// 聊天列表进入聊天

		final Chat chat = (Chat) parent.getItemAtPosition(position);
		Intent intent = new Intent(mContext, ChatActivity.class);
		intent.putExtra("userid", chat.L_other_ID);
		intent.putExtra("nickname", chat.L_other_nickname);
		// Zeroes the unread count before opening the chat, so the badge is hidden when onStart
		// redraws the list on return.
		chatList.get(position).newCounttouser = "0";
		startActivityForResult(intent, chatCode);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		final Chat chat = (Chat) parent.getItemAtPosition(position);
		final String[] items = { "删除对话" };
		new AlertDialog.Builder(mContext).setTitle(chat.L_other_nickname).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					new AlertDialog.Builder(mContext).setMessage("是否确定删除？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							// AsyncTask parameters are strings, so the row index travels as text
							// and is parsed back after the request.
							new DelAllChatAsyncTask().execute(chat.L_r_ID1, position + "");
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).show();
					break;

				default:
					break;
				}
			}
		}).show();

		// The long press is consumed, so no item click follows it.
		return true;
	}

	// 聊天结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == chatCode || requestCode == noticeCode) {
			flagTab = false;
		}
	}

	/**
	 * Every method reads the activity's current chatList field, so reassigning chatList needs only
	 * a notifyDataSetChanged call.
	 */
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chatList.size();
		}

		@Override
		public Object getItem(int position) {
			return chatList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ChatView chatView;
			// The holder is stored under the layout id as the tag key, so recycled rows skip the
			// findViewById lookups.
			if (convertView == null) {
				chatView = new ChatView();
				convertView = getLayoutInflater().inflate(R.layout.chat_list_item, null);
				chatView.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				chatView.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
				chatView.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
				chatView.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				chatView.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
				chatView.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(R.layout.chat_list_item, chatView);
			} else {
				chatView = (ChatView) convertView.getTag(R.layout.chat_list_item);
			}
			try {
				Chat chat = chatList.get(position);
				if (chat != null && chatList.size() > 0) {
					// Requests a 128x128 avatar and shows the default avatar until the download
					// arrives.
					mApp.getPictrueManager().download(Common.getImgPath(chat.L_other_photo, 128, 128), chatView.iv_head, R.drawable.a_avatar);
					chatView.tv_name.setText(chatList.get(position).L_other_nickname);
					// "0" shows the male icon and "1" the female icon; any other value hides the
					// icon.
					if ("0".equals(chat.L_other_sex)) {
						chatView.iv_sex.setVisibility(View.VISIBLE);
						chatView.iv_sex.setImageResource(R.drawable.male);
					} else if ("1".equals(chat.L_other_sex)) {
						chatView.iv_sex.setVisibility(View.VISIBLE);
						chatView.iv_sex.setImageResource(R.drawable.female);
					} else {
						chatView.iv_sex.setVisibility(View.GONE);
					}
					// Type "2" shows an image placeholder and "3" a map placeholder. Any other
					// type shows the text with emotion codes turned into images; those codes were
					// loaded by initEmotion in onCreate.
					if ("2".equals(chat.L_dataType)) {
						chatView.tv_message.setText("[图片]");
					} else if ("3".equals(chat.L_dataType)) {
						chatView.tv_message.setText("[地图]");
					} else {
						chatView.tv_message.setText(EmotionUtil.parseEmotion(mContext, chatList.get(position).L_content));
					}
					chatView.tv_time.setText(Common.getCreateAt(chat.L_createtime));
					// newCounttouser must parse as an integer. An exception anywhere in binding is
					// printed, and the view is returned with only the fields set before it.
					if (Integer.parseInt(chat.newCounttouser) > 0) {
						chatView.tv_num.setVisibility(View.VISIBLE);
						chatView.tv_num.setText(chat.newCounttouser);
					} else {
						chatView.tv_num.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;

		}

		public class ChatView {
			public TextView tv_name;
			public ImageView iv_sex;
			public TextView tv_num;
			public ImageView iv_head;
			public TextView tv_message;
			public TextView tv_time;
			public TextView tv_status;
			public ImageView iv_arrows;
		}

	}

	private class MoreViewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Clicks on the footer stay disabled until a result with more rows, or a failed page,
			// makes it clickable again. This keeps one page from being requested twice.
			v.setClickable(false);
			((TextView) moreView.findViewById(R.id.tv_more_text)).setText("");
			new ChatListAsyncTask().execute();
		}
	}

	private final class ChatListAsyncTask extends AsyncTask<String, Void, QueryResult<Chat>> {
		@Override
		protected QueryResult<Chat> doInBackground(String... params) {
			QueryResult<Chat> result = null;
			try {
				HashMap<String, String> values = new HashMap<String, String>();
				// userInfo must be set before the task runs; onCreate and onResume assign it.
				values.put("userid", userInfo.L_ID);
				// Sends the time saved from the previous result's newtime.
				values.put("lasttime", NotifiService.lastChatListTime);
				values.put("page", PAGE_INDEX + "");
				values.put("pagesize", NeighborConstants.PAGESIZE);
				values.put("method", "list");
				values.put("type", "1");//消息列表

				// Any exception leaves the result null, and onPostExecute handles null as a
				// network failure.
				result = NetUtils.getQueryResultByPullXml("chat.do", values, "chat", Chat.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Page 0 uses the screen-wide progress view; later pages use the spinner in the
			// footer.
			if (PAGE_INDEX == 0) {
				onPreExecuteProgress();
			} else {
				((TextView) moreView.findViewById(R.id.tv_more_text)).setText("");
				moreProgressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(QueryResult<Chat> result) {
			try {
				// The footer is taken off before every result and added again only while more rows
				// remain or a later page failed. The call sits in a try because it may run when no
				// footer is attached.
				lv_chatList.removeFooterView(moreView);
			} catch (Exception er) {
			}
			if (result != null) {
				NotifiService.lastChatListTime = result.newtime;
				if (PAGE_INDEX == 0) {
					progressbg.setVisibility(View.GONE);
				} else {
					moreProgressBar.setVisibility(View.GONE);
				}
				QueryResult<Chat> qr = result;
				// A missing count is treated as 0.
				allCount = qr.count == null ? 0 : Integer.parseInt(qr.count);
				// "1" means success, "2" opens the login dialog, and any other value shows the
				// server's message.
				if ("2".equals(qr.result)) {// 未登录
					DialogView.loginDialog(mContext);
				} else if ("1".equals(qr.result)) {
					if ((qr.getList() != null) && (qr.getList().size() > 0)) {
						if (PAGE_INDEX == 0) {
							chatList = qr.getList();
						} else {
							// Rows are appended only while the server reports more than are held.
							if (allCount > chatList.size()) {
								chatList.addAll(qr.getList());
							}
						}
						// With count 25 and pages of 10 rows: after page 0 there are 10 rows, so
						// the footer shows and PAGE_INDEX becomes 1. After page 1 there are 20
						// rows and PAGE_INDEX becomes 2. After page 2 there are 25 rows, so no
						// footer is added and PAGE_INDEX stays 2.
						if (result.count != null && allCount > chatList.size()) {
							((TextView) moreView.findViewById(R.id.tv_more_text)).setText("更多");
							lv_chatList.addFooterView(moreView, null, false);
							moreView.setVisibility(View.VISIBLE);
							moreView.setClickable(true);
							PAGE_INDEX++;
						}
						// The adapter is created lazily on the first non-empty result.
						if (listAdapter == null) {
							listAdapter = new ListAdapter();
							lv_chatList.setAdapter(listAdapter);
						}
						listAdapter.notifyDataSetChanged();
					} else if (allCount == 0) {
						tv_nodata.setVisibility(View.VISIBLE);
						tv_nodata.setText(getResources().getString(R.string.no_message));
						tv_nodata.setClickable(false);
					}
				}else {
					toast(qr.message);
				}
			} else {
				// A failed first page is left to the base class's progress view. A failed later
				// page puts the footer back so the same PAGE_INDEX can be retried.
				if (PAGE_INDEX == 0) {
					onPostExecuteProgress();
				} else {
					moreProgressBar.setVisibility(View.GONE);
					((TextView) moreView.findViewById(R.id.tv_more_text)).setText("更多");
					lv_chatList.addFooterView(moreView, null, false);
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

	private final class DelAllChatAsyncTask extends AsyncTask<String, Void, Result> {
		/**
		 * Set in doInBackground and read in onPostExecute. AsyncTask makes the write visible on
		 * the main thread.
		 */
		String position;

		@Override
		protected Result doInBackground(String... params) {
			Result result = null;
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				String touserId = params[0];
				position = params[1];
				map.put("userid", userInfo.L_ID);
				map.put("touserid", touserId);
				map.put("method", "delall");

				result = NetUtils.getBeanByPullXml("chat.do", map, Result.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Result result) {
			if (result != null) {
				if ("1".equals(result.result)) {
					// parseInt turns the index into an int, so remove(int) runs and deletes by
					// index, not by object. The index is the one captured when the row was
					// long-pressed.
					chatList.remove(Integer.parseInt(position));
					listAdapter.notifyDataSetChanged();
				} else if ("2".equals(result.result)) {
					DialogView.loginDialog(mContext);
				} else {
					toast(result.message);
				}
			} else {
				toast(getResources().getString(R.string.net_error));
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
		}
	}

}
