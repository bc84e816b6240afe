/*
 * Settings screen: four rows open other activities, and a list of recommended apps either launches
 * an installed app or offers to download it. The static arrays recommend, packageNames,
 * downloadNames and icons are all indexed by the same list position, so they must keep the same
 * length and order. For an app that is not installed, a click deletes any earlier download file,
 * builds a progress dialog and then a download handler from Common. It then asks whether to
 * download directly on a worker thread or to search the app market.
 */
package com.solvivo.neighbor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.FileUtils;

import java.io.File;

/**
 * 系统设置
 *
 */
public class SetActivity extends BaseActivity{
	private Handler handler;
	private Activity mActivity;
	private PackageManager pckMan;
	private ProgressDialog progressDialog;

	private String httpUrl = "http://client.download.example/";
	private String installFileName = "";
	private String recommendName = "";
	/**
	 * Position i in this array matches position i in packageNames, downloadNames and icons; adding
	 * an entry means adding to all four.
	 */
	private static String[] recommend = { "搜房", "搜房帮", "香港搜房", "游天下" ,};
	private static String[] packageNames = { "com.solvivo.app",
			"com.solvivo", "com.solvivo.app.hk",
			"com.solvivo.travel" };
	private static String[] downloadNames = { "Solvivo_3.2.0.apk",
			"Solvivo_Agent_1.1.0.apk", "SolviVo_HK_1.0.0.apk", "Youtx_1.0.0.apk" };
	private static int[] icons = { R.drawable.soufunlogo,
			R.drawable.agent_icon, R.drawable.hk_icon, R.drawable.youtx_logo };
	private RelativeLayout rl_password;
	private RelativeLayout rl_feedback;
	private RelativeLayout rl_about;
	private RelativeLayout rl_notiset;

	private ListView lv_set_recommend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this stays ahead of setView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setView(R.layout.set);

		setTitleBar("返回", "设置", null);

		// 为控件绑定监听事件
		lv_set_recommend = (ListView) findViewById(R.id.lv_set_recommend);
		lv_set_recommend.setFocusable(false);

		rl_notiset = (RelativeLayout) findViewById(R.id.rl_notiset);
		rl_password = (RelativeLayout) findViewById(R.id.rl_password);
		rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		
		// One listener class dispatches all four rows by view id.
		rl_about.setOnClickListener(new ClickListener());
		rl_feedback.setOnClickListener(new ClickListener());
		rl_password.setOnClickListener(new ClickListener());
		rl_notiset.setOnClickListener(new ClickListener());

		// 初始化局部变量
		mActivity = this;
		pckMan = getPackageManager();
		
		// 初始化界面
		init();
	}

	private void init() {
		// 初始化推荐列表
		initRecommendList();
	}

	// 初始化handler
	private void initDownloadHandler() {
		handler = Common.getDownLoadHandler(mActivity, installFileName,
				progressDialog);
	}

	/**
	 * 初始化推荐栏目列表
	 */
	private void initRecommendList() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.set_item, R.id.txt_set_item, recommend) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows may be recycled, so the background is reset to the middle style on every
				// call before the top or bottom override is applied.
				View v = super.getView(position, convertView, parent);
				TextView txt_set_recommend = (TextView) v
						.findViewById(R.id.txt_set_item);
				txt_set_recommend
						.setBackgroundResource(R.drawable.a_menu_middle_text);
				txt_set_recommend.setGravity(Gravity.CENTER_VERTICAL);
				txt_set_recommend.setPadding(12, 0, 0, 0);
				if (position == 0) {
					txt_set_recommend
							.setBackgroundResource(R.drawable.a_menu_top_text);
				}
				// Checked after the top case, so in a one-item list the bottom style would win.
				if (position == recommend.length - 1) {
					txt_set_recommend
							.setBackgroundResource(R.drawable.a_menu_bottom_text);
				}
				// 动态设置按钮文字左边的图片
				Drawable drawable = mActivity.getResources().getDrawable(
						icons[position]);
				txt_set_recommend.setCompoundDrawablesWithIntrinsicBounds(
						drawable, null, null, null);
				return v;
			}
		};
		lv_set_recommend.setAdapter(adapter);
		lv_set_recommend.setOnItemClickListener(new recommendItemClickListener());
	}

	/**
	 * 设置点击控件监听方法
	 */
	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_notiset:
				startActivity(new Intent(SetActivity.this,NotiSetActivity.class));
				break;
			case R.id.rl_password:
				startActivity(new Intent(SetActivity.this,ModifyPasswordActivity.class));
				break;
			case R.id.rl_feedback:
				startActivity(new Intent(SetActivity.this,FeedBackActivity.class));
				break;
			case R.id.rl_about:
				startActivity(new Intent(SetActivity.this,AboutActivity.class));
				break;
			}
		}
	}
	
	/**
	 * 推荐栏目点击监听
	 * 
	 */
	private class recommendItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// 判断是否安装
			boolean isInstall = Common.isInstall(mActivity,
					packageNames[position]);

			if (isInstall) {
				// An installed app is opened through its launch intent, using the same position
				// into packageNames.
				Intent intent = pckMan
						.getLaunchIntentForPackage(packageNames[position]);
				mActivity.startActivity(intent);
			} else {
				installFileName = downloadNames[position];
				recommendName = recommend[position];

				// The file lives in the app's internal files directory under the download name;
				// any earlier copy is removed so the new download starts from an empty file.
				File f = new File(mActivity.getFilesDir() + "/"
						+ installFileName);
				// 如果本地有数据，删除已经存在的数据
				if (f.exists()) {
					f.delete();
				}

				// 准备下载进度条
				progressDialog = FileUtils.getDownProgress(mActivity, "软件下载",
						"正在下载" + recommendName + "中，请稍后...",
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// 终止标志变成true
								dialog.dismiss();
								// Cancelling drops the handler and raises the shared static
								// FileUtils.isStop flag; the flag is cleared again before each
								// direct download.
								handler = null;
								FileUtils.isStop = true;
							}
						});

				// Must come after the progress dialog is created, because the handler is built
				// around it.
				initDownloadHandler();

				new AlertDialog.Builder(mActivity)
						.setTitle("提示信息")
						.setItems(new String[] { "从搜房下载", "从市场下载" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 0:
											FileUtils.isStop = false;
											progressDialog.show();
											// The download runs on a new thread so the network
											// transfer stays off the UI thread; progress reaches
											// the UI through the handler.
											new Thread(new Runnable() {
												@Override
												public void run() {
													FileUtils
															.downLoadWithHandlerFromUrl(
																	mActivity,
																	httpUrl
																			+ downloadNames[position],
																	downloadNames[position],
																	handler);
												}
											})
													.start();

											break;
										case 1:
											// 市场下载
											Uri uri = Uri.parse("market://search?q=pname:"+ packageNames[position]);
											Intent it = new Intent(Intent.ACTION_VIEW, uri);
											PackageManager pm = getPackageManager();
											if (pm.resolveActivity(it, 0) == null) {
												Common.toast(mActivity, "打开市场失败", true);
											} else {
												mActivity.startActivity(it);
											}
											break;
										default:
											break;
										}
									}
								}).show();
			}
		}
	}

}
