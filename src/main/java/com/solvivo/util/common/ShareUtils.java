/*
 * Reads and writes private SharedPreferences files by name and maps entities by reflection.
 * setShareForEntry clears the file and writes each public String field under its own name;
 * getEntryForShare builds a new instance from the same keys. Writes use commit, so they finish
 * before the call returns.
 */
package com.solvivo.util.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * SharedPreferences读写，file为SharedPreferences文件名
 */
public class ShareUtils {
	private Context mContext;

	public ShareUtils(Context context) {
		mContext = context;
	}

	private SharedPreferences getShare(String file) {
		return mContext.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public String getStringForShare(String file, String key) {
		return getShare(file).getString(key, null);
	}

	public void setStringForShare(String file, String key, String value) {
		getShare(file).edit().putString(key, value).commit();
	}

	/**
	 * 实体的每个public String字段存为一个同名的key，没有保存过时返回null
	 */
	public <T> T getEntryForShare(String file, Class<T> clazz) {
		SharedPreferences share = getShare(file);
		// Any key in the file counts as saved, and fields with no key come back null. The class
		// needs a public no-argument constructor; without one, null is returned.
		if (share.getAll().isEmpty()) {
			return null;
		}
		try {
			T entity = clazz.newInstance();
			for (Field field : clazz.getFields()) {
				// Only public String fields, inherited ones included, are read or written; fields
				// of other types are skipped.
				if (field.getType() == String.class) {
					field.set(entity, share.getString(field.getName(), null));
				}
			}
			return entity;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setShareForEntry(String file, Object entity) {
		// Clearing first drops keys left by earlier entities, so the file holds only this entity's
		// fields; a null field removes its key.
		SharedPreferences.Editor editor = getShare(file).edit().clear();
		try {
			for (Field field : entity.getClass().getFields()) {
				if (field.getType() == String.class) {
					editor.putString(field.getName(), (String) field.get(entity));
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	public void setShareForMap(String file, Map<String, String> map) {
		// This merges rather than replaces: existing keys that are not in map are kept.
		SharedPreferences.Editor editor = getShare(file).edit();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	public void clearShare(String file) {
		getShare(file).edit().clear().commit();
	}
}
