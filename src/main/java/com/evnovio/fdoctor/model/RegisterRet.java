/*
 * Result record with a single userid field, which toString appends to the inherited text.
 */
package com.evnovio.fdoctor.model;

public class RegisterRet extends RespRet {
	private static final long serialVersionUID = -6235620687980557440L;
	public int userid;

	@Override
	public String toString() {
		return "RegisterRet: " + super.toString() + ", userid=" + userid;
	}
}
