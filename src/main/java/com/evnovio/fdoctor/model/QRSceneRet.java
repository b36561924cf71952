/*
 * Result record carrying a user id, hospital, department and qrscene value; toString prints all
 * four after the inherited text for logging.
 */
package com.evnovio.fdoctor.model;

public class QRSceneRet extends RespRet{
	private static final long serialVersionUID = 1595606160183448875L;
	public int userId;
	public String hospital;
	public String department;
	public String qrscene;
	@Override
		public String toString() {
			return "QRSceneRet: " + super.toString() + ", userId=" + userId
					+ ", hospital=" + hospital + ", department=" + department +", qrscene=" +qrscene;
		}
}
