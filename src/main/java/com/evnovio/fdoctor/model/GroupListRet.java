/*
 * Describes one chat group row: fields from the server list plus client-only fields for the recent
 * list. GroupSearchActivity parses a list of these with Gson, shows getName through
 * GroupListAdapter, passes the chosen one to GroupChatActivity as the Serializable extra
 * "groupInfo", and then stamps its originTime with the current time.
 */
package com.evnovio.fdoctor.model;

import java.io.Serializable;

/**
 * A chat group of the doctor, as listed by the server; time, topMessage and originTime are filled
 * on the client for the recent list.
 */
public class GroupListRet implements Serializable {
	/**
	 * Changing this value stops instances serialized with the old value from being read back.
	 */
	private static final long serialVersionUID = -3196725921109904760L;
	private int groupid;
	private int userid;
	private int usertype;
	private String name;
	private String icon;
	private int flag;
	private int taxis;
	private double lng;
	private double lat;
	private int visible;
	private int allowdisturb;// 免打扰
	private int total;// 回复中的群数
	private String time;
	private String topMessage;
	/**
	 * Milliseconds, as GroupSearchActivity sets it from System.currentTimeMillis, unlike the
	 * second-based timestamps the server sends in other messages.
	 */
	private long originTime;

	public int getGroupid() {
		return groupid;
	}

	public void setGroupid(int groupid) {
		this.groupid = groupid;
	}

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

	/**
	 * May be null; GroupSearchActivity skips groups without a name when matching search text.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getTaxis() {
		return taxis;
	}

	public void setTaxis(int taxis) {
		this.taxis = taxis;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	public int getAllowdisturb() {
		return allowdisturb;
	}

	public void setAllowdisturb(int allowdisturb) {
		this.allowdisturb = allowdisturb;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTopMessage() {
		return topMessage;
	}

	public void setTopMessage(String topMessage) {
		this.topMessage = topMessage;
	}

	public long getOriginTime() {
		return originTime;
	}

	public void setOriginTime(long originTime) {
		this.originTime = originTime;
	}
}
