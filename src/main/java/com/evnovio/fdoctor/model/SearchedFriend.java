package com.evnovio.fdoctor.model;

/**
 * A doctor found by phone, rank or distance; myfirend is 0 when not yet a friend.
 */
public class SearchedFriend {
	private int userid;
	private int usertype;
	private String realname;
	private String icon;
	private int distance;// 米
	private int zan;// 赞
	private int myfirend;

	public int getUserid() {
		return userid;
	}

	public int getUsertype() {
		return usertype;
	}

	public String getRealname() {
		return realname;
	}

	public String getIcon() {
		return icon;
	}

	public int getDistance() {
		return distance;
	}

	public int getZan() {
		return zan;
	}

	public int getMyfirend() {
		return myfirend;
	}
}
