/*
 * Hosts three tabs (list, photo and map activities) plus a radio pair that picks data type 1
 * (rb_nearby) or type 2 (rb_neighbor), and a drop-down popup that switches tabs. The chosen type
 * is kept in the shared UserItemManager and is pushed to whichever child activity is current
 * through changeDataType, both on a tab switch and on a radio change. onCreate must add the tabs,
 * then run initUI, then initListener, before it sets the first tab and radio state. Choosing
 * rb_neighbor is reverted when the UID is "-1" or no community ID is set.
 */
package com.solvivo.neighbor;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.manager.UserItemManager;
import com.solvivo.util.common.Common;
import com.solvivo.util.view.DialogView;

public class NearbyTabActivity extends TabActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private TabHost mHost;
	private RadioButton rb_nearby;
	private RadioButton rb_neighbor;
	UserItemManager userItemManager;
	private View menuview;
	private Context mContext;
	private PopupWindow mPop;

	private Button btn_pattern, btn_tabulation_pattern, btn_picture_pattern,
			btn_map_pattern;

	/**
	 * Each constant is both a tab tag and that tab's indicator text; onClick compares
	 * getCurrentTabTag against them to decide whether a switch is needed.
	 */
	public final static String TAB_SELET_TABU = "set_TABU";
	public final static String TAB_SELET_PIC = "set_pic";
	public final static String TAB_SELET_MAP = "set_map";

	/**
	 * Screen width in pixels, read once in onCreate; popMenu shifts the popup left by a sixth of
	 * it, so a width of 720 gives an x offset of -120.
	 */
	int width = 0;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_tab);
		width = getWindowManager().getDefaultDisplay().getWidth();
		userItemManager = NeighborApplication.getSelf().getUserItemManager();
		mContext = this;
		mHost = getTabHost();
		// onClick and onCheckedChanged cast getCurrentActivity to the class registered under each
		// tag here, so tags and classes must stay paired.
		mHost.addTab(mHost
				.newTabSpec(TAB_SELET_TABU)
				.setIndicator(TAB_SELET_TABU)
				.setContent(
						new Intent(NearbyTabActivity.this,
								NearbyNeighborListActivity.class)));
		mHost.addTab(mHost
				.newTabSpec(TAB_SELET_PIC)
				.setIndicator(TAB_SELET_PIC)
				.setContent(
						new Intent(NearbyTabActivity.this,
								NearbyNeighborPhotoActivity.class)));
		mHost.addTab(mHost
				.newTabSpec(TAB_SELET_MAP)
				.setIndicator(TAB_SELET_MAP)
				.setContent(
						new Intent(NearbyTabActivity.this,
								NearbyNeighborMapActivity.class)));
		// initUI assigns rb_nearby, rb_neighbor and the buttons, so it has to run before
		// initListener and before the radio calls below.
		initUI();
		initListener();
		mHost.setCurrentTabByTag(TAB_SELET_TABU);
		rb_nearby.setChecked(true);
		rb_neighbor.setChecked(false);
		userItemManager.setType(1);
	}

	/**
	 * 初始化页面view
	 */
	private void initUI() {
		RadioGroup rg = (RadioGroup) findViewById(R.id.main_radio);
		rg.setOnCheckedChangeListener(this);

		rb_nearby = (RadioButton) rg.findViewById(R.id.rb_nearby);
		rb_neighbor = (RadioButton) findViewById(R.id.rb_neighbor);

		btn_pattern = (Button) findViewById(R.id.btn_pattern);
		// The popup content is inflated once with no parent and reused each time popMenu builds a
		// new PopupWindow; its three buttons share this activity's click listener.
		menuview = LayoutInflater.from(mContext).inflate(R.layout.pattern, null);
		btn_tabulation_pattern = (Button) menuview
				.findViewById(R.id.btn_tabulation_pattern);
		btn_picture_pattern = (Button) menuview
				.findViewById(R.id.btn_picture_pattern);
		btn_map_pattern = (Button) menuview.findViewById(R.id.btn_map_pattern);
	}

	/**
	 * 初始化页面监听器
	 */
	private void initListener() {
		btn_pattern.setOnClickListener(this);
		btn_tabulation_pattern.setOnClickListener(this);
		btn_picture_pattern.setOnClickListener(this);
		btn_map_pattern.setOnClickListener(this);
	}

	/**
	 * 显示下拉菜单
	 */
	private void popMenu(View menuView, View anchor) {
		// Works as a toggle on mPop. If it is null, a window is built and shown. If it is showing,
		// it is dismissed and forgotten. If it exists but is hidden, for example after an outside
		// touch closed it, it is dropped and rebuilt rather than shown again.
		if (mPop == null) {
			mPop = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);
			mPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mPop.setOutsideTouchable(true);
			mPop.showAsDropDown(anchor, -width / 6, 0);
			mPop.update();
		} else if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
			mPop = null;
		} else {
			mPop = null;
			mPop = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);
			mPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mPop.setOutsideTouchable(false);
			mPop.showAsDropDown(anchor, -width / 6, 0);
			mPop.update();
		}
	}

	/**
	 * 处理页面点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.btn_pattern:
			// The popup is offered only when at least one of the two user lists is non-null and
			// non-empty; when both are null or empty the click does nothing.
			if (menuview != null)
			{
				// 附近 邻里 用户 为空
				if (!((userItemManager.getNearbyUser() != null && userItemManager
						.getNearbyUser().size() > 0) || (userItemManager
						.getNeighborUser() != null && userItemManager
						.getNeighborUser().size() > 0)))
				{
					return;
				}
				popMenu(menuview, btn_pattern);
			}
			break;
		case R.id.btn_tabulation_pattern:
			// Each pattern button acts only while the popup is visible. The tab changes only if
			// another tab is current, and getCurrentActivity then returns the newly selected tab,
			// which receives the manager's current type.
			if (mPop != null && mPop.isShowing())
			{
				if (!mHost.getCurrentTabTag().equals(TAB_SELET_TABU))
				{
					// 切换页面
					mHost.setCurrentTabByTag(TAB_SELET_TABU);
					((NearbyNeighborListActivity) getCurrentActivity())
							.changeDataType(userItemManager.getType());
				}
				// Dismissal waits 100 ms and then nulls mPop, so the next popMenu call builds a
				// fresh window; the null check covers a dismiss that already happened in between.
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						if (mPop != null)
						{
							mPop.dismiss();
							mPop = null;
						}
					}
				}, 100);
				btn_pattern.setBackgroundResource(R.drawable.btn_tabulation);
			}
			break;
		case R.id.btn_picture_pattern:
			if (mPop != null && mPop.isShowing())
			{
				if (!mHost.getCurrentTabTag()
						.equals(NearbyTabActivity.TAB_SELET_PIC))
				{
					// 切换页面
					mHost.setCurrentTabByTag(TAB_SELET_PIC);
					((NearbyNeighborPhotoActivity) getCurrentActivity())
							.changeDataType(userItemManager.getType());
				}
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						if (mPop != null)
						{
							mPop.dismiss();
							mPop = null;
						}
					}
				}, 100);
				btn_pattern.setBackgroundResource(R.drawable.btn_photo);
			}
			break;
		case R.id.btn_map_pattern:
			if (mPop != null && mPop.isShowing())
			{
				if (!mHost.getCurrentTabTag().equals(TAB_SELET_MAP))
				{
					mHost.setCurrentTabByTag(TAB_SELET_MAP);
					((NearbyNeighborMapActivity) getCurrentActivity())
							.changeDataType(userItemManager.getType());
				}
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						if (mPop != null)
						{
							try
							{
								mPop.dismiss();
								mPop = null;
							} catch (Exception e)
							{
							}
						}
					}
				}, 100);
				btn_pattern.setBackgroundResource(R.drawable.btn_map);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 当前为列表页时，选中第一项
	 */
	public void selectFirstItem()
	{
		// Forwarded only when the list tab is current; on the photo or map tab the call does
		// nothing. NeighborTabActivity calls this on a double tap of its first tab.
		if (getCurrentActivity() instanceof NearbyNeighborListActivity)
		{
			((NearbyNeighborListActivity) getCurrentActivity())
					.selectFirstItem();
		}
	}

	/**
	 * 附近 邻里 切换
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId)
		{
		// 附近
		case R.id.rb_nearby:
			rb_nearby.setChecked(true);
			userItemManager.setType(1);
			if (getCurrentActivity() instanceof NearbyNeighborListActivity)
			{
				((NearbyNeighborListActivity) getCurrentActivity())
						.changeDataType(1);
			} else if (getCurrentActivity() instanceof NearbyNeighborMapActivity)
			{
				((NearbyNeighborMapActivity) getCurrentActivity())
						.changeDataType(1);
			} else if (getCurrentActivity() instanceof NearbyNeighborPhotoActivity)
			{
				((NearbyNeighborPhotoActivity) getCurrentActivity())
						.changeDataType(1);
			}
			break;

		// 邻里
		case R.id.rb_neighbor:
			// A UID of "-1" is treated as logged out: the radio goes back to rb_nearby and a login
			// dialog opens. Checking rb_nearby re-enters this method through the nearby case,
			// which sets type 1 and notifies the current tab.
			if ("-1".equals(NeighborApplication.getSelf().getUID()))
			{
				rb_nearby.setChecked(true);
				rb_neighbor.setChecked(false);
				DialogView.loginDialog(this);
				return;
			}
			// With no community ID, the same revert happens, and the dialog's positive button
			// opens EditCommunityActivity; the type stays 1 until rb_neighbor is chosen again.
			if (Common.isNullOrEmpty(NeighborApplication.getSelf().getCurrentUser().L_xiaoqu_ID))
			{
				rb_nearby.setChecked(true);
				rb_neighbor.setChecked(false);
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.dialog_title)
						.setMessage("您还没有设置小区")
						.setPositiveButton("去设置",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent(mContext,
												EditCommunityActivity.class);
										startActivity(intent);
										dialog.dismiss();
									}
								}).create().show();
			} else
			{
				rb_neighbor.setChecked(true);
				userItemManager.setType(2);
				if (getCurrentActivity() instanceof NearbyNeighborListActivity)
				{
					((NearbyNeighborListActivity) getCurrentActivity())
							.changeDataType(2);
				} else if (getCurrentActivity() instanceof NearbyNeighborMapActivity)
				{
					((NearbyNeighborMapActivity) getCurrentActivity())
							.changeDataType(2);
				} else if (getCurrentActivity() instanceof NearbyNeighborPhotoActivity)
				{
					((NearbyNeighborPhotoActivity) getCurrentActivity())
							.changeDataType(2);
				}
			}
			break;
		}
	}

	/**
	 * Puts the radio and the manager back on type 1. If rb_nearby was not already checked, the
	 * radio change also runs onCheckedChanged, which pushes type 1 to the current tab.
	 */
	public void changeData() {
		rb_nearby.setChecked(true);
		rb_neighbor.setChecked(false);
		userItemManager.setType(1);
	}
}
