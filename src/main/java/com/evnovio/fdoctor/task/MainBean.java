/*
 * Holds one list entry's data as public fields with no logic. Because it is Serializable, a list
 * of these can be written to and read from disk by CacheData.
 */
package com.evnovio.fdoctor.task;

import com.evnovio.fdoctor.model.StringVo;

import java.io.Serializable;

public class MainBean implements Serializable
{
	/**
	 * Fixed at 1, so an incompatible field change makes reading old files throw
	 * InvalidClassException, and CacheData.readObject then deletes them.
	 */
	private static final long serialVersionUID = 1L;
	
	public String describe;//好友个性签名
	public String icon1; //原头像icon
	public String icon;
	public String name1;//好友原来名字
	public String name;
	public String time;
	public String notename;
	public String minmsgid;
	public String topMessage;//置顶消息
	public StringVo stringVo;//好友信息
	public int allowdisturb;//免打扰
	public int msgCount;
	public int userid;
	public int usertype;
	public int userId1; //好友原来userid
	public int usertype1;// 好友原来usertype
	public int visible;// 好友是否隐藏
	public int flag;// 群好友拥有的包硕数量
	public int symptom;// 群好友病症
	public int groupid;
	public int type;// 群好友板块
	public int taxis;// 群好友什么好友
	public double lng;
	public double lat;
	public long originTime;
}
