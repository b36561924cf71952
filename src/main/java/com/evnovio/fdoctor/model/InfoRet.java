/*
 * Profile record read from the response data array through Resp.getDataList. Gson fills each
 * public field from the JSON key of the same name, so renaming a field changes which key it reads.
 */
package com.evnovio.fdoctor.model;

public class InfoRet extends RespRet {
	private static final long serialVersionUID = 6436611966086352170L;
	public int userid;
	public String userName;
	public String RealName;
	public int Gender;
	public String Mobile;
	public String Email;
	public String OtherContact;
	public int GroupId;
	public int IsReceiveSms;
	public String RegIP;
	public String LastIP;
	public String department;
	public String hospital;
	public String jobtitle;
	public int growthvalue;
	public int visible;
	public String icon;
}
