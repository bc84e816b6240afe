/*
 * Starts the system installer on the file named by R.string.apk_name in the app's internal files
 * directory, then finishes at once so nothing of this activity stays on screen.
 */
package com.solvivo.neighbor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solvivo.neighbor.base.BaseActivity;

import java.io.File;

/**
 * Hands the APK that UpgradeDownload saved to the package installer.
 */
public class UpgradeInstall extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(getFilesDir(), getString(R.string.apk_name))),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
