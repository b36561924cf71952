/*
 * Carries the chat partner's profile. Id, type, real name and icon have setters so the client can
 * adjust them, while note name, description, mobile, hospital and department can only be read. It
 * is Serializable, so it can go whole into a Bundle.
 */
package com.evnovio.fdoctor.model;

import java.io.Serializable;

/**
 * Profile of the chat partner, as returned by the server.
 */
public class FriendInfo implements Serializable {
	private static final long serialVersionUID = -6921692654056874783L;
	private int userid;
	private int usertype;
	/**
	 * The capital R differs from the other fields; when parsed with Gson, the JSON key must match
	 * this field name, or the name stays null.
	 */
	private String RealName;
	private String notename;
	private String icon;
	private String describe;
	private String mobile;
	private String hospital;
	private String department;

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public int getUsertype() {
		return usertype;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}

	public String getRealName() {
		return RealName;
	}

	public void setRealName(String realName) {
		RealName = realName;
	}

	public String getNotename() {
		return notename;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDescribe() {
		return describe;
	}

	public String getMobile() {
		return mobile;
	}

	public String getHospital() {
		return hospital;
	}

	public String getDepartment() {
		return department;
	}
}
