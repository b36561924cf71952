package com.evnovio.fdoctor.model;

import java.io.Serializable;

/**
 * A friend of the doctor as listed by the server. picked and type are set on the client when
 * members are chosen for a group.
 */
public class Friend implements Serializable {
	private static final long serialVersionUID = 1876632572181650306L;
	protected int userid;// HomePatientInfo reads and writes it as userId
	protected String RealName;// HomePatientInfo reads and writes it as name
	private String notename;
	private String icon;
	private String describe;
	private int usertype;// 0病人、1家属、2医生
	private int type;
	private int picked;

	public int getUserid() {
		return userid;
	}

	public String getRealName() {
		return RealName;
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

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public int getUsertype() {
		return usertype;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPicked() {
		return picked;
	}

	public void setPicked(int picked) {
		this.picked = picked;
	}
}
