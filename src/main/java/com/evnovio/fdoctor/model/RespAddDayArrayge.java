package com.evnovio.fdoctor.model;

/**
 * Reply to saving a day arrangement; only state and msg are read.
 */
public class RespAddDayArrayge extends RespRet {
	private static final long serialVersionUID = 3283504794315334565L;
}
