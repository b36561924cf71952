/*
 * Result record holding a numeric id, a doctor id and reply text.
 */
package com.evnovio.fdoctor.model;

import java.io.Serializable;

public class FastReply extends RespRet implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String doctorid;
	public String content;// 内容
}
