/*
 * A background service that, when a logged-in user is saved in shared storage, polls the server
 * every three minutes for friend requests, for new chat messages while no chat screen is on top,
 * and for the open conversation while a ChatActivity is on top. Each poll sends a "lasttime"
 * watermark, moves it to the server's returned time, and posts a Message to the handler `hand`,
 * which either builds a status-bar notification or asks the chat screen to refresh. The watermarks
 * and notification switches are static, so they are shared with other classes; onCreate seeds and
 * restores them, and onDestroy saves them.
 */
package com.solvivo.neighbor.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.solvivo.neighbor.ChatActivity;
import com.solvivo.neighbor.NeighborTabActivity;
import com.solvivo.neighbor.NotifiListActivity;
import com.solvivo.neighbor.R;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.entity.Chat;
import com.solvivo.util.entity.NotifiFrend;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class NotifiService extends Service {
	/**
	 * Only read here: currentActivity() treats the last element of activityList as the screen on
	 * top.
	 */
	public static Activity currentActivity;
	public static ArrayList<Activity> activityList = new ArrayList<Activity>();
	/**
	 * Sent as "touserid" by RefreshChat every time, and by newChat only when it is non-empty.
	 */
	public static String touserId;// 聊天对象的id
	/**
	 * Watermarks use the "yyyy-MM-dd HH:mm:ss" format; onCreate replaces this default before any
	 * poll.
	 */
	public static String lastChatListTime = "2011-12-30 00:00:00";// 好友列表上一次刷新时间
	public static String lastFrendRequestTime = "2011-12-30 00:00:00";// 最后一条好友请求的时间

	/**
	 * Running count of unseen messages, added to only while flagNewChat is false, and reset to 0
	 * when a chat notification is built.
	 */
	public static int totalNewCount = 0;
	/**
	 * Replaced by RefreshChat with the fetched page just before NEW_CHAT is posted.
	 */
	public static ArrayList<Chat> chatList = new ArrayList<Chat>();// 刷新获得的聊天内容
	public static ArrayList<Chat> chatListing = new ArrayList<Chat>();// 临时存储刷新的聊天内容
	/**
	 * All three default to true; noticeShared overwrites them only for the same saved user. open
	 * gates both the friend-request poll and the new-chat poll.
	 */
	public static boolean voice = true;
	public static boolean vibrate = true;
	public static boolean open = true;
	/**
	 * True when no chat notification is pending; newChat clears it after posting the first batch,
	 * and the handler sets it again.
	 */
	public static boolean flagNewChat = true;
	public final String PAGE_INDEX = "0";// chatList分页标示
	private static final int NEW_CHAT = 1;// 刷新聊天列表的标示
	private static final int NOTICE_NEW_CHAT = 2;// 新聊天通知标示
	private static final int FREND_REQUEST = 3;// 饭友请求标示
	/**
	 * Fixed notification ids, so a new chat notice replaces the previous chat notice, and a new
	 * friend notice replaces the previous friend notice.
	 */
	public static int NoticeOne = 1;// 聊天通知的标示
	public static int NoticeTwo = 2;// 通知的标示
	private User userInfo;
	private SharedPreferences prefer;
	private NotificationManager notifiManager;
	private Timer timer;
	/**
	 * Watermark for RefreshChat; newChatTime below is the watermark for newChat.
	 */
	private String lastChatTime = "2011-12-30 00:00:00";// 最新聊天记录的时间
	private String newChatTime = "2011-12-30 00:00:00";// 新消息列表的时间
	private ArrayList<NotifiFrend> frendList;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ShareUtils share = new ShareUtils(this);
		userInfo = share.getEntryForShare("user_info", User.class);
		notifiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		timer = new Timer();
		if (userInfo != null) {
			// Order matters: currentTime seeds all four watermarks with "now", then noticeLastTime
			// replaces each one with its saved value where one exists, so a first run only reports
			// items newer than startup.
			noticeShared();
			currentTime();
			noticeLastTime();
			// Each task first runs after 1 s and then every 180000 ms; the single Timer thread
			// runs them one after another.
			timer.schedule(new FrendRequestTask(), 1000L, 3 * 60 * 1000L);
			timer.schedule(new NewChatTask(), 1000L, 3 * 60 * 1000L);
			timer.schedule(new ChatTask(), 1000L, 3 * 60 * 1000L);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 未登录时没有可保存的用户时间
		if (userInfo != null) {
			// Saved under the same keys that noticeLastTime reads back on the next start.
			SharedPreferences pref = getSharedPreferences("lastTime", MODE_APPEND);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("userid", userInfo.L_ID);
			editor.putString("lastChatListTime", lastChatListTime);
			editor.putString("lastFrendRequestTime", lastFrendRequestTime);
			editor.putString("newChatTime", newChatTime);
			editor.putString("lastChatTime", lastChatTime);
			editor.commit();
		}
		// Removes both notifications and stops all further polling.
		notifiManager.cancelAll();
		timer.cancel();
	}

	/*********************************** 获得的当前时间 *************************************/
	private void currentTime() {
		// For example, 5 January 2012 at 09:30 becomes "2012-01-05 09:30:00", the same shape the
		// server's newtime values take in the watermarks.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date();
		lastChatTime = format.format(curDate);
		lastChatListTime = lastChatTime;
		lastFrendRequestTime = lastChatTime;
		newChatTime = lastChatTime;
	}

	/**********************************
	 * 
	 * 获得上一次的时间
	 *************************************/
	private void noticeLastTime() {
		SharedPreferences pref = getSharedPreferences("lastTime", MODE_APPEND);
		lastChatListTime = pref.getString("lastChatListTime", lastChatListTime);
		lastFrendRequestTime = pref.getString("lastFrendRequestTime", lastFrendRequestTime);
		newChatTime = pref.getString("newChatTime", newChatTime);
		lastChatTime = pref.getString("lastChatTime", lastChatTime);
	}

	/******************************* 获得通知设置 **************************************/
	private void noticeShared() {
		prefer = getSharedPreferences("notification", MODE_PRIVATE);
		String userid = prefer.getString("userid", "");
		// Saved switches apply only to the user who saved them; a missing key reads as false.
		if (userid.equals(userInfo.L_ID)) {
			vibrate = prefer.getBoolean("vibrate", false);
			voice = prefer.getBoolean("voice", false);
			open = prefer.getBoolean("open", false);
		}
	}

	/***************************************** 设置声音 震动 ************************************************/
	private void notice(Notification notifi) {
		// FLAG_AUTO_CANCEL removes the notice when tapped. For example, voice true and vibrate
		// false gives DEFAULT_SOUND, and both false leaves defaults untouched, so the notice is
		// silent.
		notifi.flags = Notification.FLAG_AUTO_CANCEL;
		if (voice && !vibrate) {
			notifi.defaults = Notification.DEFAULT_SOUND;// 声音
		} else if (vibrate && !voice) {
			notifi.defaults = Notification.DEFAULT_VIBRATE;// 震动
		} else if (voice && vibrate) {
			notifi.defaults = Notification.DEFAULT_ALL;// 声音和震动
		}
	}

	/***************************** 定时获取当前activity **************************************/
	private Activity currentActivity() {
		// The last entry of activityList is taken as the top screen; when the list is empty there
		// is none.
		int size = activityList.size();
		currentActivity = size > 0 ? activityList.get(size - 1) : null;
		return currentActivity;
	}

	/*********************************** 新聊天定时任务类 *************************************/
	private final class NewChatTask extends TimerTask {
		@Override
		public void run() {
			if (open) {
				newChat();
			}
		}

	}

	/*********************************************** 定时获取新聊天内容 ************************************************************/
	private void newChat() {
		try {
			currentActivity();
			// Skipped while a chat screen is on top, because RefreshChat polls that conversation
			// instead.
			if (!(currentActivity instanceof ChatActivity)) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", userInfo.L_ID);
				if (!Common.isNullOrEmpty(touserId)) {
					params.put("touserid", touserId);
				}
				params.put("lasttime", newChatTime);
				params.put("method", "newlist");
				QueryResult<Chat> result = NetUtils.getQueryResultByPullXml("chat.do", params, "chat", Chat.class);
				if (result != null) {
					if (!Common.isNullOrEmpty(result.newtime)) {
						// The watermark advances even if result is not "1", so the next poll asks
						// only for newer messages.
						newChatTime = result.newtime;
					}
					if ("1".equals(result.result)) {
						// A non-numeric count throws here and is swallowed by the catch below, so
						// nothing is posted.
						int count = Integer.parseInt(result.count);
						// No new messages and nothing pending: lastChatListTime is moved up to the
						// server time.
						if (count == 0 && flagNewChat) {
							lastChatListTime = result.newtime;
						} else if (count > 0) {
							Message msg = hand.obtainMessage();
							msg.what = NOTICE_NEW_CHAT;
							// First batch: a count of 3 yields "3条新消息", while a count of 1 passes
							// the Chat itself so the handler can show the sender and text. The
							// else branch adds to totalNewCount only if the handler has not yet
							// reset flagNewChat.
							if (flagNewChat) {
								if (count > 1) {
									msg.obj = result.count + "条新消息";
								} else if (count == 1 && result.getList() != null) {
									Chat chat = result.getList().get(0);
									msg.obj = chat;
								}
								flagNewChat = false;
							} else if (!flagNewChat) {
								totalNewCount = totalNewCount + Integer.parseInt(result.count);
								msg.obj = totalNewCount + "条新消息";
							}
							hand.sendMessage(msg);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/********************************** 聊天定时任务类 *******************************************/
	private final class ChatTask extends TimerTask {
		@Override
		public void run() {
			RefreshChat();
		}
	}

	/*********************************** 定时刷新聊天列表 ***************************************/
	public void RefreshChat() {
		try {
			currentActivity();
			// Runs only while a chat screen is on top, fetching page 0 of the two-way list.
			if (currentActivity instanceof ChatActivity) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", userInfo.L_ID);
				params.put("touserid", touserId);
				params.put("lasttime", lastChatTime);
				params.put("page", PAGE_INDEX);
				params.put("pagesize", NeighborConstants.PAGESIZE);
				params.put("method", "list");
				params.put("type", "2");// 获取的是双向列表
				QueryResult<Chat> result = NetUtils.getQueryResultByPullXml("chat.do", params, "chat", Chat.class);
				if (result != null) {
					if (!Common.isNullOrEmpty(result.newtime)) {
						lastChatTime = result.newtime;
					}
					if ("1".equals(result.result)) {
						// A non-numeric newcount throws here and is swallowed by the catch, so no
						// refresh is posted.
						int newcount = Integer.parseInt(result.newcount);
						if (newcount > 0) {
							// Replaced only when the server reports new items; NEW_CHAT is then
							// posted for the chat screen.
							chatList = result.getList();
							hand.sendEmptyMessage(NEW_CHAT);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/********************************* 饭友请求定时任务类 **********************************/
	private final class FrendRequestTask extends TimerTask {
		@Override
		public void run() {
			if (open) {
				frendRequest(userInfo, true);
			}
		}
	}

	/************************************ 饭友请求请求 ***************************************/
	public String frendRequest(User userInfo, boolean background) {
		int count = 0;
		try {
			currentActivity();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", userInfo.L_ID);
			params.put("lasttime", lastFrendRequestTime);
			params.put("method", "newlist");
			QueryResult<NotifiFrend> result = NetUtils.getQueryResultByPullXml("message.do", params, "notice",
					NotifiFrend.class);
			if (result != null) {
				if (!Common.isNullOrEmpty(result.newtime)) {
					lastFrendRequestTime = result.newtime;
				}
				if ("1".equals(result.result)) {
					count = Integer.parseInt(result.count);
					if (count > 0 && background) {
						Message msg = hand.obtainMessage();
						// A single item is described by its type: "1" is an incoming request and
						// "2" is an accepted one. Other types, or a null list, leave msg.obj null.
						if (count == 1 && result.getList() != null) {
							frendList = result.getList();
							NotifiFrend notifiFrend = frendList.get(0);
							if ("1".equals(notifiFrend.L_type)) {
								msg.obj = frendList.get(0).L_r_nickname1 + "请求加你为好友";
							} else if ("2".equals(notifiFrend.L_type)) {
								msg.obj = frendList.get(0).L_r_nickname1 + "已经接受了你的好友请求";
							}
						} else if (count > 1) {
							// For example, a count of 3 yields "3个好友请求".
							msg.obj = count + "个好友请求";
						}
						msg.what = FREND_REQUEST;
						hand.sendMessage(msg);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count + "";
	}

	/**
	 * Created when the service is constructed, so handleMessage runs on that thread's looper
	 * rather than on the Timer thread that posts the messages.
	 */
	public Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NEW_CHAT:
				currentActivity();
				// The top screen is checked again because it may have changed since the Timer
				// thread posted; the cast uses that same last list element.
				if (currentActivity instanceof ChatActivity) {
					try {
						ChatActivity chat = (ChatActivity) activityList.get(activityList.size() - 1);
						chat.refresh();
					} catch (Exception e) {
					}
				}
				break;
			case NOTICE_NEW_CHAT:
				try {
					Notification notification = new Notification(R.drawable.icon, "新信息", System.currentTimeMillis());
					// Clears the pending state so the next poll starts a fresh count.
					flagNewChat = true;
					totalNewCount = 0;
					notice(notification);
					Intent toIntent = new Intent(NotifiService.this, NeighborTabActivity.class);
					toIntent.putExtra("notification", "notice_chat_list");
					// If the tab screen is finishing, it is started in a new task with CLEAR_TOP;
					// otherwise the intent takes a launcher shape with REORDER_TO_FRONT to bring
					// the existing task forward. A null toActivity throws and is caught below.
					if (NeighborTabActivity.class != null && NeighborTabActivity.toActivity.isFinishing()) {
						if (NeighborTabActivity.toActivity.isFinishing()) {
							toIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							toIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
					} else {
						toIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						toIntent.setAction(Intent.ACTION_MAIN);
						toIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						toIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						toIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					}
					// Under FLAG_UPDATE_CURRENT, a matching pending intent with request code 1 has
					// its extras replaced rather than a new one being created.
					PendingIntent contentIntent = PendingIntent.getActivity(NotifiService.this,
							1, toIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					if (msg.obj instanceof Chat) {
						Chat chat = (Chat) msg.obj;
						String content = "";
						// A data type of "2" shows the placeholder "[图片]", "3" shows "[地图]", and
						// any other type shows the message text.
						if ("2".equals(chat.L_dataType)) {
							content = "[图片]";
						} else if ("3".equals(chat.L_dataType)) {
							content = "[地图]";
						} else {
							content = chat.L_content;
						}
						notification.setLatestEventInfo(NotifiService.this, chat.L_other_nickname,
								content, contentIntent);
					} else {
						notification.setLatestEventInfo(NotifiService.this, "新消息", (String) msg.obj, contentIntent);
					}
					notifiManager.notify(NoticeOne, notification);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case FREND_REQUEST:
				// Unlike the chat case, this case has no try, so an exception here reaches the
				// handler's thread.
				Notification notifi = new Notification(R.drawable.icon, "新通知", System.currentTimeMillis());
				notice(notifi);
				Intent intent = new Intent(NotifiService.this, NotifiListActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(NotifiService.this,
						1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notifi.setLatestEventInfo(NotifiService.this, "通知", (String) msg.obj, contentIntent);
				notifiManager.notify(NoticeTwo, notifi);
				break;
			}
		}
	};

}
