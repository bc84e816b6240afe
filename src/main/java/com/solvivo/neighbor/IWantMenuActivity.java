/*
 * Shows a grid of "want" categories and opens the category tabs for the one tapped. onCreate
 * reuses the list cached in NeighborApplication.typeList if one exists; otherwise it starts
 * GetIWantTypeList, whose onPostExecute stores the fetched list in that cache and in the typeList
 * field, then calls bindListView. MyListAdapter and the click listener both read typeList by grid
 * position, so the field must be set before binding. The title's right button opens
 * IWantedListActivity, or a login dialog when no user ID is set, and a tap on the progress area
 * reruns the fetch.
 */
package com.solvivo.neighbor;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.IWantType;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.view.DialogView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我想菜单
 * 
 */
public class IWantMenuActivity extends BaseActivity {
	private Button btnRight;
	private GridView gvIWant;
	private List<IWantType> typeList;
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityType(NeighborConstants.NAVIGATION_TYPE_MAIN);
		setView(R.layout.iwantmenu);
		setTitleBar(null, "我想", "我想过");

		initViews();
		mInflater = LayoutInflater.from(this);
		// A list cached by an earlier load skips the network fetch; both paths end in
		// bindListView.
		if (NeighborApplication.typeList != null) {
			typeList = NeighborApplication.typeList;
			bindListView();
		} else {
			new GetIWantTypeList().execute();
		}

	}

	@Override
	protected void handleTitleEvent(int index) {
		switch (index) {
		case TITLE_RIGHT:
			// A null, "-1" or empty UID all count as not logged in.
			if (mApp.getUID() == null || "-1".equals(mApp.getUID()) || "".equals(mApp.getUID()))
				DialogView.loginDialog(this);
			else {
				Intent intent = new Intent(this, IWantedListActivity.class);
				intent.putExtra("username", "userName");
				startActivity(intent);
			}

			break;
		}
	}

	private void initViews() {
		gvIWant = (GridView) findViewById(R.id.gv_iWant);
		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setTextSize(12);
		setProgressBg();
	}

	/**
	 * Grid position equals the index in typeList, so the click handler passes that entry's id and
	 * name to IWantTabActivity as "typeId" and "typeName".
	 */
	private void bindListView() {
		MyListAdapter adapter = new MyListAdapter();
		gvIWant.setAdapter(adapter);
		gvIWant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(IWantMenuActivity.this, IWantTabActivity.class);
				intent.putExtra("typeId", typeList.get(position).id);
				intent.putExtra("typeName", typeList.get(position).name);
				startActivity(intent);
			}
		});
	}

	public class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return typeList != null ? typeList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return typeList != null ? typeList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * When the grid hands back a recycled row, the holder stored in its tag is reused, so
		 * findViewById runs only once per inflated row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.iwantmenu_item, null);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_pic);
				holder.ivWantIn = (ImageView) convertView.findViewById(R.id.iv_wantin);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (null != typeList && typeList.size() > 0) {
				IWantType wantType = typeList.get(position);
				holder.tvName.setText(wantType.name);
				// The text color is set only when the entry carries a non-empty color string,
				// which Color.parseColor then parses.
				if (null != wantType.color && !"".equals(wantType.color)) {
					holder.tvName.setTextColor(Color.parseColor(wantType.color));
				}
				// The marker shows only when count parses to more than zero, for example "3"; a
				// null count or "0" takes the else branch, which also hides a marker left on a
				// recycled row.
				if (null != wantType.count && Integer.parseInt(wantType.count) > 0) {
					holder.ivWantIn.setVisibility(View.VISIBLE);
				} else {
					holder.ivWantIn.setVisibility(View.GONE);
				}
				// Asks for the picture at 128 by 128 and shows the loading drawable until it
				// arrives.
				mApp.getPictrueManager().download(Common.getImgPath(wantType.pic, 128, 128), holder.ivPic,
						R.drawable.a_image_loding);
			}
			return convertView;
		}
	}

	public class ViewHolder {
		public TextView tvName;
		public ImageView ivPic, ivWantIn;
	}

	public class GetIWantTypeList extends AsyncTask<Void, Void, QueryResult<IWantType>> {

		@Override
		protected void onPreExecute() {
			onPreExecuteProgress();
			super.onPreExecute();
		}

		@Override
		protected QueryResult<IWantType> doInBackground(Void... params) {
			// The server is asked for method "typelist" with type "1".
			Map<String, String> map = new HashMap<String, String>();
			map.put("method", "typelist");
			map.put("type", "1");

			QueryResult<IWantType> result = null;
			try {
				// Any exception leaves result null, which onPostExecute handles as a failed load.
				result = NetUtils.getQueryResultByPullXml("want.do", map, "xiaoqudetail", IWantType.class);
			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(QueryResult<IWantType> result) {
			try {
				progressbg.setVisibility(View.GONE);
				if (result != null) {
					// Result code "1" means success, "2" asks the user to log in, and any other
					// code shows the server's message as a toast.
					if ("1".equals(result.result)) {
						NeighborApplication.typeList = result.getList();
						typeList = NeighborApplication.typeList;
						bindListView();
					} else if (result != null && "2".equals(result.result)) {
						DialogView.loginDialog(mContext);
					} else {
						toast(result.message);
					}
				} else {
					// A null result from a failed request, or an exception while handling the
					// result, falls back to onPostExecuteProgress.
					onPostExecuteProgress();
				}
			} catch (Exception e) {
				onPostExecuteProgress();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Reruns the category load when the progress area is clicked.
	 */
	@Override
	protected void handleOnClickProgress() {
		new GetIWantTypeList().execute();
	}

}
