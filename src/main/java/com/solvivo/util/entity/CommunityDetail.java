/*
 * Four public String fields, with no behaviour.
 */
package com.solvivo.util.entity;

public class CommunityDetail {
	public String xiaoqudetailsid, xiaoqudetailsname, xiaoqudetailscount, xiaoqudetailspic;
}
