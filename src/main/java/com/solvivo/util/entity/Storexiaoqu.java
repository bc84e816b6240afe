/*
 * Public String fields only, with no behaviour.
 */
package com.solvivo.util.entity;

public class Storexiaoqu {
	public String L_ID, L_xiaoqu, L_juzhu_count, L_shoucang_count, L_xiaoqu_photo;
}
