/*
 * Thin wrapper over one SharedPreferences file. Reads go to sp, and writes go through a single
 * Editor made in the constructor and reused by every put.
 */
package com.syvovio.smartalbum.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置文件的读写封装。每次put都会自行保存，commit()只是同步写一次磁盘。
 */
public class SharedPref {

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	/**
	 * @param context
	 *            上下文
	 * @param name
	 *            偏好设置文件名，如ConstData.PREF_NAME_SETTING
	 */
	public SharedPref(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		// apply() stores the change in memory at once and writes the file in the background.
		editor.apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.apply();
	}

	public int getInt(String key, int defValue) {
		return sp.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
		editor.apply();
	}

	/** 同步写入磁盘 */
	public boolean commit() {
		// commit() blocks until the file is written and returns whether the write succeeded.
		return editor.commit();
	}
}
