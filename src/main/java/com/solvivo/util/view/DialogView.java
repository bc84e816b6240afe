/*
 * Shows dialogs that fill a TextView from a date picker, a single-choice list or a text field,
 * plus static dialogs for login and exit. The instance methods use the Context given at
 * construction and write the user's choice straight back into the TextView passed in. Each
 * dialogPicker call resets the date fields, and its listener reads them later. Before showing the
 * login dialog, each login overload clears the user_info and notification preferences, stops
 * NotifiService and resets the application user to a new User with ids "-1". Each of these steps
 * runs in its own try, so one failure does not skip the rest.
 */
package com.solvivo.util.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvivo.neighbor.LoginActivity;
import com.solvivo.neighbor.R;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.service.NotifiService;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.entity.User;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 框集合类
 */
public class DialogView {

	private Calendar calendar;
	/**
	 * Set by each dialogPicker call: my_* is the date the picker opens on, with a zero-based month
	 * as Calendar uses, and current_* is today, used to reject later dates.
	 */
	private int my_year;
	private int my_month;
	private int my_day;
	private int current_year;
	private int current_month;
	private int current_day;
	private Context context;

	public DialogView(Context context) {
		super();
		this.context = context;
	}

	// 日期选择框
	public void dialogPicker(final TextView tv_date, String nameTitle) {
		String dateStr = tv_date.getText().toString();
		// An empty field falls back to 1901-01-01, which matches the pattern below, so the picker
		// opens on that date rather than on today.
		if (Common.isNullOrEmpty(dateStr))
			dateStr = "1901-01-01";
		// Accepts a one or two digit month and day, such as "2020-3-7"; any other text, such as
		// "2020/03/07", opens the picker on today.
		Pattern p = Pattern.compile("[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}");
		Matcher m = p.matcher(dateStr);
		calendar = Calendar.getInstance(Locale.CHINA);
		current_year = calendar.get(Calendar.YEAR);
		current_month = calendar.get(Calendar.MONTH);
		current_day = calendar.get(Calendar.DAY_OF_MONTH);
		if (m.matches()) {
			my_year = Integer.valueOf(dateStr.split("-")[0]);
			// The text holds months 1 to 12, while DatePickerDialog wants 0 to 11, so "2020-3-7"
			// gives my_month 2.
			my_month = Integer.valueOf(dateStr.split("-")[1]) - 1;
			my_day = Integer.valueOf(dateStr.split("-")[2]);
		} else {
			my_year = current_year;
			my_month = current_month;
			my_day = current_day;
		}
		DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Compares year, then month, then day against today. If today is day 10 of month
				// index 4, picking day 11 of that same month and year fails only the third test,
				// so it shows the toast and leaves the text unchanged.
				if (year > current_year) {
					Toast.makeText(context, "请您选择今天之前的日期", Toast.LENGTH_LONG).show();
				} else if (year == current_year && monthOfYear > current_month) {
					Toast.makeText(context, "请您选择今天之前的日期", Toast.LENGTH_LONG).show();
				} else if (year == current_year && monthOfYear == current_month && dayOfMonth > current_day) {
					Toast.makeText(context, "请您选择今天之前的日期", Toast.LENGTH_LONG).show();
				} else {
					// Converts back to a 1-based month. The text is written without zero padding,
					// e.g. "2020-3-7", which the pattern above accepts on the next open.
					int nMonthOfYear = monthOfYear + 1;
					if (nMonthOfYear > 12) {
						nMonthOfYear = 1;
					}
					tv_date.setText(year + "-" + nMonthOfYear + "-" + dayOfMonth);
				}
			}
		};
		new DatePickerDialog(context, callBack, my_year, my_month, my_day).show();
	}

	// 单选列表框
	public void dialogRadio(final String[] items, final TextView tv_radio, String nameTitle) {
		// Stays -1 when the current text matches no item, so nothing is preselected; if items
		// repeat, the last match wins.
		int checkedItem = -1;
		String radioValue = tv_radio.getText().toString();
		for (int i = 0; i < items.length; i++) {
			if (radioValue.equals(items[i])) {
				checkedItem = i;
			}
		}
		new AlertDialog.Builder(context).setTitle(nameTitle)
				.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Cancelling right after the pick closes the list on a single tap, so no
						// OK button is needed.
						tv_radio.setText(items[item]);
						dialog.cancel();
					}
				}).show();
	}

	// editText输入框
	public void dialogEdit(String text, final TextView tv_input, String title) {
		// The typed text is copied to the TextView only from the positive button; the negative
		// button leaves the TextView as it was.
		final EditText input = new EditText(context);
		input.setText(text);
		new AlertDialog.Builder(context).setTitle(title).setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String result = input.getText().toString();
						tv_input.setText(result);
					}
				}).setNegativeButton("取消", null).show();
	}

	// 公用登录对话框
	public static void loginDialog(final Context mContext) {
		// Uses the message for an action that needs login, as opposed to the expired-login message
		// of the one-argument login.
		login(mContext,"当前操作需要登录");
	}
	
	/**
	 * 登录过期时弹出的登录对话框
	 * @param mContext
	 */
	public static void login(final Context mContext) {
		login(mContext,"登录已过期，请重新登录");
	}

	/**
	 * Resets the session like the other overloads but passes the caller's listener to the cancel
	 * button.
	 */
	public static void login(final Context mContext,DialogInterface.OnClickListener onClickListener) {
		login(mContext,"当前操作需要登录",onClickListener);
	}
	
	/**
	 * Differs from the two-argument login only in that the negative button runs the caller's
	 * listener instead of a listener that just dismisses.
	 */
	public static void login(final Context mContext,final String message, DialogInterface.OnClickListener onClickListener) {
		try {
			new ShareUtils(mContext).clearShare("user_info");
			new ShareUtils(mContext).clearShare("notification");
		} catch (Exception e) {

		}
		try {
			mContext.stopService(new Intent(mContext, NotifiService.class));
		} catch (Exception e) {

		}
		try {
			NeighborApplication mApp = NeighborApplication.getSelf();
			User user = new User();
			mApp.setUser(user);
			mApp.setUID("-1");
			mApp.setVERIFYCODE("-1");
			mApp.setUSERID("-1");
			mApp.getUserItemManager().clearNeighborUser();
		} catch (Exception e) {

		}
		new AlertDialog.Builder(mContext).setTitle(R.string.dialog_title).setMessage(message)
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						// The flag is put as a byte, so the receiver must read it with
						// getByteExtra to get 1.
						intent.putExtra("type", (byte) 1);
						mContext.startActivity(intent);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.dialog_cancel, onClickListener).create().show();
	}
	
	public static void login(final Context mContext,final String message) {
		try {
			new ShareUtils(mContext).clearShare("user_info");
			new ShareUtils(mContext).clearShare("notification");
		} catch (Exception e) {

		}
		try {
			mContext.stopService(new Intent(mContext, NotifiService.class));
		} catch (Exception e) {

		}
		try {
			NeighborApplication mApp = NeighborApplication.getSelf();
			User user = new User();
			mApp.setUser(user);
			mApp.setUID("-1");
			mApp.setVERIFYCODE("-1");
			mApp.setUSERID("-1");
			mApp.getUserItemManager().clearNeighborUser();
		} catch (Exception e) {

		}
		new AlertDialog.Builder(mContext).setTitle(R.string.dialog_title).setMessage(message)
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						intent.putExtra("type", (byte) 1);
						mContext.startActivity(intent);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * 退出时弹出的对话框
	 * @param mContext
	 */
	public static void exit(final Context mContext) {
		new AlertDialog.Builder(mContext).setTitle(R.string.dialog_title).setMessage(R.string.dialog_exitmessage)
				.setPositiveButton(R.string.dialog_exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores the current city in the "cityname" preferences before calling the
						// application's exit.
						new ShareUtils(mContext).setStringForShare("cityname", "cityname", NeighborApplication.getSelf().getCurrentCity());
						NeighborApplication.getSelf().exit();
					}
				}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
}
