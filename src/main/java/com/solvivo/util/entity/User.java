/*
 * A Serializable record of public String fields; UserItemManager keeps lists of these in the
 * UserItemCache.
 */
package com.solvivo.util.entity;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	public String result, message;
	public String L_ID, L_userID, vcode, L_name, L_nickname, L_sex, L_photo, L_birthday, L_city;
	public String L_lastlogin, L_want_content, L_last_location1, L_last_location2;
	public String L_xiaoqu, L_xiaoqu_ID, L_xiaoqu_location1, L_xiaoqu_location2, L_xiaoqu_photo, L_newcode, L_xiaoqu_city;
}
