/*
 * Shows a list of distinct provinces read from the local CityInfo table and, when one is tapped,
 * opens SwitchCityActivity for that province. bindProvince builds a cursor-backed adapter and a
 * click handler over the same cursor. onActivityResult relays a successful city choice back to
 * whoever started this screen and then closes it, so a pick made two screens deep returns in one
 * step.
 */
package com.solvivo.neighbor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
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
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.neighbor.db.DBFactory;

public class SwitchCityByProvinceActivity extends BaseActivity {
	private ListView lvProvince;
	/**
	 * Used as the table argument: a derived table over CityInfo sorted by _id descending, aliased
	 * back to CityInfo so the column names stay the same.
	 */
	private String provinceTableName = " (SELECT *  FROM   CityInfo order by _id desc) as CityInfo";
	private SimpleCursorAdapter caAdapter;
	private Cursor provinceCursor;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setView(R.layout.province);
		setTitleBar("返回", "省份列表", null);

		lvProvince = (ListView) findViewById(R.id.lvProvince);
		bindProvince();
	}

	// 绑定省份列表
	public void bindProvince() {
		// The selection text puts "group by province" after an always-true condition, so the
		// grouping travels inside the filter argument and each province yields one row. The cursor
		// is kept in a field because getView reads its row count.
		provinceCursor = DBFactory.NewDbOperator(mContext).query(
				provinceTableName, new String[] { "_id", "province" },
				"1=1 group by province ", null, " _id");
		caAdapter = new SimpleCursorAdapter(mContext,
				R.layout.agentmenulist, provinceCursor,
				new String[] { "province" },
				new int[] { R.id.agentMenuText0 }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tvText = (TextView) v
						.findViewById(R.id.agentMenuText0);
				tvText.setPadding(12, 0, 0, 0);
				tvText.setBackgroundResource(R.drawable.a_menu_middle_text);
				tvText.setGravity(Gravity.CENTER_VERTICAL);
				// The background is picked by position: middle by default, then top for the first
				// row and bottom for the last. With 5 rows, row 0 is top, rows 1 to 3 are middle
				// and row 4 is bottom. With a single row the bottom check runs last and wins.
				if (position == 0)
					tvText.setBackgroundResource(R.drawable.a_menu_top_text);
				if (position == (provinceCursor.getCount() - 1))
					tvText.setBackgroundResource(R.drawable.a_menu_bottom_text);
				return v;
			}
		};
		lvProvince.setAdapter(caAdapter);
		lvProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A cursor adapter's getItem returns its cursor moved to the clicked row, so the
				// province column is read from that row.
				SQLiteCursor provinceSqLiteCursor = (SQLiteCursor) caAdapter
						.getItem(position);
				Intent intent = new Intent(mContext,
						SwitchCityActivity.class);
				intent.putExtra("province", provinceSqLiteCursor
						.getString(provinceSqLiteCursor
								.getColumnIndex("province")));
				startActivityForResult(intent, NeighborConstants.CODE_SWITCH_CITY);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the city request is passed on, with the same data intent; a
		// cancelled pick leaves the province list open.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case NeighborConstants.CODE_SWITCH_CITY:
				setResult(resultCode, data);
				finish();
				break;
			}
		}
	}
}
