/*
 * Holds one chat message that fastjson fills from the keys t_msg, f_name and add_time through the
 * annotated setters. Setting the sender's phone number also decides isMine by comparing it with
 * the logged-in user's phone from UserUtils, and getName returns that number.
 */
package com.syvovio.smartalbum.chat;

import com.alibaba.fastjson.annotation.JSONField;
import com.syvovio.smartalbum.user.UserUtils;

/**
 * 聊天内容实体类
 */
public class ChatMsgEntity {
	
	private String time;
	private String text;
	/**
	 * Stays true for messages built by the no-arg constructor until setPhonenumber runs.
	 */
	private boolean isMine = true;
	private String phonenumber;
	private String timestamp;

	public ChatMsgEntity() {
		super();
	}

	public ChatMsgEntity(String time, String text,
			boolean isMine) {
		this.time = time;
		this.text = text;
		this.isMine = isMine;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getText() {
		return text;
	}
	
	@JSONField(name = "t_msg")
	public void setText(String text) {
		this.text = text;
	}

	public String getName() {
		return phonenumber;
	}
	
	@JSONField(name = "f_name")
	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
		
		if(phonenumber.equals(UserUtils.getInstance().getUserPhone()))
			isMine = true;
		else {
			isMine = false;
		}
	}

	public boolean getIsMine() {

		return isMine;
	}
	
	public String getTimestamp() {
		return timestamp;
	}

	@JSONField(name = "add_time")
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
