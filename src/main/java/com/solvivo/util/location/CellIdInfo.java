/*
 * A plain holder filled by CellIdInfoManager; radioType is "gsm" or "cdma".
 */
package com.solvivo.util.location;

/**
 * 一个基站：gsm 为小区号与位置区码，cdma 为基站号与网络号（mnc 为系统号）
 */
public class CellIdInfo {
	public int cid;
	public int lac;
	public String mcc;
	public String mnc;
	public String radioType;
}
