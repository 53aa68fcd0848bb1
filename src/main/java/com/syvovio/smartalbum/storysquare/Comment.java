/*
 * Data holder for one story comment that fastjson fills from the server's JSON and that callers
 * read back through getters. Fields without @JSONField bind to keys of the same name, while
 * crtime, member_name and member_avatar map to the camel-case fields.
 */
package com.syvovio.smartalbum.storysquare;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * A comment of a story ("commentList" in Story, the items of findStoryCommentHandler).
 */
public class Comment implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -2169443712953472741L;

	private String id;
	private String storyId;
	private String userId;
	private String content;
	/**
	 * The creation time stays as the raw text the server sends, since nothing here parses it.
	 */
	@JSONField(name = "crtime")
	private String createTime;
	@JSONField(name = "member_name")
	private String memberName;
	@JSONField(name = "member_avatar")
	private String memberAvatar;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getMemberAvatar() {
		return memberAvatar;
	}

	public void setMemberAvatar(String memberAvatar) {
		this.memberAvatar = memberAvatar;
	}
}
