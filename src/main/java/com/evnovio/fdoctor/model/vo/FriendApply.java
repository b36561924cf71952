package com.evnovio.fdoctor.model.vo;

/**
 * A request from someone to become the doctor's friend; isaudit 1 means already accepted.
 */
public class FriendApply {
	private int id;
	private int usertype;
	private String RealName;
	private String icon;
	private int isaudit;

	public int getId() {
		return id;
	}

	public int getUsertype() {
		return usertype;
	}

	public String getRealName() {
		return RealName;
	}

	public String getIcon() {
		return icon;
	}

	public int getIsaudit() {
		return isaudit;
	}
}
