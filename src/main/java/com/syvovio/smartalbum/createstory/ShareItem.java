/*
 * Holds the fixed name and icon of one share option, with a select flag that setSelect changes.
 */
package com.syvovio.smartalbum.createstory;

/**
 * 分享方式:名称、图标(drawable 资源 id)、是否选中
 */
public class ShareItem {
	private String name;
	private boolean select;
	private int img;

	public ShareItem(String name, boolean select, int img) {
		this.name = name;
		this.select = select;
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public int getImg() {
		return img;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
