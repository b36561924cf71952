/*
 * Read-only details of one chat group, its id, name and do-not-disturb value, Serializable so it
 * can be put in a Bundle.
 */
package com.evnovio.fdoctor.model;

import java.io.Serializable;

/**
 * Details of one chat group.
 */
public class GroupInfoRet implements Serializable {
	private static final long serialVersionUID = -3692030070762553288L;
	private int groupid;
	private String name;
	private int allowdisturb;// 免打扰

	public int getGroupid() {
		return groupid;
	}

	public String getName() {
		return name;
	}

	public int getAllowdisturb() {
		return allowdisturb;
	}
}
