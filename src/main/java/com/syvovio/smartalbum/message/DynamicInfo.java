/*
 * Plain bean with a getter and a setter for each field and no logic. The story fields start as
 * null and are set separately from the like or comment itself, so an object can hold the like or
 * comment without its story.
 */
package com.syvovio.smartalbum.message;

/**
 * 别人对我的故事的一条点赞或评论(故事服务器findStoryPraiseHandler/findStoryCommentHandler的一项)。
 * StoryCommentFrag补上故事的标题、封面和内容后序列化给msg_list_dynamic.html。
 */
public class DynamicInfo {
	private String id; // 点赞/评论的ID，删除时回传
	private String storyId;
	private String userId; // 点赞/评论的人
	private String member_name;
	private String member_avatar;
	private String content; // 评论内容，点赞为空
	private long crtime; // yyyyMMddHHmmss
	/**
	 * Not derived from crtime here; whoever fills the object sets it.
	 */
	private String date;
	private String storyTitle;
	private String storyCover;
	private String storyContent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStoryId() {
		return storyId;
	}

	public void setStoryId(String storyId) {
		this.storyId = storyId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMember_name() {
		return member_name;
	}

	public void setMember_name(String member_name) {
		this.member_name = member_name;
	}

	public String getMember_avatar() {
		return member_avatar;
	}

	public void setMember_avatar(String member_avatar) {
		this.member_avatar = member_avatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCrtime() {
		return crtime;
	}

	public void setCrtime(long crtime) {
		this.crtime = crtime;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getStoryTitle() {
		return storyTitle;
	}

	public void setStoryTitle(String storyTitle) {
		this.storyTitle = storyTitle;
	}

	public String getStoryCover() {
		return storyCover;
	}

	public void setStoryCover(String storyCover) {
		this.storyCover = storyCover;
	}

	public String getStoryContent() {
		return storyContent;
	}

	public void setStoryContent(String storyContent) {
		this.storyContent = storyContent;
	}
}
