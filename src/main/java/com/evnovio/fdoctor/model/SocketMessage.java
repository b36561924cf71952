package com.evnovio.fdoctor.model;

/**
 * Notice pushed over the socket: an unread count and the latest message, either from a friend
 * (userId) or from a group (groupid).
 */
public class SocketMessage {
	private String userId;
	private int usertype;
	private int groupid;
	private int type;
	private String title;
	private String total;// 未读条数
	private String minmsgid;
	private ChatLog data;

	public String getUserId() {
		return userId;
	}

	public int getUsertype() {
		return usertype;
	}

	public int getGroupid() {
		return groupid;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getTotal() {
		return total;
	}

	public String getMinmsgid() {
		return minmsgid;
	}

	public ChatLog getData() {
		return data;
	}
}
