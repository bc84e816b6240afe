/*
 * Serializable so it can travel in Intent extras; UpgradeDialog reads newversion and isupdate.
 */
package com.solvivo.util.entity;

import java.io.Serializable;

public class Upgrade implements Serializable {
	private static final long serialVersionUID = 1L;
	public String code, newversion, url, isupdate;
}
