/*
 * Plain holder for one search result: a user id with display name, note name, icon and last
 * message id. Every field has a setter except lastmsgid, which this class only reads.
 */
package com.evnovio.fdoctor.model.vo;

/**
 * An entry of the friend search list.
 */
public class SearchListItem {
	private int userId;
	private String name;
	private String notename;
	private String icon;
	private String lastmsgid;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotename() {
		return notename;
	}

	public void setNotename(String notename) {
		this.notename = notename;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Stays null unless the field is filled by some route other than these setters.
	 */
	public String getLastmsgid() {
		return lastmsgid;
	}
}
