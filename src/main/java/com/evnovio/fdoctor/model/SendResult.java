package com.evnovio.fdoctor.model;

/**
 * Reply to a send or create request; curid is the id the server gave the new message or group.
 */
public class SendResult extends RespRet {
	private static final long serialVersionUID = -8907186339906318643L;
	private int curid;

	public int getCurid() {
		return curid;
	}
}
