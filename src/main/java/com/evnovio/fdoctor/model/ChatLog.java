package com.evnovio.fdoctor.model;

/**
 * One chat message from the server; createtime is in seconds and flag 0 means it came from the friend.
 */
public class ChatLog {
	private int id;
	private int fromId;
	private int flag;
	private String content;
	private String msgtype;
	private String createtime;// 秒级时间戳

	public int getId() {
		return id;
	}

	public int getFromId() {
		return fromId;
	}

	public int getFlag() {
		return flag;
	}

	public String getContent() {
		return content;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public String getCreatetime() {
		return createtime;
	}
}
