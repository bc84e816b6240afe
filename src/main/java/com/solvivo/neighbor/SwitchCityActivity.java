/*
 * Lists the cities of the province passed in the "province" extra, read from the local CityInfo
 * table, and returns the one the user taps. bindCity queries the table once, collapsing rows to
 * one per Chinese city name, and wraps the cursor in a SimpleCursorAdapter that styles the first,
 * last and only rows. The click listener stores the chosen city as the app's current city and
 * finishes with it under the "cityname" extra.
 */
package com.solvivo.neighbor;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.db.DBFactory;

/**
 * 动态适配城市
 * 
 * 
 */
public class SwitchCityActivity extends BaseActivity {
	private ListView lvCity;
	private String provinceTableName = "CityInfo";
	/**
	 * Cursor适配器
	 */
	private SimpleCursorAdapter caAdapter;
	private Cursor cityCursor;
	AdapterView.OnItemClickListener listenerCity = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The adapter returns the shared cursor already moved to the tapped row.
			Cursor cityCursor = (Cursor) caAdapter.getItem(position);
			String city = cityCursor.getString(cityCursor
					.getColumnIndex("cn_city"));

			// The app-wide current city is updated before returning, so later city-based searches
			// use it as well as the caller.
			mApp.setCurrentCity(city);
			// 返回选择的城市给上一个Activity
			setResult(RESULT_OK,
					new Intent().putExtra("cityname", city));
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setView(R.layout.province);
		String province = getIntent().getStringExtra("province");
		setTitleBar("返回", province, null);

		lvCity = (ListView) findViewById(R.id.lvProvince);
		bindCity();
	}

	/**
	 * 绑定城市列表信息
	 */
	public void bindCity() {
		String province = getIntent().getStringExtra("province");
		// 转义单引号，防止拼接SQL注入
		String safeProvince = String.valueOf(province).replace("'", "''");
		cityCursor = DBFactory.NewDbOperator(mContext).query(provinceTableName,
				new String[] { "_id", "cn_city", "en_city" },
				"province = '" + safeProvince + "' group by cn_city ", null,
				" _id asc");
		// The activity then handles deactivating, requerying and closing the cursor along with its
		// own lifecycle.
		startManagingCursor(cityCursor);
		caAdapter = new SimpleCursorAdapter(mContext, R.layout.agentmenulist,
				cityCursor, new String[] { "cn_city" },
				new int[] { R.id.agentMenuText0 }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				final TextView txt_city = (TextView) v
						.findViewById(R.id.agentMenuText0);
				txt_city.setPadding(12, 0, 0, 0);

				txt_city.setBackgroundResource(R.drawable.a_menu_middle_text);
				txt_city.setGravity(Gravity.CENTER_VERTICAL);
				if (position == 0) {
					txt_city.setBackgroundResource(R.drawable.a_menu_top_text);
				}
				// A one-row list gets both the top and bottom styles in turn, and the check below
				// then replaces them with the fully rounded style.
				if (position == cityCursor.getCount() - 1) {
					txt_city.setBackgroundResource(R.drawable.a_menu_bottom_text);
				}
				if (cityCursor.getCount() == 1) {
					txt_city.setBackgroundResource(R.drawable.a_all_round);
				}
				
				return v;
			}
		};
		lvCity.setAdapter(caAdapter);
		lvCity.setOnItemClickListener(listenerCity);
	}

}
