/*
 * Process-wide state holder. onCreate publishes the instance for getSelf, prepares the shared
 * toast, creates the picture, update and user-item managers, and restores the saved user, its ids
 * and verify code, and the stored x and y values. Screens reach the managers through lazy getters.
 * The update manager reports back through mFilterHandler, which opens UpgradeDialog when the
 * reported newversion differs from the installed version name. An activity list is kept through
 * push and pull, and exit clears login state and broadcasts the action each registered
 * BaseActivity finishes on.
 */
package com.solvivo.neighbor.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.solvivo.neighbor.UpgradeDialog;
import com.solvivo.neighbor.manager.CacheManager;
import com.solvivo.neighbor.manager.PictrueManager;
import com.solvivo.neighbor.manager.UpdateManager;
import com.solvivo.neighbor.manager.UserItemManager;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.entity.IWantType;
import com.solvivo.util.entity.Upgrade;
import com.solvivo.util.entity.User;

import java.util.ArrayList;
import java.util.List;

public class NeighborApplication extends Application {
	private static NeighborApplication mApp;
	public static List<IWantType> typeList;
	private List<Activity> mActivitys = new ArrayList<Activity>();
	private CacheManager mCacheManager;
	private PictrueManager mPictrueManager;
	private UpdateManager mUpdateManager;
	private UserItemManager mUserItemManager;
	private String lastLoginDate;
	/**
	 * These ids start at "-1" until onCreate copies values from the saved user; clearInfo resets
	 * only OLD_UID.
	 */
	private String VERIFYCODE = "-1";
	private String UID = "-1";
	private String USERID = "-1";

	private String OLD_UID = "-1";
	private String currentCity;
	private String locationCity;
	private String versionName;
	private String x;
	private String y;

	public String getUSERID() {
		return USERID;
	}

	public void setUSERID(String uSERID) {
		USERID = uSERID;
	}

	private User user;

	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getOLD_UID() {
		return OLD_UID;
	}

