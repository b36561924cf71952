/*
 * Read-only group member parsed from the server; it is Serializable, so a member can be put whole
 * into a Bundle.
 */
package com.evnovio.fdoctor.model;

import java.io.Serializable;

/**
 * A member of a chat group; role 2 is the group's owner.
 */
public class GroupMemberRet implements Serializable {
	private static final long serialVersionUID = -1566622676683807415L;
	private int id;
	private int userid;
	private int usertype;
	private String name;
	private String icon;
	/**
	 * Only the value 2 has a stated meaning; no other role is named here.
	 */
	private int role;

	public int getId() {
		return id;
	}

	public int getUserid() {
		return userid;
	}

	public int getUsertype() {
		return usertype;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public int getRole() {
		return role;
	}
}
