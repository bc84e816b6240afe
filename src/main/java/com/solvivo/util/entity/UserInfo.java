/*
 * Public String fields only. It is not Serializable, so unlike User it cannot be passed as a
 * Serializable extra. Every field, whatever it names, holds text.
 */
package com.solvivo.util.entity;

public class UserInfo {
	public String result, message;
	public String L_ID, L_userID, L_name, L_nickname, L_photo, L_sex, L_birthday, L_city, L_friend_count, L_renqi;
	public String L_last_location1, L_last_location2;
	public String L_xiaoqu, L_xiaoqu_ID, L_xiaoqu_location1, L_xiaoqu_location2;
	public String photos, photoids, shoucangcount, isfriend, isblacklist;
	public String wantcount, wantL_ID, wantL_content, wantL_createtime, wantL_type;
	public String xiaoquL_ID, xiaoquL_xiaoqu, xiaoquL_city, xiaoquL_juzhu_count, xiaoquL_shoucang_count, xiaoquL_linju_count;
	public String xiaoquL_xiaoqu_photo, xiaoquL_xiaoqu_location1, xiaoquL_xiaoqu_location2, xiaoquL_newcode;
}
