/*
 * A parsed list of T plus the reply's status, count and related String fields; getList returns
 * null until setList is called.
 */
package com.solvivo.util.entity;

import java.util.ArrayList;

public class QueryResult<T> {
	public String result, message, count, newtime, newcount;
	private ArrayList<T> list;

	public ArrayList<T> getList() {
		return list;
	}

	public void setList(ArrayList<T> list) {
		this.list = list;
	}
}
