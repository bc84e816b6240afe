/*
 * Static helpers shared by the screens. Toasts go through the application's toast manager, and one
 * loading dialog at a time is kept in a static field that showLoading and cancelLoading manage.
 * The class also has input checks, a Handler that tracks an APK download and opens its installer,
 * a network type check, string shortening and server time formatting.
 */
package com.solvivo.util.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solvivo.neighbor.base.NeighborApplication;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Common {

	/**
	 * Static, so showing a loading dialog from one screen closes any dialog another screen left
	 * open; the field keeps that dialog's context until cancelLoading.
	 */
	private static ProgressDialog loadingDialog;

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// 只在界面处于前台时提示，空文字不提示
	public static void toast(Context ctx, String text, boolean isFront) {
		// With isFront false nothing is shown, so screens in the background stay silent.
		if (isFront) {
			NeighborApplication.toastMgr.builder.display(text, Toast.LENGTH_SHORT);
		}
	}

	public static void toast(Context ctx, int resId, boolean isFront) {
		if (isFront) {
			NeighborApplication.toastMgr.builder.display(resId, Toast.LENGTH_SHORT);
		}
	}

	public static void toast(Context ctx, String text) {
		toast(ctx, text, true);
	}

	public static void hideSoftKeyBoard(Activity a) {
		View focus = a.getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * 显示唯一的加载框，取消时调用listener
	 */
	public static void showLoading(Context ctx, DialogInterface.OnCancelListener l) {
		// Closing the previous dialog first keeps at most one on screen, even when two calls
		// overlap.
		cancelLoading();
		loadingDialog = new ProgressDialog(ctx);
		loadingDialog.setMessage("正在加载，请稍候...");
		loadingDialog.setCancelable(true);
		// Back cancels the dialog and calls l; touches outside it do nothing.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setOnCancelListener(l);
		loadingDialog.show();
	}

	public static void showLoading(Context ctx) {
		showLoading(ctx, null);
	}

	public static void cancelLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}

	/**
	 * @return value为空时返回true，并提示message
	 */
	public static boolean validateDataIsNull(EditText field, String message, String value, Activity a) {
		// Only value is tested, not the field's own text; field just receives focus.
		if (isNullOrEmpty(value)) {
			field.requestFocus();
			toast(a, message);
			return true;
		}
		return false;
	}

	public static boolean isPhoneNumberValid(String phone) {
		// Requires 1 followed by exactly ten digits: 12345678901 passes, and 22345678901 or a
		// 10-digit string fails. A null phone throws.
		return phone.matches("^1\\d{10}$");
	}

	public static boolean isEmailValid(String email) {
		return email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 接收FileUtils的下载消息：更新进度，下载完成后安装getFilesDir()/fileName
	 */
	public static Handler getDownLoadHandler(final Activity a, final String fileName, final ProgressDialog pd) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FileUtils.DOWNLOADING:
					// len is applied as the absolute progress value, not added to the current
					// value.
					pd.setProgress(msg.getData().getInt("len"));
					break;
				case FileUtils.DOWNLOADINTERRUPT:
					pd.dismiss();
					break;
				case FileUtils.DOWNLOADOVER:
					pd.dismiss();
					// Started from the activity itself, so no FLAG_ACTIVITY_NEW_TASK is needed,
					// unlike UpgradeInstall.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(a.getFilesDir(), fileName)),
							"application/vnd.android.package-archive");
					a.startActivity(intent);
					break;
				case FileUtils.DOWNLOADERROR:
					pd.dismiss();
					toast(a, "下载失败");
					break;
				}
			}
		};
	}

	public static boolean isInstall(Context c, String packageName) {
		try {
			c.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * @return 0为wifi或无网络，1为移动网络
	 */
	public static int getNetWorkType(Context c) {
		if (c == null) {
			return 0;
		}
		NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Any active network other than wifi, such as mobile or ethernet, yields 1.
		return info == null || info.getType() == ConnectivityManager.TYPE_WIFI ? 0 : 1;
	}

	// 服务器按原地址提供图片，本地路径原样返回
	public static String getImgPath(String path, int w, int h) {
		return path;
	}

	public static String getSubStr(String s) {
		return getSubStr(s, 8);
	}

	public static String getSubStr(String s, int max) {
		return getSubStr(s, max, false);
	}

	/**
	 * 截取前max个字，ellipsis为true时超长部分用"..."表示
	 */
	public static String getSubStr(String s, int max, boolean ellipsis) {
		if (s == null) {
			return "";
		}
		if (s.length() <= max) {
			return s;
		}
		// Cuts by UTF-16 char count. With the default max of 8, "abcdefghij" becomes "abcdefgh",
		// or "abcdefgh..." with ellipsis true.
		return s.substring(0, max) + (ellipsis ? "..." : "");
	}

	/**
	 * 服务器时间"yyyy-MM-dd HH:mm:ss"转为显示用的"yyyy-MM-dd HH:mm"；其他文字(如"刚刚")原样返回
	 */
	public static String getCreateAt(String serverTime) throws Exception {
		// Parsing with a ParsePosition returns null instead of throwing, so text that does not
		// match takes the pass-through branch; text after the seconds is ignored.
		Date date = serverTime == null ? null
				: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(serverTime, new ParsePosition(0));
		return date == null ? serverTime : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}
}
