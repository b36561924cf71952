package com.evnovio.fdoctor.model;

/**
 * A group message the doctor sent to several members, as listed by the server: its text and its
 * send time in seconds.
 */
public class GroupMsgRet {
	private String content;
	private String ctime;

	public String getContent() {
		return content;
	}

	public String getCtime() {
		return ctime;
	}
}
