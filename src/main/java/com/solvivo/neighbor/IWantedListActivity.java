/*
 * Shows a paged list of "want" posts for one user: the signed-in user's own list, or another
 * user's list when a nickname is passed in. GetWantedList fetches one page from want.do per run
 * using pageIndex, then either fills or extends datas. It builds MyListAdapter on the first page
 * that has items, and it shows a "more" footer while the server's count is above the number of
 * items held. The footer, handleOnClickProgress and DeleteWanted all start new GetWantedList runs;
 * a delete clears datas and pageIndex so the next run reloads from page 0. Posts written through
 * IWantInputActivity come back via onActivityResult and are put at the top without a reload.
 */
package com.solvivo.neighbor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.IWantInfo;
import com.solvivo.util.entity.IWantType;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.entity.Result;
import com.solvivo.util.view.DialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * nickName works as a mode switch. When it is null, the list is the viewer's own, with delete
 * actions and a write button that waits for a result. When it is set, the list belongs to someone
 * else and tapping an item opens a chat.
 */
public class IWantedListActivity extends BaseActivity {
	private ListView lvIWanted;
	private MyListAdapter adapter;
	private LayoutInflater inflater;
	private View moreView;
	private TextView tvNoData;
	private ProgressBar moreProgressBar;
	/**
	 * Stays null until a page with items arrives; GetWantedList and onActivityResult test for null
	 * to tell a first load from a later one.
	 */
	private List<IWantInfo> datas;
	/**
	 * Zero-based page number sent with each request. It is raised by one only after a page loads
	 * with result "1".
	 */
	private Integer pageIndex = 0;
	private String nickName;
	/**
	 * When the intent gives none, GetWantedList fills this with the signed-in user's id on the
	 * first fetch.
	 */
	private String userId;// 哪个用户的ID
	private String xiaoquId;// 所在小区ID
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.iwantlist);
		inflater = LayoutInflater.from(this);
		// Must run before the title is set, because the title text depends on nickName.
		initDatas();
		initViews();
		if(nickName == null){
			setTitleBar("我想过",R.drawable.btn_left, R.drawable.btn_write_bg);
		}else{
			setTitleBar(nickName+"想过",R.drawable.btn_left, R.drawable.btn_write_bg);
		}
		
		// Starts the first page load; the list stays empty until it returns.
		new GetWantedList().execute();
	}

	public void initViews() {
		lvIWanted = (ListView) findViewById(R.id.lv_iWant);
		// The footer is inflated here, but GetWantedList only attaches it to the list when more
		// items remain.
		moreView = inflater.inflate(R.layout.more, null);
		moreProgressBar = (ProgressBar) moreView.findViewById(R.id.pb_loading);
		moreView.setOnClickListener(new MoreViewListener());
		moreView.setClickable(false);
		moreView.setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tv_nodata);
		setProgressBg();
	}

	public void initDatas() {
		Intent intent = getIntent();
		userId = intent.getStringExtra("userid");
		nickName = intent.getStringExtra("nickname");
		xiaoquId = intent.getStringExtra("xiaoquId");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only handles the reply from the write screen, which handleTitleEvent starts with request
		// code 1; any other result goes to BaseActivity.
		if (requestCode == 1 && resultCode == 1 && data != null) {
			IWantInfo iWantInfo = new IWantInfo();
			iWantInfo.L_content = data.getStringExtra("content");
			iWantInfo.L_ID = data.getStringExtra("wantId");
			// Marks the item as new; getView shows this text as it is instead of parsing it as a
			// time.
			iWantInfo.L_createtime = "刚刚";
			iWantInfo.L_type = data.getStringExtra("typeId");
			// With no list yet (the first load found nothing), the adapter is created here and the
			// empty-state text is hidden. The type icon and name are filled from
			// NeighborApplication.typeList now; for an existing list, getView fills them when the
			// row is drawn.
			if (datas == null) {
				
				for(int i=0;i<NeighborApplication.typeList.size();i++){
					IWantType iWantType = NeighborApplication.typeList.get(i);
					if(iWantType.id.equals(iWantInfo.L_type)){
						iWantInfo.L_wanttype_photo=iWantType.pic;
						iWantInfo.L_wanttype_name=iWantType.name;
						break;
					}
				}
				
				
				datas = new ArrayList<IWantInfo>();
				adapter = new MyListAdapter();
				lvIWanted.setAdapter(adapter);
				tvNoData.setVisibility(View.GONE);
			}
			// Inserted at index 0 so the new post shows first.
			this.datas.add(0, iWantInfo);
			adapter.notifyDataSetChanged();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void handleTitleEvent(int mode) {
		if (mode == TITLE_LEFT) {
			finish();
		} else if (mode == TITLE_RIGHT) {
			// A null, empty or "-1" uid opens the login dialog instead of the write screen.
			if (mApp.getUID() == null || "".equals(mApp.getUID())
					|| "-1".equals(mApp.getUID())) {
				DialogView.loginDialog(mContext);
			} else {
				Intent intent = new Intent(this, IWantInputActivity.class);
				// On another user's list the write screen is started plainly, so nothing is added
				// here on return. On the own list it is started for a result with request code 1.
				if(nickName != null){
					startActivity(intent);
				}else{
					intent.putExtra("typeId", "forResult");
					startActivityForResult(intent, 1);
				}
				
			}
		}
	}

	private class MoreViewListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Blocks repeated taps until the load ends and turns the footer clickable again.
			v.setClickable(false);
			moreProgressBar.setVisibility(View.VISIBLE);
			TextView tvMore = (TextView) moreView.findViewById(R.id.tv_more_text);
			tvMore.setText("");
			// Loads the page numbered pageIndex; GetWantedList.onPostExecute restores the footer
			// text and makes it clickable again.
			new GetWantedList().execute();
		}

	}

	/**
	 * Reads datas directly, so any change to datas must be followed by notifyDataSetChanged on the
	 * UI thread.
	 */
	public class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 while datas is null, which is how a delete empties the list before the
			// reload.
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
			ViewHolder viewHolder;

			// Rows are recycled. A new row is inflated and its child views are cached in a
			// ViewHolder tag; a reused row takes its holder from that tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.iwantedlist_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.tvReply = (TextView) convertView.findViewById(R.id.tv_reply);
				viewHolder.ivTypePic = (ImageView) convertView.findViewById(R.id.iv_typePic);
				viewHolder.tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
				viewHolder.tvTypeName = (TextView) convertView.findViewById(R.id.tv_typeName);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (datas != null) {
				if (datas.size() > position) {
					final IWantInfo iWantInfo = datas.get(position);
					
					// Wraps the text, cut by Common.getSubStr with a limit of 36, in coloured
					// quote marks rendered through Html.fromHtml.
					String content = "<font color='#E6BE64'>“</font><font color='black'>"+Common.getSubStr(iWantInfo.L_content, 36)+"</font><font color='#E6BE64'>”</font>";
					viewHolder.tvContent.setText(Html.fromHtml(content));
					
					try{
						// Any exception while formatting the time falls back to the raw
						// L_createtime string. Otherwise only the part before the first space of
						// Common.getCreateAt's result is shown.
						if(iWantInfo.L_createtime != null && iWantInfo.L_createtime.equals("刚刚")){
							viewHolder.tvTime.setText("刚刚");
						}else{
							viewHolder.tvTime.setText(Common.getCreateAt(iWantInfo.L_createtime).split(" ")[0]);
						}
					}catch(Exception e){
						viewHolder.tvTime.setText(iWantInfo.L_createtime);
					}

					// A null or empty count shows as zero responses.
					if (iWantInfo.L_focus_count == null || "".equals(iWantInfo.L_focus_count)) {
						viewHolder.tvReply.setText("0次回应");
					} else {
						viewHolder.tvReply.setText(iWantInfo.L_focus_count+"次回应");
					}

					// Fills a missing type icon and name from NeighborApplication.typeList by
					// matching id. They are stored on the item, so later draws skip the lookup
					// once a match was found.
					if((iWantInfo.L_wanttype_photo == null || iWantInfo.L_wanttype_photo.equals("") )&& iWantInfo.L_type != null && !iWantInfo.L_type.equals("")&& NeighborApplication.typeList!=null){
						for(int i=0;i<NeighborApplication.typeList.size();i++){
							IWantType iWantType = NeighborApplication.typeList.get(i);
							if(iWantType.id.equals(iWantInfo.L_type)){
								iWantInfo.L_wanttype_photo=iWantType.pic;
								iWantInfo.L_wanttype_name=iWantType.name;
								break;
							}
						}
					}
					
					// Loads the type icon, at a 128 by 128 path, into the row's image view.
					mApp.getPictrueManager().download(Common.getImgPath(iWantInfo.L_wanttype_photo, 128, 128),
							viewHolder.ivTypePic, R.drawable.a_image_loding);
					viewHolder.tvTypeName.setText(iWantInfo.L_wanttype_name);
					// Only the own list gets a delete action. The item and position are captured
					// as finals for use in the dialog.
					if(nickName == null){
						viewHolder.tvDelete.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								new AlertDialog.Builder(mContext).setTitle("提示信息").setMessage("确认要删除吗？")
										.setPositiveButton("确认", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Deletion runs only after the confirm button is
												// pressed; on success, DeleteWanted reloads the
												// whole list.
												new DeleteWanted(iWantInfo.L_ID,position).execute();
											}
												}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}).show();
							}
						});
					}else{
						viewHolder.tvDelete.setBackgroundResource(R.drawable.a_triangle);
					}
				}
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's child views so that getView avoids repeated findViewById calls.
	 */
	public class ViewHolder {
		public TextView tvContent;
		public TextView tvTime;
		public TextView tvReply;
		public ImageView ivTypePic;
		public TextView tvDelete;
		public TextView tvTypeName;
	}

	public class GetWantedList extends AsyncTask<Void, Void, QueryResult<IWantInfo>> {
		@Override
		protected QueryResult<IWantInfo> doInBackground(Void... params) {
			// Builds the form for want.do with method "list". Type "4" and the page size from
			// NeighborConstants are sent with every page.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("method", "list");
			// Writes the fallback back to the field, so later pages and DeleteWanted use the same
			// id.
			if (userId == null || userId.equals("")){
				userId = mApp.getUID();
			}
			map.put("userid", userId);
			map.put("xiaoquid", xiaoquId);
			map.put("type", "4");
			map.put("page", pageIndex.toString());
			map.put("pagesize", NeighborConstants.PAGESIZE);

			QueryResult<IWantInfo> result = null;
			// Any exception is swallowed and yields null, which onPostExecute passes to
			// onPostExecuteProgress.
			try {
				result = NetUtils.getQueryResultByPullXml("want.do", map, "want", IWantInfo.class);

			} catch (Exception e) {
			}
			return result;

		}

		@Override
		protected void onPreExecute() {
			// Shows BaseActivity's loading state before the request runs.
			onPreExecuteProgress();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(QueryResult<IWantInfo> result) {
			try {
				if (result != null) {
					progressbg.setVisibility(View.GONE);
					if ("1".equals(result.result)) {
						// On a first load, an empty page shows the no-data text and returns early.
						// This leaves datas null, the adapter unset and pageIndex at 0, so a later
						// load or new post still counts as the first.
						if (datas == null) {
							List<IWantInfo> list = result.getList();
							if (list.size() == 0) {
								tvNoData.setVisibility(View.VISIBLE);
								return;
							} else {
								tvNoData.setVisibility(View.GONE);
								datas = result.getList();
							}
						} else {
							tvNoData.setVisibility(View.GONE);
							// Later pages are appended in order to the existing list.
							datas.addAll(result.getList());
						}
						// 更多数据
						if (result.count != null && Integer.parseInt(result.count) > datas.size()) {
							// The footer stays while the server's total count is above the number
							// of items held; for example, count 25 with 20 held keeps it, and
							// count 20 removes it. A count that is not a number throws, which ends
							// in onPostExecuteProgress.
							TextView tvMore = (TextView) moreView.findViewById(R.id.tv_more_text);
							tvMore.setText("更多");
							// Removed first, so that the footer is never added twice.
							lvIWanted.removeFooterView(moreView);
							lvIWanted.addFooterView(moreView);
							moreProgressBar.setVisibility(View.GONE);
							moreView.setVisibility(View.VISIBLE);
							moreView.setClickable(true);
						} else {
							lvIWanted.removeFooterView(moreView);
						}
						// The adapter and the item click handler are set up once, on the first
						// page that has items.
						if (adapter == null) {
							adapter = new MyListAdapter();
							lvIWanted.setAdapter(adapter);
							lvIWanted.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// A tap on the footer is no item.
									if (position >= datas.size())
										return;
									if (Common.isNullOrEmpty(mApp.getUID()) || "-1".equals(mApp.getUID())) {
										DialogView.loginDialog(mContext);
									} else {
										Intent intent;
										// The own list opens ResponsesActivity and another user's
										// list opens ChatActivity. Both get the item's text, time
										// and id, plus this screen's nickname and user id.
										if (nickName == null) {
											intent = new Intent(mContext, ResponsesActivity.class);
										}else {
											intent = new Intent(mContext, ChatActivity.class);
										}
										final IWantInfo iWantInfo = datas.get(position);
										intent.putExtra("content", iWantInfo.L_content);
										intent.putExtra("createTime", iWantInfo.L_createtime);
										intent.putExtra("wantId", iWantInfo.L_ID);
										intent.putExtra("nickname", nickName);
										intent.putExtra("userid", userId);
										mContext.startActivity(intent);
									}
								}
							});
						}
						adapter.notifyDataSetChanged();
						// Advanced only on success, so a failed page is requested again with the
						// same number.
						pageIndex++;
					} else if ("2".equals(result.result)) {
						// Result "2" opens the login dialog; any other result shows the server's
						// message.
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
					// A null result, which comes from any exception in doInBackground, is handed
					// to onPostExecuteProgress.
					onPostExecuteProgress();
				}
				
			} catch (Exception e) {
				onPostExecuteProgress();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Deletes one post through want.do with method "del", sending the post id and this screen's
	 * userId.
	 */
	public class DeleteWanted extends AsyncTask<Void, Void, QueryResult<Result>> {
		private String wantId;
		public DeleteWanted(String wantId,int postion) {
			this.wantId = wantId;
		}
		@Override
		protected QueryResult<Result> doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("method", "del");
			map.put("wantid", wantId);
			map.put("userid",userId);
			QueryResult<Result> result = null;
			try {
				result = NetUtils.getQueryResultByPullXml("want.do", map, "root", Result.class);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(QueryResult<Result> result) {
			try{
				progressbg.setVisibility(View.GONE);
				// On result "1" it shows the server message and reloads; "2" opens the login
				// dialog; any other result shows its message; null shows a fixed network error
				// text.
				if (result != null && "1".equals(result.result)) {
					toast(result.message);
					// Clearing datas and pageIndex makes the next GetWantedList act as a first
					// load. The list is told, and the footer is removed and only comes back if
					// more items remain.
					datas = null;
					adapter.notifyDataSetChanged();
					pageIndex = 0;
					
					lvIWanted.removeFooterView(moreView);
					
					
					new GetWantedList().execute();
					
				}else if(result != null && "2".equals(result.result)){
					DialogView.loginDialog(mContext);
				}else if(result != null){
					toast(result.message);
				}else{
					toast("网络错误,删除想法失败");
				}
			}catch(Exception e){
				
			}
		}

		@Override
		protected void onPreExecute() {
			onPreExecuteProgress();
			super.onPreExecute();
		}
	}
	
	/**
	 * Reloads the page numbered pageIndex when BaseActivity calls this hook.
	 */
	@Override
	protected void handleOnClickProgress() {
		new GetWantedList().execute();
	}

}
