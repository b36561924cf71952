package com.evnovio.fdoctor.friendgroup;

import java.io.Serializable;

/**
 * A friend group in the group menu; groupNum is the member count shown for the first entry.
 */
public class PopBean implements Serializable {
	private static final long serialVersionUID = 3017375220482498139L;
	private int id;
	private String title;
	private int groupNum;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getGroupNum() {
		return groupNum;
	}

	public void setGroupNum(int groupNum) {
		this.groupNum = groupNum;
	}
}
