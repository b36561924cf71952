/*
 * Holds one appointment or referral notice from the server. type and isaudit are the only fields
 * with setters, so the client can label the notice and update its handling state locally while
 * everything else stays as received.
 */
package com.evnovio.fdoctor.model;

/**
 * An appointment or referral notice. type is set on the client: 0 appointment, 1 or 2 referral.
 */
public class News {
	private int id;
	private int type;
	private String uname;
	private String title;
	private String times;// 预约时间
	private String notes;
	private String content;
	private String createtime;// 秒级时间戳
	private int flag;
	private int isaudit;// 0未处理，1已确认，2已拒绝

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	/**
	 * No check is made here that the value is 0, 1 or 2; the caller chooses it.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public String getUname() {
		return uname;
	}

	public String getTitle() {
		return title;
	}

	public String getTimes() {
		return times;
	}

	public String getNotes() {
		return notes;
	}

	public String getContent() {
		return content;
	}

	public String getCreatetime() {
		return createtime;
	}

	public int getFlag() {
		return flag;
	}

	public int getIsaudit() {
		return isaudit;
	}

	public void setIsaudit(int isaudit) {
		this.isaudit = isaudit;
	}
}
