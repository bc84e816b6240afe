/*
 * Each call to checkForUpDate starts a new AsyncTask that posts the check method, the running
 * versionName and the product name to version.do, and lets NetUtils parse the xml reply into an
 * Upgrade. onPostExecute runs on the UI thread and passes the result through the handler given at
 * construction, so that handler must cope with a null obj.
 */
package com.solvivo.neighbor.manager;

import android.os.AsyncTask;
import android.os.Handler;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.Upgrade;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the current version in the background and hands the Upgrade (null on
 * failure) to the handler as CODE_AUTO_UPDATE.
 */
public class UpdateManager {
	private Handler mHandler;

	public UpdateManager(Handler handler) {
		mHandler = handler;
	}

	public void checkForUpDate() {
		new AsyncTask<Void, Void, Upgrade>() {
			@Override
			protected Upgrade doInBackground(Void... v) {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("method", "check");
					params.put("version", NeighborApplication.getSelf().getVersionName());
					params.put("product", NeighborConstants.APP_NAME);
					return NetUtils.getBeanByPullXml("version.do", params, Upgrade.class);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Upgrade upgrade) {
				mHandler.obtainMessage(NeighborConstants.CODE_AUTO_UPDATE, upgrade).sendToTarget();
			}
		}.execute();
	}
}
