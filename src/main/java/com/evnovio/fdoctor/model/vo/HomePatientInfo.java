package com.evnovio.fdoctor.model.vo;

import com.evnovio.fdoctor.model.Friend;
import com.evnovio.fdoctor.model.StringVo;

/**
 * A friend as shown in the home list, with the latest message and unread count. userId and name
 * are the Friend's userid and RealName, so it can be passed wherever a Friend is expected. Sorts
 * by its StringVo, which must be set before sorting.
 */
public class HomePatientInfo extends Friend implements Comparable<HomePatientInfo> {
	private static final long serialVersionUID = -2912335076208151683L;
	private int msgCount;// 未读条数
	private String minmsgid;
	private String topMessage;// 最新消息
	private String time;
	private long originTime;
	private int symptom;// 病症
	private StringVo stringVo;

	public int getUserId() {
		return userid;
	}

	public void setUserId(int userId) {
		userid = userId;
	}

	public String getName() {
		return RealName;
	}

	public void setName(String name) {
		RealName = name;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}

	public String getMinmsgid() {
		return minmsgid;
	}

	public void setMinmsgid(String minmsgid) {
		this.minmsgid = minmsgid;
	}

	public String getTopMessage() {
		return topMessage;
	}

	public void setTopMessage(String topMessage) {
		this.topMessage = topMessage;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getOriginTime() {
		return originTime;
	}

	public void setOriginTime(long originTime) {
		this.originTime = originTime;
	}

	public int getSymptom() {
		return symptom;
	}

	public void setSymptom(int symptom) {
		this.symptom = symptom;
	}

	public void setStringVo(StringVo stringVo) {
		this.stringVo = stringVo;
	}

	@Override
	public int compareTo(HomePatientInfo another) {
		return stringVo.compareTo(another.stringVo);
	}
}
