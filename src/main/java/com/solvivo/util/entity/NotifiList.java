/*
 * A Serializable holder of public String fields, with a fixed serialVersionUID.
 */
package com.solvivo.util.entity;

import java.io.Serializable;

public class NotifiList implements Serializable {
	private static final long serialVersionUID = 1L;
	public String L_ID, L_type, L_r_ID1, L_r_nickname1, L_r_photo, L_r_sex1, L_createtime;
}
