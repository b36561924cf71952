package com.evnovio.fdoctor.model;

/**
 * Name and portrait of the doctor whose home page is shown.
 */
public class FriendRet {
	private String icon;
	private String realname;

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}
}
