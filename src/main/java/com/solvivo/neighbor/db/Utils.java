/*
 * Loads the distinct city names from CityInfo into the static array
 * MainSwitchCityActivity.citysCn, one element per name; any exception leaves the array as it was.
 */
package com.solvivo.neighbor.db;

import android.content.Context;
import android.database.Cursor;

import com.solvivo.neighbor.MainSwitchCityActivity;

public class Utils {
	public static void initCityArray(Context context) {
		try {
			DBOperatorInterface dbo = DBFactory.NewDbOperator(context);
			// The selection "1=1 group by cn_city" appends a GROUP BY to the WHERE clause, which
			// yields one row per city name.
			Cursor cursor = dbo.query("CityInfo", new String[]{"_id","cn_city"}, "1=1 group by cn_city ", null, null);
			MainSwitchCityActivity.citysCn = new String[cursor.getCount()];
			for(int i = 0;i < MainSwitchCityActivity.citysCn.length;i++){
				// A new cursor sits before the first row, so it is advanced before each read.
				cursor.moveToNext();
				MainSwitchCityActivity.citysCn[i] = cursor.getString(cursor.getColumnIndex("cn_city"));
			}
			cursor.close();
			dbo.close();
		} catch (Exception e) {}
	}
}
