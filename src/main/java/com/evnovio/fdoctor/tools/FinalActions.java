/*
 * Holds shared string keys and builds the external-storage audio and cache paths once, when the
 * class is first initialized.
 */
package com.evnovio.fdoctor.tools;

import android.os.Environment;

import java.io.File;

public class FinalActions
{
	public static final String FriendGroupId = "friend_group_id";
	public static final String FriendGroupName = "group_name";
	public static final String FriendGroupTitle = "friend_group_title";
	public static final String FriendListItemId = "friend_list_id";
	/** 内存卡目录 */
	public static final String SDCARD_PATH = getSDCardPath()+File.separator+"FeiDoctor"+File.separator+"audio"+File.separator;
	/** SDCARD 文件缓存目录 */
	public static final String CACHE_SDCARD_PATH = SDCARD_PATH+"cache"+File.separator;
	/** 获取内存卡目录 **/
	public static String getSDCardPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取内存卡目录
		}
		// When storage is not mounted this returns an empty string, so SDCARD_PATH then starts at
		// the filesystem root separator.
		return sdDir != null ? sdDir.toString() : "";
	}
}
