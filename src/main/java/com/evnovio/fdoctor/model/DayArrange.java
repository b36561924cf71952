/*
 * Holds one schedule entry read from the server through getters only; it is Serializable, so it
 * can be put whole into a Bundle.
 */
package com.evnovio.fdoctor.model;

import java.io.Serializable;

/**
 * One entry of a doctor's day schedule; daytime is in seconds.
 */
public class DayArrange implements Serializable {
	/**
	 * Changing this value stops instances serialized with the old value from being read back.
	 */
	private static final long serialVersionUID = 4590918294016240934L;
	private int id;
	private int doctorid;
	private int memberid;
	private String membername;
	private String title;
	private long daytime;
	private int tiptype;// 提醒方式

	public int getId() {
		return id;
	}

	public int getDoctorid() {
		return doctorid;
	}

	public int getMemberid() {
		return memberid;
	}

	public String getMembername() {
		return membername;
	}

	public String getTitle() {
		return title;
	}

	public long getDaytime() {
		return daytime;
	}

	public int getTiptype() {
		return tiptype;
	}
}
