/*
 * Public String fields only, with no behaviour; other code reads and sets them directly.
 */
package com.solvivo.util.entity;

public class Chat {
	public String L_ID, L_r_ID1, L_r_ID2, L_r_ID1_nickname;
	public String L_other_ID, L_other_nickname, L_other_photo, L_other_sex;
	public String L_content, L_dataType, L_createtime, L_status, newCounttouser;
}
