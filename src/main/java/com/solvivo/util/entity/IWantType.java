/*
 * Public String fields; MyGallery shows name and loads pic for each item.
 */
package com.solvivo.util.entity;

public class IWantType {
	public String id, name, desc, pic, color, count;
}
