/*
 * Three public String fields, with no behaviour.
 */
package com.solvivo.util.entity;

public class CityInfo {
	public String cn_city, en_city, province;
}
