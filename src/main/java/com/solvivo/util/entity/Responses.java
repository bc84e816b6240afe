/*
 * Public String fields only, with no behaviour.
 */
package com.solvivo.util.entity;

public class Responses {
	public String datalistL_r_ID1, datalistL_other_ID, datalistL_other_nickname, datalistL_nickname;
	public String datalistL_other_sex, datalistL_other_photo, datalistL_content, datalistL_createtime;
}
