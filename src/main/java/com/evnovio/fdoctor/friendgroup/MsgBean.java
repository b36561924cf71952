/*
 * Holds a verification flag, a Boolean that can be null, and an integer total, with plain
 * accessors.
 */
package com.evnovio.fdoctor.friendgroup;

public class MsgBean {
	
	Boolean verification;
	int total;
	public Boolean getVerification() {
		return verification;
	}
	public void setVerification(Boolean verification) {
		this.verification = verification;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}

}
