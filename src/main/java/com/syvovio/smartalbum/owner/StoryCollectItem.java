/*
 * Holds one row of the collected-stories list as a plain bean with getters and setters. The list
 * screen reads it, and the select flag marks rows picked for a group action.
 */
package com.syvovio.smartalbum.owner;

/**
 * 收藏的故事:一行收藏列表的数据,content 为故事的文字部分
 */
public class StoryCollectItem {
	/**
	 * Kept as text, like authorId.
	 */
	private String id;
	private String cover;
	private String title;
	private String authorId;
	/**
	 * Status text compared as a string; this class does not check it.
	 */
	private String status;
	private String content;
	/**
	 * Starts false; it is not tied to any stored field, so it only lasts as long as this object.
	 */
	private boolean select;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
