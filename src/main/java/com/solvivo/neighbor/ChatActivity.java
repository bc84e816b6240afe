/*
 * Shows a one-to-one chat with the user named in the launching Intent, and sends text with emoji
 * codes, photos and the device location to the chat.do endpoint. History loads a page at a time
 * through ChatMoreAsyncTask, which puts older pages in front of chatList. chatList is the one list
 * that ListAdapter draws and that the send, delete and refresh paths all change. Each outgoing
 * message is added to chatList first; the ChatAsyncTask created right after takes that last
 * element and writes its send status back onto it. The static NotifiService.touserId and
 * activityList hold this screen's peer and instance during its lifetime, and refresh() adopts the
 * service's list.
 */
package com.solvivo.neighbor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.neighbor.service.NotifiService;
import com.solvivo.util.common.AlbumAndComera;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.EmotionUtil;
import com.solvivo.util.common.IntentUtil;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.Chat;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.Result;
import com.solvivo.util.entity.User;
import com.solvivo.util.view.DialogView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 聊天页面
 */
public class ChatActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, TextWatcher {
	/**
	 * Set to this in initViews, which onCreate runs before onStart adds it to
	 * NotifiService.activityList.
	 */
	private Activity activity;
	/**
	 * Extras from the launching Intent. wantId and wantContent are optional; when present, sends
	 * use type "2" and a leading want message is shown.
	 */
	String touserId, nickName, wantId, wantContent, headUrl;
	ProgressBar progressBar;
	TextView tv_more;
	/**
	 * Row that loads an older page; shown only while the server total is larger than the number of
	 * loaded rows.
	 */
	View chat_msg_more;
	// 分页的起始下标
	private int PAGE_INDEX = 0;
	// 互相发的总条数
	private int allCount = 0;
	private ListAdapter listAdapter;
	private ListView lv_chat;
	private User userInfo;
	private EditText et_message;
	private GridView gv_emotion;
	/**
	 * Copy of the message text that keeps emoji as codes such as "<007>"; the send button reads
	 * this instead of the EditText.
	 */
	private StringBuilder contentBuilder;
	private ImageView iv_more;
	private RadioGroup rg_more;
	private Context context;
	/**
	 * Cursor offset where the last emoji code was inserted; onTextChanged uses it to move the
	 * cursor past the code.
	 */
	private int selectionStart;
	private String emotionStr;
	/**
	 * False only between a programmatic setText and afterTextChanged, so onTextChanged does not
	 * rebuild contentBuilder from the span-rendered text.
	 */
	private boolean flag = true;
	/**
	 * Camera output file chosen on the rb_camera click and read again in onActivityResult.
	 */
	private File tempFile = null;
	/**
	 * Path of the last picked image; ChatAsyncTask uploads whatever this holds when its background
	 * step runs.
	 */
	private String imagePath;
	private ArrayList<Chat> chatList = new ArrayList<Chat>();
	/**
	 * Screen density, used to convert the emotion cell size to pixels.
	 */
	private float density = 1.0f;
	/**
	 * Codes stored in Chat.L_status: a message is queued as sending, and ChatAsyncTask moves it to
	 * sent or send_error.
	 */
	private String sending = "8";// 发送中
	private String sent = "6";// 已发送
	private String send_error = "-2";// "发送失败";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.chat);
		// Must run before setTitleBar, because the title uses nickName.
		initDatas();
		setTitleBar(Common.getSubStr(nickName), R.drawable.btn_left,
				R.drawable.a_brush_delete);
		contentBuilder = new StringBuilder();
		density = getResources().getDisplayMetrics().density;
		// Loads emotion data before initViews builds the adapter that reads EmotionUtil.emotions.
		EmotionUtil.initEmotion();
		initViews();
		setProgressBg();
		// Static peer id stays set until onDestroy clears it.
		NotifiService.touserId = touserId;
		// First history load, with PAGE_INDEX 0, which uses the full-page progress display.
		new ChatMoreAsyncTask().execute();
	}

	private void initDatas() {
		touserId = getIntent().getStringExtra("userid");
		nickName = getIntent().getStringExtra("nickname");
		wantId = getIntent().getStringExtra("wantId");
		wantContent = getIntent().getStringExtra("content");
		headUrl = getIntent().getStringExtra("photo");
	}

	/**
	 * Adds wantContent as a message from the peer (L_r_ID1 = touserId, so it draws on the left)
	 * unless the last message already has the same text, which stops repeats after reloads. The
	 * adapter is notified even when nothing is added.
	 */
	private void addWant() {
		if (wantId != null && !Common.isNullOrEmpty(wantContent)) {
			int size = chatList.size();
			if (size == 0 || size > 0
					&& !wantContent.equals(chatList.get(size - 1).L_content)) {
				Chat chat = new Chat();
				chat.L_r_ID1 = touserId;
				chat.L_other_nickname = nickName;
				chat.L_content = wantContent;
				if (headUrl != null)
					chat.L_other_photo = headUrl;
				chatList.add(chat);
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		// Added on start and removed on stop, so the service list holds this screen only while it
		// is started.
		NotifiService.activityList.add(activity);
		super.onStart();
	}

	@Override
	protected void onStop() {
		NotifiService.activityList.remove(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		NotifiService.touserId = null;
		super.onDestroy();
	}

	/**
	 * Replaces chatList with the service's list, so both then refer to one object, and redraws
	 * only when the list view is on screen.
	 */
	public void refresh() {
		chatList = NotifiService.chatList;
		if (listAdapter != null && lv_chat.isShown()) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds the views. Every clickable view shares one OnClickListener class that dispatches on
	 * view id, and this activity handles item clicks, long clicks and text changes.
	 */
	private void initViews() {
		userInfo = mApp.getCurrentUser();
		context = this;
		activity = this;

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tv_more = (TextView) findViewById(R.id.tv_more);
		chat_msg_more = findViewById(R.id.ll_more);
		chat_msg_more.setOnClickListener(new OnClickListener());

		rg_more = (RadioGroup) findViewById(R.id.rg_more);
		RadioButton rb_emotion = (RadioButton) findViewById(R.id.rb_emotion);
		rb_emotion.setOnClickListener(new OnClickListener());
		RadioButton rb_camera = (RadioButton) findViewById(R.id.rb_camera);
		rb_camera.setOnClickListener(new OnClickListener());
		RadioButton rb_photos = (RadioButton) findViewById(R.id.rb_photos);
		rb_photos.setOnClickListener(new OnClickListener());
		RadioButton rb_location = (RadioButton) findViewById(R.id.rb_location);
		rb_location.setOnClickListener(new OnClickListener());
		Button btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setOnClickListener(new OnClickListener());

		lv_chat = (ListView) findViewById(R.id.lv_chat);
		lv_chat.setOnItemLongClickListener(this);
		iv_more = (ImageView) findViewById(R.id.iv_more);
		iv_more.setOnClickListener(new OnClickListener());

		TextView tv_send = (TextView) findViewById(R.id.tv_send);
		listAdapter = new ListAdapter();
		lv_chat.setAdapter(listAdapter);

		gv_emotion = (GridView) findViewById(R.id.gv_emotion);
		EmotionAdapter emotionAdapter = new EmotionAdapter();
		gv_emotion.setAdapter(emotionAdapter);
		gv_emotion.setOnItemClickListener(this);

		et_message = (EditText) findViewById(R.id.et_message);
		et_message.addTextChangedListener(this);
		tv_send.setOnClickListener(new OnClickListener());
		gv_emotion.setAdapter(emotionAdapter);
		lv_chat.setOnItemClickListener(this);

		View ll_chat = findViewById(R.id.ll_chat);
		ll_chat.setOnClickListener(new OnClickListener());
	}

	/**
	 * Size suffix added to map URLs for the 128-pixel thumbnails in chat rows.
	 */
	String size = "&width=128&height=128";

	// 根据坐标生成静态地图图片地址
	private String mapPath(String x, String y) {

		// Builds the static map image URL for a coordinate pair; callers add the width and height
		// parameters.
		return "http://search3.mapabc.com/sisserver?config=WMAP&xs=" + x
				+ "&ys=" + y
				+ "&names=&maplevel=1&showLogo=false&content=map&icons=sf04"
				+ "&a_k=YOUR_MAPABC_API_KEY";

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both the chat list and the emotion grid route here; a tap on a chat row only hides the
		// attachment menu.
		switch (parent.getId()) {
		case R.id.lv_chat:
			rg_more.setVisibility(View.GONE);
			break;
		case R.id.gv_emotion:
			// Stops inserting once the buffer is longer than 140 characters.
			if (contentBuilder.length() <= 140) {
				selectionStart = et_message.getSelectionStart();
				// The grid position becomes a three-digit code: cell 7 gives "<007>" (5
				// characters), inserted at the cursor. parseEmotion then renders the codes as
				// image spans.
				String pStr = String.format("%03d", position);
				emotionStr = "<" + pStr + ">";
				contentBuilder.insert(selectionStart, emotionStr);
				// Set before setText so the onTextChanged it triggers only moves the cursor and
				// does not overwrite contentBuilder.
				flag = false;
				SpannableString spannable = EmotionUtil.parseEmotion(context,
						contentBuilder.toString());
				et_message.setText(spannable);
			}
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A user edit copies the field's text into contentBuilder.
		if (flag) {
			contentBuilder = new StringBuilder(s);
		} else {
			if (et_message.length() > 0) {
				try {
					// Places the cursor just past the inserted code: cursor 3 with "<007>" gives
					// 8. An exception from an out-of-range index is ignored.
					et_message.setSelection(selectionStart + emotionStr.length());
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Turns normal syncing back on after every change, programmatic ones included.
		flag = true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Only messages that the current user sent or received get the menu.
		final Chat chat = (Chat) parent.getItemAtPosition(position);
		if (userInfo.L_ID.equals(chat.L_r_ID1)
				|| userInfo.L_ID.equals(chat.L_r_ID2)) {
			// Two items, so which is 0 (delete) or 1 (copy).
			String[] menuItems = new String[] { "删除对话", "复制对话" };
			new AlertDialog.Builder(mContext).setTitle(nickName)
					.setItems(menuItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								new AlertDialog.Builder(mContext)
										.setMessage("是否确定删除？")
										.setPositiveButton(
												"确认",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialoginterface,
															int i) {
														// A message with no server id was never stored on
														// the server, so it is removed only locally.
														// Otherwise the server deletes it, and
														// DelChatAsyncTask removes the row on success using
														// the position passed as a string.
														if (chat.L_ID == null) {
															chatList.remove(position);
															listAdapter.notifyDataSetChanged();
														} else {
															new DelChatAsyncTask()
																	.execute(
																			"del",
																			chat.L_ID,
																			position
																					+ "");
														}
													}
												})
										.setNegativeButton(
												"取消",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												}).show();
								break;
							case 1:
								// Copies the raw content, so emoji appear as their codes.
								ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								clip.setText(chat.L_content);
								break;
							case 2:
								new ChatAsyncTask().execute("1", chat.L_content);
								break;
							}
						}
					}).show();
		}
		// Returning false leaves the long click unconsumed.
		return false;
	}

	@Override
	protected void handleOnClickProgress() {
		// Overrides BaseActivity's progress click handling to reload the page at the current
		// PAGE_INDEX before delegating.
		new ChatMoreAsyncTask().execute();
		super.handleOnClickProgress();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches add an image message with status sending and start an upload. When the
		// path is not an image, the returned string is shown as a toast.
		if (requestCode == NeighborConstants.CHOOSE_COMERA) {
			imagePath = "";

			// The camera reads the file that the rb_camera click put in
			// tempFile, not the returned Intent.
			imagePath = AlbumAndComera.getComeraPath(mContext, tempFile);
			if (AlbumAndComera.isImage(imagePath)) {
				Chat chat = new Chat();
				chat.L_content = imagePath;
				chat.L_dataType = "2";
				chat.L_r_ID1 = userInfo.L_ID;
				chat.L_status = sending;
				chatList.add(chat);
				listAdapter.notifyDataSetChanged();
				// The task reads imagePath and the message added just above.
				new ChatAsyncTask().execute("2");
			} else {
				toast(imagePath);
			}
		} else if (requestCode == NeighborConstants.CHOOSE_ALBUM) {
			imagePath = "";
			// For the album, the path comes from the returned Intent.
			imagePath = AlbumAndComera.getAlbumPath(mContext, data);
			if (AlbumAndComera.isImage(imagePath)) {
				Chat chat = new Chat();
				chat.L_content = imagePath;
				chat.L_dataType = "2";
				chat.L_r_ID1 = userInfo.L_ID;
				chat.L_status = sending;
				chatList.add(chat);
				listAdapter.notifyDataSetChanged();
				new ChatAsyncTask().execute("2");
			} else {
				toast(imagePath);
			}
		}
	}

	/**
	 * 聊天
	 */
	private final class ChatAsyncTask extends
			AsyncTask<String, Void, QueryResult<Result>> {
		/**
		 * "1" is text, "2" is image, "3" is location, taken from the first execute argument.
		 */
		String datatype;
		// The message this task sends: each sender adds it at the end of the list just before.
		Chat chat = chatList.get(chatList.size() - 1);

		@Override
		protected QueryResult<Result> doInBackground(String... values) {
			QueryResult<Result> result = null;
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				String content = null;
				datatype = values[0];
				// Images upload first. Only an http URL returned by the upload becomes the
				// content; anything else returns null, and the message is marked as failed.
				if ("2".equals(datatype)) {
					String path = NetUtils.uploadFile(imagePath);
					if (!Common.isNullOrEmpty(path)
							&& path.startsWith("http")) {
						content = path;
					} else {
						return null;
					}
				}
				// Text and location take their content from the second argument.
				if ("1".equals(datatype) || "3".equals(datatype)) {
					content = values[1];
				}
				// With a want attached, the message is type "2" and carries the want fields; plain
				// chats are type "1".
				if (!Common.isNullOrEmpty(wantId)) {
					params.put("wantid", wantId);
					params.put("wantcontent", wantContent);
					params.put("type", "2");
				} else {
					params.put("type", "1");
				}
				params.put("userid", userInfo.L_ID);
				params.put("touserid", touserId);
				params.put("content", content);
				params.put("method", "add");
				params.put("datatype", datatype);
				// Any exception leaves result null, which onPostExecute treats as a network error.
				result = NetUtils.getQueryResultByPullXml("chat.do", params,
						"root", Result.class);

			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(QueryResult<Result> result) {

			// Result "1" means success. A success only moves a sending message to sent; other
			// statuses stay unchanged.
			if (result != null) {
				if ("1".equals(result.result)) {
					if (sending.equals(chat.L_status))
						chat.L_status = sent;
				} else {
					toast("发送失败");
					chat.L_status = send_error;
				}
			} else {
				chat.L_status = send_error;
				toast(getResources().getString(R.string.net_error));
			}
			// Redraws so the new status shows.
			listAdapter.notifyDataSetChanged();

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
		}
	}

	/**
	 * 聊天
	 */
	private final class ChatMoreAsyncTask extends
			AsyncTask<String, Void, QueryResult<Chat>> {
		// 分页
		@Override
		protected QueryResult<Chat> doInBackground(String... values) {
			// Requests page PAGE_INDEX of this conversation. The reply's count field is the total
			// number of messages, which decides whether more pages remain.
			QueryResult<Chat> result = null;
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", userInfo.L_ID);
				params.put("touserid", touserId);
				params.put("page", PAGE_INDEX + "");
				params.put("pagesize", NeighborConstants.PAGESIZE);
				params.put("method", "list");
				params.put("type", "2");
				result = NetUtils.getQueryResultByPullXml("chat.do", params,
						"chat", Chat.class);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// The first load uses the base class's progress display (progressbg is hidden once
			// data arrives). Later pages swap the "more" text for the small spinner.
			if (PAGE_INDEX == 0) {
				onPreExecuteProgress();
			} else {
				tv_more.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(QueryResult<Chat> result) {
			tv_more.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			if (result != null) {
				if (PAGE_INDEX == 0) {
					progressbg.setVisibility(View.GONE);
				}
				final QueryResult<Chat> qr = result;
				// "2" means a login is required.
				if ("2".equals(qr.result)) {
					DialogView.loginDialog(mContext);
				} else {
					// A missing count is read as 0.
					allCount = qr.count == null ? 0 : Integer.parseInt(qr.count);
					if (allCount > 0) {
						if (qr.getList() != null && qr.getList().size() > 0) {
							if (PAGE_INDEX == 0) {
								// The first page replaces the list, scrolls to the newest row and
								// adds the want message.
								chatList = qr.getList();
								lv_chat.setSelection(chatList.size() - 1);
								addWant();
							} else {
								// Older pages go in front of the loaded rows, which keeps the
								// order oldest to newest.
								if (allCount > chatList.size()) {
									ArrayList<Chat> list = qr.getList();
									list.addAll(chatList);
									chatList = list;
									int pageSize = Integer.parseInt(NeighborConstants.PAGESIZE);
									// Scrolls to the old first row when earlier pages were full.
									// With page size 10, 20 rows give remainder 0 and position 10;
									// 25 rows give 25 % 10 = 5.
									if (chatList.size() % pageSize == 0) {
										// 下一页
										lv_chat.setSelection(pageSize);
									} else {
										lv_chat.setSelection(chatList.size()
												% pageSize);// 最后一页
									}
								}
							}
							// The page index advances only when more rows remain, so the next load
							// requests the following page.
							if (result.count != null
									&& allCount > chatList.size()) {
								chat_msg_more.setVisibility(View.VISIBLE);
								PAGE_INDEX++;
							} else {
								chat_msg_more.setVisibility(View.GONE);
							}
							listAdapter.notifyDataSetChanged();
						}
					} else {
						// Empty conversation: only the want message is shown.
						addWant();
						chat_msg_more.setVisibility(View.GONE);
					}
				}
			} else {
				// On failure the want message is still shown; a failed first load goes to the base
				// progress handling.
				addWant();
				if (PAGE_INDEX == 0) {
					onPostExecuteProgress();
				} else {
					chat_msg_more.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
		}
	}

	/**
	 * 删除
	 */
	private final class DelChatAsyncTask extends
			AsyncTask<String, Void, QueryResult<Result>> {
		/**
		 * Row index as text, set only for a single delete. It stays null for "delall", which makes
		 * onPostExecute clear the whole list.
		 */
		String position;

		@Override
		protected QueryResult<Result> doInBackground(String... values) {
			QueryResult<Result> result = null;
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				String method = values[0];
				String chatId = null;
				// "del" sends one chatid; "delall" sends the peer id so the server removes the
				// whole conversation.
				if ("del".equals(method)) {
					chatId = values[1];
					position = values[2];
				}
				params.put("userid", userInfo.L_ID);
				if (!Common.isNullOrEmpty(chatId))
					params.put("chatid", chatId);
				if ("delall".equals(method)) {
					params.put("touserid", touserId);
				}
				params.put("method", method);
				result = NetUtils.getQueryResultByPullXml("chat.do", params,
						"root", Result.class);

			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(QueryResult<Result> result) {

			if (result != null) {
				if ("1".equals(result.result)) {
					// A single delete removes the row at the saved index; a full clear also hides
					// the load-more row.
					if (!Common.isNullOrEmpty(position)) {
						chatList.remove(Integer.parseInt(position));
					} else {
						chatList.clear();
						chat_msg_more.setVisibility(View.GONE);
					}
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

	private class OnClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Loads the next older page.
			case R.id.ll_more:
				new ChatMoreAsyncTask().execute();
				break;
			// Tapping the chat area closes the emotion grid first, otherwise the attachment menu.
			case R.id.ll_chat:
				if (gv_emotion.isShown()) {
					gv_emotion.setVisibility(View.GONE);
				} else {
					if (rg_more.isShown())
						rg_more.setVisibility(View.GONE);
				}
				break;
			case R.id.rb_emotion:
				rg_more.setVisibility(View.GONE);
				gv_emotion.setVisibility(View.VISIBLE);
				break;
			case R.id.rb_camera:
				rg_more.setVisibility(View.GONE);
				// A null temp file means no writable storage, so the camera is not started.
				tempFile = AlbumAndComera.getTempPath();
				if (tempFile == null) {
					toast("sd卡不可用");
					return;
				}
				startActivityForResult(IntentUtil.createShotIntent(tempFile),
						NeighborConstants.CHOOSE_COMERA);
				break;
			case R.id.rb_photos:
				rg_more.setVisibility(View.GONE);
				startActivityForResult(IntentUtil.createAlbumIntent(), NeighborConstants.CHOOSE_ALBUM);
				break;
			case R.id.rb_location:
				rg_more.setVisibility(View.GONE);
				// Location is sent as "x,y" text with data type "3"; the row draws it as a map
				// thumbnail.
				if (!Common.isNullOrEmpty(mApp.getX())
						&& !Common.isNullOrEmpty(mApp.getY())) {
					Chat chat = new Chat();
					chat.L_r_ID1 = userInfo.L_ID;
					chat.L_content = mApp.getX() + "," + mApp.getY();
					chat.L_dataType = "3";
					chatList.add(chat);
					listAdapter.notifyDataSetChanged();
					new ChatAsyncTask().execute("3",
							mApp.getX() + "," + mApp.getY());
				} else {
					toast("定位失败！");
				}

				break;
			// Closes the emotion grid if it is open; otherwise shows or hides the attachment menu.
			case R.id.iv_more:
				if (gv_emotion.isShown()) {
					gv_emotion.setVisibility(View.GONE);
				} else {
					if (rg_more.isShown()) {
						rg_more.setVisibility(View.GONE);
					} else {
						rg_more.setVisibility(View.VISIBLE);
					}
				}
				break;
			case R.id.tv_send:
				// contentBuilder, not the EditText, carries the emoji codes to the server.
				String content = contentBuilder.toString();
				if (Common.isNullOrEmpty(content)) {
					toast("请您输入聊天内容！");
					return;
				}
				Chat chat = new Chat();
				chat.L_content = content;
				chat.L_status = sending;
				chat.L_r_ID1 = userInfo.L_ID;
				chatList.add(chat);
				listAdapter.notifyDataSetChanged();
				new ChatAsyncTask().execute("1", chat.L_content);
				// Clearing the field with flag false stops onTextChanged from replacing the new
				// empty builder; afterTextChanged turns the flag back on.
				flag = false;
				contentBuilder = new StringBuilder();
				et_message.setText("");
				break;
			case R.id.btn_left:
				finish();
				break;
			case R.id.btn_right:
				// Asks for confirmation only when there is something to clear.
				if (chatList.size() > 0) {
					new AlertDialog.Builder(mContext)
							.setMessage("将清空与此人所有对话。")
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											new DelChatAsyncTask().execute("delall");
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
				}
				break;
			}
		}
	}

	/**
	 * Draws chatList. Each row has a left layout for the peer and a right one for the current
	 * user, and only one is visible.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ChatView view;
			// Views are inflated once per recycled row and cached in a ChatView tag.
			if (convertView == null) {
				view = new ChatView();
				convertView = getLayoutInflater().inflate(R.layout.chat_item, null);
				view.ll_chat_left = convertView.findViewById(R.id.ll_chat_left);
				view.iv_head_left = (ImageView) convertView
						.findViewById(R.id.iv_head_left);
				view.tv_name_left = (TextView) convertView
						.findViewById(R.id.tv_name_left);
				view.tv_content_left = (TextView) convertView
						.findViewById(R.id.tv_content_left);
				view.tv_time_left = (TextView) convertView
						.findViewById(R.id.tv_time_left);
				view.iv_content_left = (ImageView) convertView
						.findViewById(R.id.iv_content_left);

				view.ll_chat_right = convertView
						.findViewById(R.id.ll_chat_right);
				view.iv_head_right = (ImageView) convertView
						.findViewById(R.id.iv_head_right);
				view.tv_name_right = (TextView) convertView
						.findViewById(R.id.tv_name_right);
				view.tv_content_right = (TextView) convertView
						.findViewById(R.id.tv_content_right);
				view.tv_time_right = (TextView) convertView
						.findViewById(R.id.tv_time_right);
				view.iv_content_right = (ImageView) convertView
						.findViewById(R.id.iv_content_right);

				view.tv_status_right = (TextView) convertView
						.findViewById(R.id.tv_status_right);

				convertView.setTag(view);
			} else {
				view = (ChatView) convertView.getTag();
			}
			try {
				Chat chat = chatList.get(position);
				SpannableString spannable = EmotionUtil.parseEmotion(context,
						chat.L_content);
				// A row belongs to the current user when L_r_ID1 matches. That side shows the
				// user's own avatar and name; the other side reads the peer fields from the Chat.
				if (userInfo.L_ID.equals(chat.L_r_ID1)) {
					view.ll_chat_left.setVisibility(View.GONE);
					view.ll_chat_right.setVisibility(View.VISIBLE);
					mApp.getPictrueManager().download(
							Common.getImgPath(userInfo.L_photo, 128, 128),
							view.iv_head_right, R.drawable.a_avatar);
					if (userInfo.L_nickname != null) {
						view.tv_name_right.setText(Common.getSubStr(
								userInfo.L_nickname, 6, true));
					} else if (userInfo.L_name != null) {
						view.tv_name_right.setText(Common.getSubStr(
								userInfo.L_name, 6, true));
					}
					// Local messages not yet stored have no creation time and show the "just now"
					// label.
					if (Common.isNullOrEmpty(chat.L_createtime)) {
						view.tv_time_right.setText("刚刚");
					} else {
						view.tv_time_right.setText(Common
								.getCreateAt(chat.L_createtime));
					}
					if (spannable != null)
						view.tv_content_right.setText(spannable);
					// Data type "2" is an image. A URL is downloaded as a 128-pixel thumbnail; a
					// local path (picked but not yet uploaded) is decoded from disk, downsampled
					// by inSampleSize.
					if ("2".equals(chat.L_dataType)) {
						view.tv_content_right.setVisibility(View.GONE);
						view.iv_content_right.setVisibility(View.VISIBLE);
						if (chat.L_content.startsWith("http")) {
							mApp.getPictrueManager().download(
									Common.getImgPath(chat.L_content, 128, 128),
									view.iv_content_right,R.drawable.a_image_loding);
						} else {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 10;
							view.iv_content_right
									.setImageBitmap(BitmapFactory
											.decodeFile(chat.L_content, options));
						}
					} else if ("3".equals(chat.L_dataType)) {
						// Data type "3" is a location: content "x,y" becomes a static map
						// thumbnail. Content with no comma after its first character downloads
						// nothing.
						view.tv_content_right.setVisibility(View.GONE);
						view.iv_content_right.setVisibility(View.VISIBLE);
						String imagePath = "";
						String content = chat.L_content;
						if (content != null && content.indexOf(",") > 0) {
							String x = content.split(",")[0];
							String y = content.split(",")[1];
							imagePath = "http://search3.mapabc.com/sisserver?config=WMAP&xs="
									+ x
									+ "&ys="
									+ y
									+ "&names=&maplevel=1&showLogo=false&content=map&icons=sf04"
									+ "&a_k=YOUR_MAPABC_API_KEY"
									+ size;
							mApp.getPictrueManager().download(
									Common.getImgPath(imagePath, 128, 128),
									view.iv_content_right,R.drawable.a_image_loding);
						}
					} else {
						// Any other data type is shown as text.
						view.tv_content_right.setVisibility(View.VISIBLE);
						view.iv_content_right.setVisibility(View.GONE);
					}
				} else {
					view.ll_chat_left.setVisibility(View.VISIBLE);
					view.ll_chat_right.setVisibility(View.GONE);
					mApp.getPictrueManager().download(
							Common.getImgPath(chat.L_other_photo, 128, 128),
							view.iv_head_left, R.drawable.a_avatar);
					view.tv_name_left.setText(Common.getSubStr(
							chat.L_other_nickname, 6, true));
					view.tv_time_left.setText(Common.getCreateAt(chat.L_createtime));
					if (spannable != null)
						view.tv_content_left.setText(spannable);
					if ("2".equals(chat.L_dataType)) {
						view.tv_content_left.setVisibility(View.GONE);
						view.iv_content_left.setVisibility(View.VISIBLE);
						if (chat.L_content.startsWith("http")) {
							mApp.getPictrueManager().download(
									Common.getImgPath(chat.L_content, 128, 128),
									view.iv_content_left,R.drawable.a_image_loding);
						} else {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 10;
							view.iv_content_left
									.setImageBitmap(BitmapFactory
											.decodeFile(chat.L_content, options));
						}
					} else if ("3".equals(chat.L_dataType)) {
						view.tv_content_left.setVisibility(View.GONE);
						view.iv_content_left.setVisibility(View.VISIBLE);
						String imagePath = "";
						String content = chat.L_content;
						if (content != null && content.indexOf(",") > 0) {
							String x = content.split(",")[0];
							String y = content.split(",")[1];
							imagePath = mapPath(x, y) + size;
							mApp.getPictrueManager().download(
									Common.getImgPath(imagePath, 128, 128),
									view.iv_content_left,R.drawable.a_image_loding);
						}
					} else {
						view.tv_content_left.setVisibility(View.VISIBLE);
						view.iv_content_left.setVisibility(View.GONE);
					}
				}
				// Listeners are created again on every bind so they capture this row's chat.
				view.iv_head_left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(mContext,
								UserInfoActivity.class).putExtra("userid",
								chat.L_r_ID1).putExtra("nickname",
								chat.L_r_ID1_nickname));
					}
				});
				view.iv_head_right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(mContext,
								UserInfoActivity.class).putExtra("userid",
								userInfo.L_ID).putExtra("nickname",
								userInfo.L_nickname));
					}
				});
				// Opens the picture viewer. A location passes a 640x940 map URL; an image passes
				// its content.
				view.iv_content_right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								UserInfoPicActivity.class);
						if ("3".equals(chat.L_dataType)) {
							String imagePath = "";
							String content = chat.L_content;
							if (content != null && content.indexOf(",") > 0) {
								String x = content.split(",")[0];
								String y = content.split(",")[1];
								imagePath = mapPath(x, y)
										+ "&width=640&height=940";
								intent.putExtra("photos", imagePath);
								intent.putExtra("picid", imagePath);
							}
						} else {
							intent.putExtra("photos", chat.L_content);
							intent.putExtra("picid", chat.L_content);
						}
						intent.putExtra("ismyinfo", false);
						intent.putExtra("userid", userInfo.L_ID);
						startActivity(intent);
					}
				});
				view.iv_content_left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								UserInfoPicActivity.class);
						if ("3".equals(chat.L_dataType)) {
							String imagePath = "";
							String content = chat.L_content;
							if (content != null && content.indexOf(",") > 0) {
								String x = content.split(",")[0];
								String y = content.split(",")[1];
								imagePath = mapPath(x, y)
										+ "&width=640&height=940";
								intent.putExtra("photos", imagePath);
								intent.putExtra("picid", imagePath);
							}
						} else {
							intent.putExtra("photos", chat.L_content);
							intent.putExtra("picid", chat.L_content);
						}
						intent.putExtra("ismyinfo", false);
						intent.putExtra("userid", userInfo.L_ID);
						startActivity(intent);
					}
				});
			} catch (Exception e) {
				// Any failure while binding is printed, and the row is returned as far as it was
				// filled.
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Holder for one row's views, stored as the row view's tag.
		 */
		public class ChatView {
			public View ll_chat_left;
			public ImageView iv_head_left;
			public TextView tv_name_left;
			public TextView tv_content_left;
			public TextView tv_time_left;
			public ImageView iv_content_left;

			public View ll_chat_right;
			public ImageView iv_head_right;
			public TextView tv_name_right;
			public TextView tv_content_right;
			public TextView tv_time_right;
			public ImageView iv_content_right;
			public TextView tv_status_right;
		}
	}

	/**
	 * Grid of the emoji images in EmotionUtil.emotions; a cell's position is the code that
	 * onItemClick inserts.
	 */
	private class EmotionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return EmotionUtil.emotions.length;
		}

		@Override
		public Object getItem(int position) {
			return EmotionUtil.emotions[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// 40 density-independent pixels converted to pixels and rounded: density 1.5 gives
			// 60.5, cast to 60.
			int imageSize = (int) (40 * density + 0.5f);
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new GridView.LayoutParams(imageSize,
						imageSize));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setImageResource(EmotionUtil.emotions[position]);
			return imageView;
		}
	}
}
