/*
 * Thin wrapper over FolderAdapter with the item_tv layout: it turns device lists into arrays and
 * marks the chosen TV through setCurrentName.
 */
package com.syvovio.smartalbum.image;

import android.content.Context;

import com.syvovio.smartalbum.R;

import java.util.List;

/**
 * The TVs found on the Wi-Fi, by name; the chosen one is marked. The names are copied, so the
 * caller's list may change until the next refreshList.
 */
public class DeviceAdapter extends FolderAdapter {

	public DeviceAdapter(Context context, List<String> devices) {
		super(context, R.layout.item_tv, devices.toArray(new String[0]), null);
	}

	public void setCurrentTV(String currentTV) {
		setCurrentName(currentTV);
	}

	public void refreshList(List<String> devices) {
		// Replaces the whole array and redraws the list.
		setNames(devices.toArray(new String[0]));
	}
}
