package com.evnovio.fdoctor.model;

/**
 * One group chat message from the server; the numbers come as strings and ctime is in seconds.
 */
public class GroupMsg {
	private String id;
	private String userid;
	private String content;
	private String msgtype;
	private String ctime;// 秒级时间戳

	public String getId() {
		return id;
	}

	public String getUserid() {
		return userid;
	}

	public String getContent() {
		return content;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public String getCtime() {
		return ctime;
	}
}
