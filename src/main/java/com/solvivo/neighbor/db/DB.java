/*
 * The app's SQLite database is opened through a nested SQLiteOpenHelper, and query, rawQuery and
 * close all act on the one writable handle taken in the constructor. When the database is first
 * created, the helper builds a table named after CityInfo, with one TEXT column per public field
 * found by reflection.
 */
package com.solvivo.neighbor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.solvivo.util.entity.CityInfo;

import java.lang.reflect.Field;

public class DB {
	private static final int DATABASE_VERSION = 21;

	private static final String DATABASE_NAME = "neighbor.db";
	private DatabaseHelper mOpenHelper = null;
	private SQLiteDatabase mDb = null;
	private Context mContext = null;
	public static boolean mCreateDb = false;

	public DB(Context context) {
		mContext = context;
		if (mOpenHelper == null) {
			mOpenHelper = new DatabaseHelper(mContext);
		}
		// getWritableDatabase creates the database on first use, which runs onCreate. It may
		// throw, and DbOperator catches that and retries.
		mDb = mOpenHelper.getWritableDatabase();
	}

	/**
	 * 
	 * @param table
	 *            ,保存表名
	 * @param columns
	 *            ,保存列名
	 * @param selections
	 *            ,保存条件
	 * @param selectionArgs
	 *            ,保存param
	 * @param sortOrder
	 *            ,保存排序规则
	 * @return ,返回一个cursor存储查询结果
	 */
	public Cursor query(String table, String[] columns, String selections,
			String[] selectionArgs, String sortOrder) {
		String orderBy = null;
		Cursor c = null;
		// An empty table name or column list returns null without querying. An empty sortOrder is
		// passed as null so that no ORDER BY is added, and any query exception is printed and also
		// yields null.
		if (table.length() == 0 || columns.length == 0)
			return c;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = null;
		} else {
			orderBy = sortOrder;
		}
		try {
			c = mDb.query(table, columns, selections, selectionArgs, null,
					null, orderBy, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		try {
			mDb.close();
			mOpenHelper = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs);

	}

	/**
	 * 创建表
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createTable(new CityInfo()));

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Builds the DDL from the public fields returned by getFields, which include inherited and
		 * static ones, skipping _id and the Parcelable constants. For a class CityInfo whose only
		 * public field is cn_city, the result is "CREATE TABLE CityInfo (_id INTEGER PRIMARY KEY
		 * AUTOINCREMENT NOT NULL,cn_city TEXT);".
		 */
		private String createTable(Object obj) {
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append("CREATE TABLE "
					+ obj.getClass().getSimpleName()
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
			Field[] fields = obj.getClass().getFields();
			for (Field field : fields) {
				if (!field.getName().equals("_id")
						&& !"CREATOR".equals(field.getName())
						&& !"CONTENTS_FILE_DESCRIPTOR".equals(field.getName())
						&& !"PARCELABLE_WRITE_RETURN_VALUE".equals(field
								.getName())) {
					sBuffer.append(field.getName() + " TEXT,");
				}
			}
			// Drops the trailing comma; when no field qualifies, that is the comma after the _id
			// definition.
			sBuffer.deleteCharAt(sBuffer.length() - 1);
			sBuffer.append(");");
			return sBuffer.toString();
		}
		
	}
}
