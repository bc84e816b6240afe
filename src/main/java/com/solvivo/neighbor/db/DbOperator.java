/*
 * Implements DBOperatorInterface on top of DB, opening the database in the constructor with up to
 * three attempts.
 */
package com.solvivo.neighbor.db;

import android.content.Context;
import android.database.Cursor;

public class DbOperator implements DBOperatorInterface {

	private DB mDb = null;
	private Context mContext;

	public DbOperator(Context context) {
		mContext = context;
		openDatabase();
	}

	private void openDatabase() {
		try {
			int count = 0;
			// Each failed DB construction is printed and retried; after three failures mDb stays
			// null.
			while (mDb == null && count < 3) {
				try {
					mDb = new DB(mContext);
					if (DB.mCreateDb) {
						DB.mCreateDb = false;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (mDb != null)
			mDb.close();
	}

	@Override
	public Cursor query(String table, String[] columns, String selections,
			String[] selectionargs, String sortOrder) {
		return mDb.query(table, columns, selections, selectionargs, sortOrder);

	}

	@Override
	public boolean hasUnZip() {
		boolean hasUnZip = false;
		// count(*) always returns exactly one row, so moveToFirst succeeds and column 0 holds the
		// number of CityInfo rows; any row at all makes the result true.
		Cursor cursor = mDb.query("CityInfo", new String[] { "count(*)" }, null,
				null, null);
		cursor.moveToFirst();
		long num = cursor.getLong(0);
		cursor.close();
		if (num > 0) {
			hasUnZip = true;
		}
		return hasUnZip;
	}
}
