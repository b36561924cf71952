package com.evnovio.fdoctor.model;

import java.io.Serializable;

/**
 * A doctor's post: type 1 is a short status, type 2 a journal with a title. createtime is in seconds.
 */
public class TwitterInfo implements Serializable {
	private static final long serialVersionUID = -8302193421795284035L;
	private int id;
	private int doctorid;
	private int type;// 1说说，2日志
	private String title;
	private String content;
	private String createtime;// 秒级时间戳

	public int getId() {
		return id;
	}

	public int getDoctorid() {
		return doctorid;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
}
