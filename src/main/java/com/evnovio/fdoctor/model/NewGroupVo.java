package com.evnovio.fdoctor.model;

/**
 * Reply to creating a friend group; curid is the new group's id.
 */
public class NewGroupVo extends RespRet {
	private static final long serialVersionUID = 1739443552384596695L;
	private int curid;

	public int getCurid() {
		return curid;
	}
}
