/*
 * Shows a paged list of want entries fetched from "want.do", filtered by the tab, type, user and
 * xiaoqu passed in the Intent. onCreate reads the extras, builds the views and, when hasPostion()
 * allows, starts GetWantList; a missing location shows the no-data text instead. Each successful
 * GetWantList appends its page to datas, raises pageIndex and shows the "more" footer while the
 * server's count exceeds what is loaded. A footer tap runs the next GetWantList. MyListAdapter
 * draws datas with a ViewHolder per row, and a row tap opens ChatActivity after a login check.
 */
package com.solvivo.neighbor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.IWantInfo;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.view.DialogView;

import java.util.HashMap;
import java.util.List;

public class IWantListActivity extends BaseActivity {
	private MyListAdapter adapter;
	private ListView lvIWant;
	/**
	 * Null until the first non-empty page arrives; that null also marks the first load in
	 * onPostExecute.
	 */
	private List<IWantInfo> datas;
	private LayoutInflater inflater;
	private String typeId;
	private ProgressBar moreProgressBar;// 更多进度条
	private View moreView;
	private String tab;
	/**
	 * Set from tab on each request; stays null when tab matches none of the five names, e.g.
	 * "read".
	 */
	private String type;
	/**
	 * Page number sent to the server, starting at 0 and raised by one only after a successful
	 * page, so a failed page is asked for again with the same number.
	 */
	private Integer pageIndex = 0;
	private String typeName;
	private String xiaoquId;
	/**
	 * Taken from the "userid" extra; when absent it is replaced by the app UID on the first
	 * request and kept for later pages.
	 */
	private String userId;
	private TextView tvNoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initDatas() runs first because initViews() calls hideTitleBar(), which reads tab and
		// typeName.
		initDatas();
		setView(R.layout.iwantlist);
		inflater = LayoutInflater.from(this);
		initViews();
		if (!hasPostion()) {
			tvNoData.setVisibility(View.VISIBLE);
		} else {
			new GetWantList().execute();
		}
	}

	public void initViews() {
		lvIWant = (ListView) findViewById(R.id.lv_iWant);
		moreView = inflater.inflate(R.layout.more, null);
		moreProgressBar = (ProgressBar) moreView.findViewById(R.id.pb_loading);
		moreView.setOnClickListener(new MoreViewListener());
		// The footer stays hidden and not clickable until a page reports more entries than are
		// loaded.
		moreView.setClickable(false);
		moreView.setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tv_nodata);
		hideTitleBar();
		setProgressBg();
	}

	public void initDatas() {
		Intent intent = getIntent();
		typeId = intent.getStringExtra("typeId");
		tab = intent.getStringExtra("tab");
		userId = intent.getStringExtra("userid");
		xiaoquId = intent.getStringExtra("xiaoquId");
		typeName = intent.getStringExtra("typeName");
	}

	/**
	 * 判断是否有本地存储的位置或根据类别有小区的位置
	 * 
	 * @return
	 */
	private boolean hasPostion() {
		// "near" needs both stored X and Y. "neighbor" needs a user with both xiaoqu locations.
		// The other tabs need no location.
		if ((Common.isNullOrEmpty(mApp.getX()) || Common.isNullOrEmpty(mApp.getY())) && "near".equals(tab))
			return false;
		else {
			if ((mApp.getCurrentUser() == null
					|| Common.isNullOrEmpty(mApp.getCurrentUser().L_xiaoqu_location1)
					|| Common.isNullOrEmpty(mApp.getCurrentUser().L_xiaoqu_location2))
					&& "neighbor".equals(tab)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void handleOnClickProgress() {
		if (!hasPostion()) {
			tvNoData.setVisibility(View.VISIBLE);
		} else {
			new GetWantList().execute();
		}
	}

	public void hideTitleBar() {
		// The title bar is hidden for any non-null tab other than "read" and "xiaoqu"; a null tab
		// or those two show typeName as the title.
		if(tab!=null&&!"read".equals(tab)&&!"xiaoqu".equals(tab))
		    ((RelativeLayout) findViewById(R.id.rl_title_bar)).setVisibility(View.GONE);
		else{
			setTitleBar(typeName,R.drawable.btn_left,-1000);
		}
			
	}

	public class GetWantList extends AsyncTask<Void, Void, QueryResult<IWantInfo>> {
		@Override
		protected QueryResult<IWantInfo> doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("method", "list");
			// Only "near" and "neighbor" send coordinates, from the stored X/Y or the current
			// user's xiaoqu locations, which hasPostion() checked before the first request.
			if ("near".equals(tab)) {
				type = "1";
				map.put("location1", mApp.getX());
				map.put("location2", mApp.getY());
			} else if ("neighbor".equals(tab)) {
				type = "2";
				map.put("location1", mApp.getCurrentUser().L_xiaoqu_location1);
				map.put("location2", mApp.getCurrentUser().L_xiaoqu_location2);
			} else if ("friend".equals(tab)) {
				type = "3";
			} else if ("other".equals(tab)) {
				type = "4";
			} else if ("xiaoqu".equals(tab)) {
				type = "5";
			}
			map.put("type", type);
			if (userId == null || userId.equals("")){
				userId = mApp.getUID();
			}	
			map.put("userid", userId);
			map.put("wanttypeid", typeId);
			map.put("xiaoquid", xiaoquId);
			map.put("page", pageIndex.toString());
			map.put("pagesize", NeighborConstants.PAGESIZE);
			QueryResult<IWantInfo> result = null;
			try {
				result = NetUtils.getQueryResultByPullXml("want.do", map, "want", IWantInfo.class);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			onPreExecuteProgress();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(QueryResult<IWantInfo> result) {
			try {
				if (result != null) {
					// Any parsed response hides the base progress background, whatever its result
					// code.
					progressbg.setVisibility(View.GONE);
					if ("1".equals(result.result)) {
						if (datas == null) {
							// An empty first page shows the no-data text and returns early, so no
							// adapter is set and pageIndex stays 0.
							if (result.getList().size() == 0) {
								tvNoData.setVisibility(View.VISIBLE);
								return;
							} else
								tvNoData.setVisibility(View.GONE);

							datas = result.getList();
						} else {
							tvNoData.setVisibility(View.GONE);
							// Later pages are appended to the same list the adapter already reads.
							datas.addAll(result.getList());
						}
						// 显示更多
						if (result.count != null && Integer.parseInt(result.count) > datas.size()) {
							((TextView) moreView.findViewById(R.id.tv_more_text)).setText("更多");
							// Removed first, so that the footer is never added twice.
							lvIWant.removeFooterView(moreView);
							// With count "25" and 20 entries loaded the footer is shown; once the
							// next page brings 5 more, 25 is not above 25 and it is removed. A
							// non-numeric count throws and ends in onPostExecuteProgress().
							lvIWant.addFooterView(moreView);
							moreProgressBar.setVisibility(View.GONE);
							moreView.setVisibility(View.VISIBLE);
							moreView.setClickable(true);
						} else {
							lvIWant.removeFooterView(moreView);
						}
						// Adapter and item listener are created once, on the first non-empty page;
						// later pages only notify.
						if (adapter == null) {
							adapter = new MyListAdapter();
							lvIWant.setAdapter(adapter);
							lvIWant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
									// A tap on the footer is no item.
									if (position >= datas.size())
										return;
									// A null, empty or "-1" UID counts as logged out and gets the
									// login dialog instead of the chat.
									if (mApp.getUID() == null || "".equals(mApp.getUID())
											|| "-1".equals(mApp.getUID())) {
										DialogView.loginDialog(mContext);
									} else {
										Intent intent = new Intent(mContext, ChatActivity.class);
										IWantInfo iWantInfo = datas.get(position);
										intent.putExtra("content", iWantInfo.L_content);
										intent.putExtra("createTime", iWantInfo.L_createtime);
										intent.putExtra("wantId", iWantInfo.L_ID);
										intent.putExtra("nickname", iWantInfo.L_nickname);
										intent.putExtra("userid", iWantInfo.L_r_ID);
										intent.putExtra("photo", iWantInfo.L_photo);
										mContext.startActivity(intent);
									}
								}
							});
						}
						adapter.notifyDataSetChanged();
						pageIndex = pageIndex + 1;
					} else if ("2".equals(result.result)) {
						DialogView.loginDialog(mContext);
					} else {
						toast(result.message);
					}
					// A failed page gives the footer back, so that the page can be asked again.
					if (!"1".equals(result.result)) {
						((TextView) moreView.findViewById(R.id.tv_more_text)).setText("更多");
						moreProgressBar.setVisibility(View.GONE);
						moreView.setClickable(true);
					}
				} else {
					// A null result, from a failed or thrown request, goes to the base class's
					// onPostExecuteProgress().
					onPostExecuteProgress();
				}
			} catch (Exception e) {
				onPostExecuteProgress();
			}
			super.onPostExecute(result);
		}
	}

	// 更多监听器
	private class MoreViewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Disabling the footer until the response arrives stops repeated taps from asking for
			// the same page twice; onPostExecute enables it again when more remains or the page
			// failed.
			v.setClickable(false);
			moreProgressBar.setVisibility(View.VISIBLE);
			((TextView) moreView.findViewById(R.id.tv_more_text)).setText("");
			new GetWantList().execute();
		}
	}

	public class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return datas != null ? datas.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return datas != null ? datas.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder = null;
				// Rows are inflated once with their child views cached in a ViewHolder tag;
				// recycled rows reuse it.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.iwantlist_item, null);
					holder = new ViewHolder();
					holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
					holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
					holder.tvHouse = (TextView) convertView.findViewById(R.id.tv_house);
					holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
					holder.tvReply = (TextView) convertView.findViewById(R.id.tv_reply);
					holder.ivSex = (ImageView) convertView.findViewById(R.id.iv_sex);
					holder.ivHeadPic = (ImageView) convertView.findViewById(R.id.iv_headPic);
					holder.ivPlot = (ImageView) convertView.findViewById(R.id.iv_plot);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// A position past the end of datas returns the row unfilled.
				if (datas == null || datas.size() <= position)
					return convertView;
				final IWantInfo iWantInfo = datas.get(position);
				if (Common.isNullOrEmpty(iWantInfo.L_nickname)) {
					// An empty nickname gets the fixed fallback name, and ivPlot is hidden below.
					holder.tvName.setText("邻居");
				} else {
					holder.tvName.setText(Common.getSubStr(iWantInfo.L_nickname));
				}
				if (Common.isNullOrEmpty(iWantInfo.L_nickname))
					holder.ivPlot.setVisibility(View.GONE);
				else {
					// 复用的行可能已隐藏图标
					holder.ivPlot.setVisibility(View.VISIBLE);
					holder.tvHouse.setText(Common.getSubStr(iWantInfo.L_xiaoqu, 8));
				}
				holder.tvContent.setText(iWantInfo.L_content);
				try {
					// Keeps the text before the first space of getCreateAt()'s output; any
					// exception falls back to the raw createtime.
					holder.tvTime.setText(Common.getCreateAt(iWantInfo.L_createtime).split(" ")[0]);
				} catch (Exception e) {
					holder.tvTime.setText(iWantInfo.L_createtime);
				}
				if (iWantInfo.L_focus_count != null) {
					holder.tvReply.setText(iWantInfo.L_focus_count + "次回应");
				}
				holder.ivHeadPic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, UserInfoActivity.class);
						intent.putExtra("nickname", iWantInfo.L_nickname);
						intent.putExtra("userid", iWantInfo.L_r_ID);
						mContext.startActivity(intent);
					}
				});
				// "1" shows the female icon, "0" the male one, and any other value hides it.
				if ("1".equals(iWantInfo.L_sex)) {
					holder.ivSex.setVisibility(View.VISIBLE);
					holder.ivSex.setImageResource(R.drawable.female);
				} else if ("0".equals(iWantInfo.L_sex)) {
					holder.ivSex.setVisibility(View.VISIBLE);
					holder.ivSex.setImageResource(R.drawable.male);
				} else
					holder.ivSex.setVisibility(View.GONE);
				// Requests a 128x128 head picture, passing R.drawable.a_avatar as the drawable to
				// use with it.
				mApp.getPictrueManager().download(Common.getImgPath(iWantInfo.L_photo, 128, 128), holder.ivHeadPic,
						R.drawable.a_avatar);
			} catch (Exception e) {
			}
			return convertView;
		}
	}

	/**
	 * Child views of one row, stored as that row's tag by getView.
	 */
	public class ViewHolder {
		public TextView tvName;
		public TextView tvContent;
		public TextView tvHouse;
		public TextView tvTime;
		public TextView tvReply;
		public ImageView ivSex;
		public ImageView ivHeadPic;
		public ImageView ivPlot;
	}
}
