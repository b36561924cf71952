package com.evnovio.fdoctor.model.vo;

/**
 * A message as shown in a chat list. msgType true means received, false sent; date holds the
 * text shown, or the stored milliseconds before it is formatted.
 */
public class ChatMessage {
	private int userId;
	private String name;
	private String icon;
	private String date;
	private String text;
	private String type;// text, image或audio
	private boolean msgType;
	private boolean needShowTime;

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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public boolean isNeedShowTime() {
		return needShowTime;
	}

	public void setNeedShowTime(boolean needShowTime) {
		this.needShowTime = needShowTime;
	}
}
