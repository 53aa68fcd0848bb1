/*
 * Holds one local message as a plain bean with getters and setters and no logic of its own.
 * MsgDBHelper writes its fields into columns of the message table, and the type and read fields
 * drive that helper's filters and counts.
 */
package com.syvovio.smartalbum.message;

/**
 * 一条本地消息(推送、客服)，对应message_table的一行；MsgListActivity把它序列化给页面。
 */
public class MessageInfo {
	/**
	 * Not written by MsgDBHelper.insert; the table assigns the row key itself.
	 */
	private int id;
	private String title;
	private String content;
	/**
	 * Kept as text because MsgDBHelper compares it against string literals such as "2", "41" and
	 * "42" in its SQL arguments.
	 */
	private String type; // 1:订单 2:活动 3:系统 41:点赞 42:评论 777:客服
	private int redirect_able;
	private String redirect_url;
	private String figure;
	/**
	 * Display text only; insert stores sendTime, not this field.
	 */
	private String date; // 页面显示的时间
	private String receiver;
	/**
	 * A value of 0 is replaced with the current time when the message is inserted.
	 */
	private long sendTime; // 毫秒
	/**
	 * 0 counts as unread in MsgDBHelper's counts, and the helper's mark-as-read updates set it to
	 * 1.
	 */
	private int readed;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getRedirect_able() {
		return redirect_able;
	}

	public void setRedirect_able(int redirect_able) {
		this.redirect_able = redirect_able;
	}

	public String getRedirect_url() {
		return redirect_url;
	}

	public void setRedirect_url(String redirect_url) {
		this.redirect_url = redirect_url;
	}

	public String getFigure() {
		return figure;
	}

	public void setFigure(String figure) {
		this.figure = figure;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getReaded() {
		return readed;
	}

	public void setReaded(int readed) {
		this.readed = readed;
	}
}
