/*
 * Creates a new DbOperator, and so a new database handle, on every call.
 */
package com.solvivo.neighbor.db;

import android.content.Context;

public class DBFactory {
	public static DBOperatorInterface NewDbOperator(Context context) {
		return new DbOperator(context);
	}
}
