/*
 * Declares the database operations callers use: querying, closing, and checking whether the city
 * table holds any rows.
 */
package com.solvivo.neighbor.db;

import android.database.Cursor;

public interface DBOperatorInterface {

	public void close();

	public Cursor query(String table, String[] columns, String selections,
			String[] selectionargs, String sortOrder);

	public boolean hasUnZip();
}
