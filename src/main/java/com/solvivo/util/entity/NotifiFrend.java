/*
 * Two public String fields, with no behaviour.
 */
package com.solvivo.util.entity;

public class NotifiFrend {
	public String L_type, L_r_nickname1;
}
