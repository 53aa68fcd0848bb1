/*
 * Holds a tag's name, fixed at construction, and whether it is chosen, which is the only state
 * that changes.
 */
package com.syvovio.smartalbum.createstory;

/**
 * 热门标签:名称、是否已选
 */
public class LableItem {
	private String name;
	private boolean select;

	public LableItem(String name, boolean select) {
		this.name = name;
		this.select = select;
	}

	public String getName() {
		return name;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
