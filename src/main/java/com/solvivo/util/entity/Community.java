/*
 * Public String fields only. It is Serializable with a fixed serialVersionUID, so an instance can
 * be passed whole as a Serializable extra, as UpgradeDialog does with Upgrade.
 */
package com.solvivo.util.entity;

import java.io.Serializable;

public class Community implements Serializable {
	private static final long serialVersionUID = 1L;
	public String result, message, isshoucang;
	public String L_ID, L_xiaoqu, L_city, L_newcode, L_xiaoqu_photo, L_xiaoqu_location1, L_xiaoqu_location2;
	public String L_juzhu_count, L_shoucang_count, zhoubianxiaoqucount;
	public String ruzhuUsersL_nickname, ruzhuUsersL_name, ruzhuUsersL_modifytime, ruzhuUsersL_photo;
	public String shoucangUsersL_nickname, shoucangUsersL_name, shoucangUsersL_modifytime, shoucangUsersL_photo;
	public String zhoubianXiaoqusL_xiaoqu, zhoubianXiaoqusL_juzhu_count, zhoubianXiaoqusL_shoucang_count, zhoubianXiaoqusL_xiaoqu_photo;
}
