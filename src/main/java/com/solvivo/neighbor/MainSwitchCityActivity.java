/*
 * Lets the user choose the current city in one of four ways: by typing with database-backed
 * autocomplete, by tapping a hot city, by taking the city from a location fix, or through the
 * province picker. The city database is unzipped on first use, and citysCn is filled once for
 * exact-name lookups. Each choice sets mApp's current city and returns it under the "cityname"
 * extra with RESULT_OK. A location task runs on every resume; its listener saves coordinates and
 * the located city, and it enables the location row only once a result arrives.
 */
package com.solvivo.neighbor;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.neighbor.db.DBFactory;
import com.solvivo.neighbor.db.DBOperatorInterface;
import com.solvivo.neighbor.db.Utils;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.common.unZip;
import com.solvivo.util.location.LocationAsyncTask;
import com.solvivo.util.location.LocationInfo;

import java.util.HashMap;

public class MainSwitchCityActivity extends BaseActivity {
	/**
	 * Static and filled by Utils.initCityArray only while null, so it is loaded once per process
	 * and shared with getCityByCn.
	 */
	public static String[] citysCn;
	AutoCompleteTextView atvCity;
	RelativeLayout layout;
	ListView listCity;
	boolean flag = false;

	private String cityTableName = "CityInfo";
	private TextView textView;
	private ImageView ivLocation;
	private Button btSubmit;
	private Button btProvince;
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.citylist);
		setTitleBar("返回", "切换城市", null);
		try {
			DBOperatorInterface dbo = DBFactory.NewDbOperator(mContext);
			// The city database ships inside "neighbor.zip" and is extracted only when the
			// operator reports it has not been unzipped yet.
			if (!dbo.hasUnZip()) {
				new unZip(mContext).UnZipFolder("neighbor.zip");
			}
			dbo.close();
		} catch (Exception e) {

		}
		// 初始化UI
		initUI();
		if (citysCn == null) {
			Utils.initCityArray(mContext);
		}
		DBOperatorInterface db = DBFactory.NewDbOperator(mContext);
		// "1=1" lets the selection consist of just the GROUP BY, which collapses rows that share a
		// cn_city so each name appears once.
		Cursor cityCursor = db.query(cityTableName, new String[] { BaseColumns._ID, "cn_city" },
				"1=1 group by cn_city ", null, null);
		SimpleCursorAdapter caCity = new SimpleCursorAdapter(mContext, R.layout.city_item, cityCursor,
				new String[] { "cn_city" }, new int[] { R.id.city }) {
			@Override
			public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

				// Typed text is matched as a substring with LIKE. Doubling single quotes keeps the
				// SQL string intact, so "o'x" is matched as '%o''x%'.
				if (constraint != null && constraint.length() != 0) {
					return DBFactory.NewDbOperator(mContext).query(cityTableName,
							new String[] { BaseColumns._ID, "cn_city" }, "cn_city" + " like " + "'%"
									+ constraint.toString().replace("'", "''") + "%' " + " group by cn_city",
							null, null);
				}
				return super.runQueryOnBackgroundThread(constraint);
			}
		};
		atvCity.setAdapter(caCity);
		atvCity.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Column 1 of the cursor is cn_city, so choosing a suggestion puts the city name, not the
		// _ID, into the text field.
		caCity.setStringConversionColumn(1);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After a failed fix a tap retries location; otherwise a tap returns the located
				// city.
				if (textView.getText().toString().equals("定位失败")) {
					new LocationAsyncTask(iLocationListener, MainSwitchCityActivity.this).execute();
				} else {
					mApp.setCurrentCity(mApp.getLocationCity());
					setResult(RESULT_OK, new Intent().putExtra("cityname", mApp.getLocationCity()));
					finish();
				}
			}
		});
		mAdapter = new ArrayAdapter<String>(mContext, R.layout.agentmenulist, R.id.agentMenuText0,
				NeighborConstants.hotCitysCn) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView t = (TextView) v.findViewById(R.id.agentMenuText0);
				t.setPadding(12, 0, 0, 0);
				t.setBackgroundResource(R.drawable.a_menu_middle_text);
				t.setGravity(Gravity.CENTER_VERTICAL);
				// The first row gets the top background and the last row the bottom one; the rows
				// between keep the middle one.
				if (position == 0) {
					t.setBackgroundResource(R.drawable.a_menu_top_text);
				}
				if (position == NeighborConstants.hotCitysCn.length - 1) {
					t.setBackgroundResource(R.drawable.a_menu_bottom_text);
				}

				return v;
			}
		};
		listCity.setAdapter(mAdapter);
		btSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if ("".equals(atvCity.getText().toString())) {
					toast("请输入城市名称");
				} else {
					String strCity = atvCity.getText().toString();
					// The result extra carries the typed text, which equals cname whenever a match
					// is found, because both lookups match the name exactly.
					String cname = getCityByCn(strCity);
					if (cname != null) {
						mApp.setCurrentCity(cname);
						setResult(RESULT_OK, new Intent().putExtra("cityname", strCity));
						finish();
					} else {
						toast("抱歉，找不到该城市");
					}
				}
			}
		});
		btProvince.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent switchCity = new Intent(MainSwitchCityActivity.this, SwitchCityByProvinceActivity.class);
				startActivityForResult(switchCity, NeighborConstants.CODE_SWITCH_CITY);
			}
		});
	}

	private void initUI() {
		btSubmit = (Button) findViewById(R.id.submit);
		atvCity = (AutoCompleteTextView) findViewById(R.id.atvCity);
		listCity = (ListView) findViewById(R.id.city_list);
		textView = (TextView) findViewById(R.id.tv_location);
		ivLocation = (ImageView) findViewById(R.id.ivLocation);
		layout = (RelativeLayout) findViewById(R.id.city_layout);
		btProvince = (Button) findViewById(R.id.btProvince);
	}

	@Override
	protected void onResume() {
		super.onResume();
		listCity.setOnItemClickListener(listenerCity);
		ivLocation.setVisibility(View.VISIBLE);
		// Scrolls the hot-city list to the current city if it is one of the hot cities.
		for (int i = 0; i < NeighborConstants.hotCitysCn.length; i++) {
			if (NeighborConstants.hotCitysCn[i].equals(mApp.getCurrentCity())) {
				listCity.setSelection(i);
				break;
			}
		}
		new LocationAsyncTask(iLocationListener, this).execute();
	}

	AdapterView.OnItemClickListener listenerCity = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes hotCitysCn directly because mAdapter is built from the same
			// array.
			String city = NeighborConstants.hotCitysCn[position];
			mApp.setCurrentCity(city);
			// 同步user2的城市
			mApp.getCurrentUser().L_city = city;
			setResult(RESULT_OK, new Intent().putExtra("cityname", city));
			finish();
		}
	};

	private LocationAsyncTask.ILocationListener iLocationListener = new LocationAsyncTask.ILocationListener() {
		@Override
		public void onLocationEnd(LocationInfo mLocationInfo) {
			if (mLocationInfo == null || mLocationInfo.getCity() == null || mLocationInfo.getLongitude() == null
					|| mLocationInfo.getLatitude() == null) {
				textView.setText("定位失败");
				layout.setClickable(true);
			} else {
				String city_deal;
				// Everything from the first "市" on is cut off, so "杭州市" becomes "杭州"; a name
				// without it is kept whole.
				int end = mLocationInfo.getCity().indexOf("市");
				if (end == -1) {
					city_deal = mLocationInfo.getCity();
				} else {
					city_deal = mLocationInfo.getCity().substring(0, end);
				}
				HashMap<String, String> map = new HashMap<String, String>();
				// x is the longitude and y the latitude; LoginActivity later sends them as
				// location1 and location2.
				map.put("x", mLocationInfo.getLongitude());
				map.put("y", mLocationInfo.getLatitude());
				new ShareUtils(mContext).setShareForMap("location", map);

				mApp.setX(mLocationInfo.getLongitude());
				mApp.setY(mLocationInfo.getLatitude());
				mApp.setLocationCity(city_deal);

				textView.setText(mApp.getLocationCity());
				layout.setClickable(true);

			}
		}

		@Override
		public void onLocationBegin() {
			textView.setText(Common.isNullOrEmpty(mApp.getLocationCity()) ? "正在定位中" : mApp.getLocationCity());
			// The row stays unclickable while a fix is pending, so a tap can't start a second
			// location task or return a stale city.
			layout.setClickable(false);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case NeighborConstants.CODE_SWITCH_CITY:
				// A city picked by province is passed straight back to this screen's caller, and
				// the screen closes.
				setResult(resultCode, data);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Finds an exact name in citysCn first and falls back to an exact cn_city match in the
	 * database; it returns null when neither matches.
	 */
	public String getCityByCn(String cn_city) {
		String citycn = null;
		int position = -1;
		for (int i = 0; i < citysCn.length; i++) {
			if (citysCn[i].equals(cn_city)) {
				position = i;
				break;
			}
		}
		if (position != -1) {
			citycn = citysCn[position];
		} else {
			DBOperatorInterface db = DBFactory.NewDbOperator(mContext);
			// The quote doubling used in the autocomplete filter applies here too, keeping the
			// typed name inside a single SQL string literal.
			Cursor cityCursor = db.query(cityTableName, new String[] { "en_city", "cn_city" }, " cn_city=" + "'"
					+ cn_city.replace("'", "''") + "' group by cn_city ", null, null);

			if (cityCursor.getCount() > 0) {
				cityCursor.moveToFirst();
				citycn = cityCursor.getString(cityCursor.getColumnIndex("cn_city"));
			}
			cityCursor.close();
			db.close();
		}
		return citycn;
	}

}
