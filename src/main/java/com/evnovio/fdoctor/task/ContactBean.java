package com.evnovio.fdoctor.task;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	public int contactId;//_id 联系人id
	public int photo_id;//photo_id 联系人图片id，0表示使用默认头像
	public String lookup_key;//lookup 联系人lookup key
	public String displayName;//联系人姓名
	public String pinyin;//姓名全拼
	public String pinyinNumber;//姓名全拼数字
	public String jianpin;//姓名首字母
	public String jianpinNumber;//姓名首字母数字
	
	/**
	 * Each element is a two-item array {label, number}, filled in that order by ContactTask.
	 */
	public ArrayList<String[]> phone=new ArrayList<String[]>();//联系人电话，电话类型，电话
}
