/*
 * Public String fields only, read and set directly by other code.
 */
package com.solvivo.util.entity;

public class IWantInfo {
	public String L_ID, L_content, L_createtime, L_type, L_focus_count;
	public String L_r_ID, L_nickname, L_photo, L_sex, L_xiaoqu;
	public String L_wanttype_name, L_wanttype_photo;
}
