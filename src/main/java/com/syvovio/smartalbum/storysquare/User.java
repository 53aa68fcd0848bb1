/*
 * Author data of a story as fastjson fills it. id binds by name, while member_name and
 * member_avatar map to memberName and memberAvatar through @JSONField. The class is Serializable
 * with a fixed version id.
 */
package com.syvovio.smartalbum.storysquare;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * The author of a story ("user" in Story).
 */
public class User implements Serializable {

	private static final long serialVersionUID = 6187236102925317554L;

	private String id;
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
