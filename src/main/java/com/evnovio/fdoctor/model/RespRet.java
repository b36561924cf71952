package com.evnovio.fdoctor.model;

import java.io.Serializable;

/**
 * Common part of every result item: state 1 means success, and msg is the text to show the user.
 */
public class RespRet implements Serializable {
	private static final long serialVersionUID = 6733131366023003391L;
	private int state;
	private String msg;

	public int getState() {
		return state;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		return "state=" + state + ", msg=" + msg;
	}
}
