/*
 * Shows a splash image and, on taps, steps through three more guide images before opening
 * NeighborTabActivity. On creation it records under "isnewuser" that the guide was seen for the
 * current version, and unpacks the bundled database if the file is missing.
 */
package com.solvivo.neighbor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.common.unZip;

import java.io.File;

/**
 * 新用户引导页面
 */
public class NewUserActivity extends BaseActivity {
	ImageView ImageView_Splash;
	private int type = 0;

	View.OnClickListener onClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ImageView_Splash:
				// type counts taps: taps one to three show new_user1 to new_user3, and the fourth
				// (type 3) opens the tab screen, runs checkForUpDate and finishes.
				switch (type) {
				case 0:
					ImageView_Splash
							.setBackgroundResource(R.drawable.new_user1);
					break;
				case 1:
					ImageView_Splash
							.setBackgroundResource(R.drawable.new_user2);
					break;
				case 2:
					ImageView_Splash
							.setBackgroundResource(R.drawable.new_user3);
					break;
				case 3:
					startActivity(new Intent(mContext,
							NeighborTabActivity.class));
					checkForUpDate();
					finish();
					break;
				}
				type++;
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// 记录当前版本已看过新用户引导
		ShareUtils share = new ShareUtils(mContext);
		share.setStringForShare("isnewuser", "isnewuser", NetUtils.version);

		ImageView_Splash = (ImageView) findViewById(R.id.ImageView_Splash);
		ImageView_Splash.setBackgroundResource(R.drawable.new_user);
		ImageView_Splash.setOnClickListener(onClicker);

		// 数据库文件不存在时解压数据库
		try {
			// Derives the databases directory from the path of a database named "db": appending
			// "/" and dropping the last three characters strips "db/", so ".../databases/db"
			// becomes ".../databases/".
			String filePath = mContext.getDatabasePath("db")
					.getAbsolutePath();
			filePath += "/";
			filePath = filePath.substring(0, filePath.length() - 3);
			String dbPath = filePath + "/neighbor.db";
			File dbFile = new File(dbPath);
			if (!dbFile.exists()) {
				if (!new File(filePath).exists()) {
					new File(filePath).mkdirs();
				}
				new unZip(mContext).UnZipFolder("neighbor.zip");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
