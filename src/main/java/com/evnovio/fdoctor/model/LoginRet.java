/*
 * Holds the signed-in doctor's account and profile fields and copies them to and from two stores:
 * a SharedPreferences file named "login" and an Android Bundle. Both stores use the same KEY_
 * constants, so a record written by savePreference or toExtras is read back field for field by
 * loadPreference or loadExtras. The save and load methods cover every field declared in this class
 * but nothing inherited from RespRet. The screens shown call loadPreference(Context) on the
 * application's record, which overwrites its fields with the stored values.
 */
package com.evnovio.fdoctor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class LoginRet extends RespRet {
	private static final long serialVersionUID = 2290494779761624011L;
	public int userId;
	public String userName;
	public String RealName;
	public int Gender;
	public String Mobile;
	public String Email;
	public String OtherContact;
	public int GroupId;
	public String LastLoginTime;
	public String LastLoginSN;
	public int State;
	public String AddTime;
	public int IsReceiveSms;
	public String LastIP;
	public String department;// 科室
	public String hospital;// 医院
	public String jobtitle;// 职称
	public int growthvalue;// 成长值
	public int visible;// 公开个人信息(0，1)
	public String icon;// 头像
	@Override
	public String toString() {
		// Only the inherited fields' text and userId are printed, which leaves profile and contact
		// fields out of logs.
		return "LoginRet: " + super.toString() + ", userId=" + userId;
	}

	/**
	 * These keys are shared by the preference file and the Bundle. Changing one makes earlier
	 * saved values unreadable under the new name, and the load methods then fall back to their
	 * defaults.
	 */
	public static String KEY_USERID = "userId";
	public static String KEY_ICON = "icon";
	public static String KEY_USERNAME = "username";
	public static String KEY_REALNAME = "realname";
	public static String KEY_GENDER = "gender";
	public static String KEY_GROUPID = "groupid";
	public static String KEY_EMAIL = "email";
	public static String KEY_MOBILE = "mobile";
	public static String KEY_OTHERCONTACT = "others";
	public static String KEY_LASTLOGINTIME = "lastlogintime";
	public static String KEY_LASTLOGINSN = "lastloginsn";
	public static String KEY_STATE = "state";
	public static String KEY_ADDTIME = "addtime";
	public static String KEY_ISRECEIVESMS = "isreceivesms";
	public static String KEY_GROWTHVALUE = "growthvalue";
	public static String KEY_LASTIP = "lastip";
	public static String KEY_HOSPITAL = "hostpital";
	public static String KEY_DEPARTMENT = "department";
	public static String KEY_JOBTITLE = "jobtitle";
	public static String KEY_VISIBLE = "visible";

	/**
	 * Only queues the values on the given editor; nothing is written until the caller commits or
	 * applies it, as savePreference(Context) does.
	 */
	public void savePreference(SharedPreferences.Editor edit) {
		edit.putInt(KEY_USERID, userId);
		edit.putString(KEY_ICON, icon);
		edit.putString(KEY_USERNAME, userName);
		edit.putString(KEY_REALNAME, RealName);
		edit.putInt(KEY_GENDER, Gender);
		edit.putInt(KEY_GROUPID, GroupId);
		edit.putString(KEY_EMAIL, Email);
		edit.putString(KEY_MOBILE, Mobile);
		edit.putString(KEY_OTHERCONTACT, OtherContact);
		edit.putString(KEY_LASTLOGINTIME, LastLoginTime);
		edit.putString(KEY_LASTLOGINSN, LastLoginSN);
		edit.putInt(KEY_STATE, State);
		edit.putString(KEY_ADDTIME, AddTime);
		edit.putInt(KEY_ISRECEIVESMS, IsReceiveSms);
		edit.putInt(KEY_GROWTHVALUE, growthvalue);
		edit.putString(KEY_LASTIP, LastIP);
		edit.putString(KEY_HOSPITAL, hospital);
		edit.putString(KEY_DEPARTMENT, department);
		edit.putString(KEY_JOBTITLE, jobtitle);
		edit.putInt(KEY_VISIBLE, visible);
	}
	/**
	 * Builds a fresh Bundle with the same keys and types as the preference file, so loadExtras can
	 * rebuild an equal record on the receiving side.
	 */
	public Bundle toExtras() {
		Bundle extras = new Bundle();
		extras.putInt(KEY_USERID, userId);
		extras.putString(KEY_ICON, icon);
		extras.putString(KEY_USERNAME, userName);
		extras.putString(KEY_REALNAME, RealName);
		extras.putInt(KEY_GENDER, Gender);
		extras.putInt(KEY_GROUPID, GroupId);
		extras.putString(KEY_EMAIL, Email);
		extras.putString(KEY_MOBILE, Mobile);
		extras.putString(KEY_OTHERCONTACT, OtherContact);
		extras.putString(KEY_LASTLOGINTIME, LastLoginTime);
		extras.putString(KEY_LASTLOGINSN, LastLoginSN);
		extras.putInt(KEY_STATE, State);
		extras.putString(KEY_ADDTIME, AddTime);
		extras.putInt(KEY_ISRECEIVESMS, IsReceiveSms);
		extras.putInt(KEY_GROWTHVALUE, growthvalue);
		extras.putString(KEY_LASTIP, LastIP);
		extras.putString(KEY_HOSPITAL, hospital);
		extras.putString(KEY_DEPARTMENT, department);
		extras.putString(KEY_JOBTITLE, jobtitle);
		extras.putInt(KEY_VISIBLE, visible);
		return extras;
	}
	public void loadExtras(Bundle extras) {
		// Missing keys fall back to -1 for numbers and "" for text, so a Bundle without KEY_USERID
		// gives userId -1 rather than 0.
		userId = extras.getInt(KEY_USERID, -1);
		icon = extras.getString(KEY_ICON, "");
		userName = extras.getString(KEY_USERNAME, "");
		RealName = extras.getString(KEY_REALNAME, "");
		Gender = extras.getInt(KEY_GENDER, -1);
		GroupId = extras.getInt(KEY_GROUPID, -1);
		Email = extras.getString(KEY_EMAIL, "");
		Mobile = extras.getString(KEY_MOBILE, "");
		OtherContact = extras.getString(KEY_OTHERCONTACT, "");
		LastLoginTime = extras.getString(KEY_LASTLOGINTIME, "");
		LastLoginSN = extras.getString(KEY_LASTLOGINSN, "");
		State = extras.getInt(KEY_STATE, -1);
		AddTime = extras.getString(KEY_ADDTIME, "");
		IsReceiveSms = extras.getInt(KEY_ISRECEIVESMS, -1);
		growthvalue = extras.getInt(KEY_GROWTHVALUE, -1);
		LastIP = extras.getString(KEY_LASTIP, "");
		hospital = extras.getString(KEY_HOSPITAL, "");
		department = extras.getString(KEY_DEPARTMENT, "");
		jobtitle = extras.getString(KEY_JOBTITLE, "");
		visible = extras.getInt(KEY_VISIBLE, -1);
	}
	/**
	 * commit writes synchronously and blocks the calling thread until the file is saved.
	 */
	public void savePreference(Context context) {
		SharedPreferences sp = context.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		savePreference(edit);
		edit.commit();
	}

	/**
	 * Reads the same keys with the same defaults as loadExtras. With no saved login, every int
	 * field becomes -1 and every text field becomes empty.
	 */
	public void loadPreference(SharedPreferences sp) {
		userId = sp.getInt(KEY_USERID, -1);
		icon = sp.getString(KEY_ICON, "");
		userName = sp.getString(KEY_USERNAME, "");
		RealName = sp.getString(KEY_REALNAME, "");
		Gender = sp.getInt(KEY_GENDER, -1);
		GroupId = sp.getInt(KEY_GROUPID, -1);
		Email = sp.getString(KEY_EMAIL, "");
		Mobile = sp.getString(KEY_MOBILE, "");
		OtherContact = sp.getString(KEY_OTHERCONTACT, "");
		LastLoginTime = sp.getString(KEY_LASTLOGINTIME, "");
		LastLoginSN = sp.getString(KEY_LASTLOGINSN, "");
		State = sp.getInt(KEY_STATE, -1);
		AddTime = sp.getString(KEY_ADDTIME, "");
		IsReceiveSms = sp.getInt(KEY_ISRECEIVESMS, -1);
		growthvalue = sp.getInt(KEY_GROWTHVALUE, -1);
		LastIP = sp.getString(KEY_LASTIP, "");
		hospital = sp.getString(KEY_HOSPITAL, "");
		department = sp.getString(KEY_DEPARTMENT, "");
		jobtitle = sp.getString(KEY_JOBTITLE, "");
		visible = sp.getInt(KEY_VISIBLE, -1);
	}

	/**
	 * Opens the private "login" file, the same one that savePreference(Context) writes.
	 */
	public void loadPreference(Context context) {
		SharedPreferences sp = context.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		loadPreference(sp);
	}
}
