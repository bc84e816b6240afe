/*
 * The public, non-final base that every NetUtils request prefixes to its action.
 */
package com.solvivo.util.common;

public class NetConstants {
	// 登录时按用户名切换测试、beta和正式服务器
	public static String URL_HEAD = "http://client.example/";
}