	public void setOLD_UID(String oLD_UID) {
		OLD_UID = oLD_UID;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first so that getSelf, which BaseActivity reads in its field initializers,
		// returns this instance.
		mApp = (NeighborApplication) getApplicationContext();
		// init is private to the enum but reachable here because the enum is nested in this class;
		// display fails on a null toast if this has not run.
		toastMgr.builder.init(mApp);
		mPictrueManager = new PictrueManager(this);
		mUpdateManager = new UpdateManager(mFilterHandler);
		mUserItemManager = new UserItemManager(this);
		// Any exception skips the remaining steps, e.g. a failed read of the saved user leaves
		// UID, VERIFYCODE and USERID at "-1" and x and y null.
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
			user = new ShareUtils(this).getEntryForShare(
					NeighborConstants.USER_INFO, User.class);
			setUser(user);
			setUID(user.L_ID);
			setVERIFYCODE(user.vcode);
			setUSERID(user.L_userID);
			SharedPreferences mPreferences = getSharedPreferences("location",
					MODE_PRIVATE);
			x = mPreferences.getString("x", null);
			y = mPreferences.getString("y", null);
		} catch (Exception e) {

		}
	}

	public static NeighborApplication getSelf() {
		return mApp;
	}

	/**
	 * 清除登录信息
	 */
	public void clearInfo() {
		OLD_UID = "-1";
		// Also empties the activity list, but leaves UID, VERIFYCODE, USERID and the user object
		// as they were.
		mActivitys.clear();
		mUserItemManager.clear();
	}

	public void exit() {
		clearInfo();
		// Sent after clearing, and each BaseActivity that registered for this action finishes on
		// receipt.
		sendBroadcast(new Intent(NeighborConstants.INTENT_ACTION_EXIT_APP));
	}

	public void push(Activity activity) {
		// Compares by identity, so the same activity is listed at most once.
		for (int i = 0; i < mActivitys.size(); i++) {
			if (mActivitys.get(i) == activity) {
				return;
			}
		}
		mActivitys.add(activity);
	}

	public void pull(Activity activity) {
		// Removes only the first identical entry; an activity that is not listed is ignored.
		for (int i = 0; i < mActivitys.size(); i++) {
			if (mActivitys.get(i) == activity) {
				mActivitys.remove(i);
				break;
			}
		}
	}

	public PictrueManager getPictrueManager() {
		// Each getter recreates its manager when the field is null; mCacheManager is created only
		// here, on first use.
		if (mPictrueManager == null) {
			mPictrueManager = new PictrueManager(this);
		}
		return mPictrueManager;
	}

	public CacheManager getCacheManager() {
		if (mCacheManager == null) {
			mCacheManager = new CacheManager();
		}
		return mCacheManager;
	}

	public UpdateManager getUpdateManager() {
		if (mUpdateManager == null) {
			mUpdateManager = new UpdateManager(mFilterHandler);
		}
		return mUpdateManager;
	}

	public UserItemManager getUserItemManager() {
		if (mUserItemManager == null) {
			mUserItemManager = new UserItemManager(this);
		}
		return mUserItemManager;
	}

	public String getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(String lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public String getVERIFYCODE() {
		return VERIFYCODE;
	}

	public void setVERIFYCODE(String vERIFYCODE) {
		VERIFYCODE = vERIFYCODE;
	}

	public String getUID() {
		return UID;
	}

	public void setUID(String uID) {
		UID = uID;
	}

	public String getCurrentCity() {
		return currentCity;
	}

	public void setCurrentCity(String currentCity) {
		// Null or empty input falls back to the same city name as the first entry of
		// NeighborConstants.hotCitysCn.
		this.currentCity = Common.isNullOrEmpty(currentCity)?"北京":currentCity;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getLocationCity() {
		return locationCity;
	}

	public void setLocationCity(String locationCity) {
		this.locationCity = locationCity;
	}

	/**
	 * Single-instance enum holding one Toast, so every display call reuses the same Toast object.
	 */
	public enum toastMgr {
		builder;
		private Toast toast;
		private View view;

		private void init(Context context) {
			// Borrows the view of a standard text toast, because Toast.setText needs a view made
			// by makeText to write into.
			view = Toast.makeText(context, "", Toast.LENGTH_SHORT).getView();
			toast = new Toast(context);
			toast.setView(view);
		}

		public void display(CharSequence text, int duration) {
			// Empty text is skipped; null text throws on the length check.
			if (text.length() != 0) {
				toast.setText(text);
				toast.setDuration(duration);
				toast.show();
			}
		}

		public void display(int Resid, int duration) {
			// Resource id 0 is skipped.
			if (Resid != 0) {
				toast.setText(Resid);
				toast.setDuration(duration);
				toast.show();
			}
		}
	}

	private Handler mFilterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NeighborConstants.CODE_AUTO_UPDATE: {
				Upgrade upgrade = (Upgrade) msg.obj;
				// A dialog opens only when code equals "100" and newversion differs from
				// versionName; any difference counts, not just a higher version.
				if (upgrade != null && "100".equals(upgrade.code)) {
					if (versionName != null
							&& !upgrade.newversion.equals(versionName)) {
						Intent intent = new Intent(getBaseContext(),
								UpgradeDialog.class);
						intent.putExtra(NeighborConstants.UPGRADE, upgrade);
						// NEW_TASK is needed because the start comes from the application context
						// rather than from an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
				break;
			// Same check as the automatic case, but each outcome that opens no dialog calls
			// Common.toast instead of staying silent.
			case NeighborConstants.CODE_MANUAL_UPDATE: {
				Upgrade upgrade = (Upgrade) msg.obj;
				if (upgrade != null && "100".equals(upgrade.code)) {
					if (versionName != null
							&& !upgrade.newversion.equals(versionName)) {
						Intent intent = new Intent(getBaseContext(),
								UpgradeDialog.class);
						intent.putExtra(NeighborConstants.UPGRADE, upgrade);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						Common.toast(getBaseContext(), "", true);
					}
				} else {
					Common.toast(getBaseContext(), "", true);
				}
			}
				break;
			default:
				break;
			}
		}
	};

}
