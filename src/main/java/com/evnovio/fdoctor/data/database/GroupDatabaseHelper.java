/*
 * Opens group.db, whose groupchatlog table holds the chatlog columns plus an integer groupid.
 * exsit checks through query whether a message id is already stored for a group by counting
 * matching rows. Raising the version drops and rebuilds the table, deleting every stored message.
 */
package com.evnovio.fdoctor.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GroupDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "group.db";
	private static final int DATABASE_VERSION = 1;

	public GroupDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	protected Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs) {
		return db.query("groupchatlog", projection, selection, selectionArgs, null, null, null);
	}

	/**
	 * 查询消息是否存在
	 */
	public boolean exsit(String msgId, int groupid) {
		boolean flag = false;

		SQLiteDatabase db = getReadableDatabase();
		// groupid is bound as text; SQLite applies the column's integer affinity when comparing,
		// so 7 matches the string "7".
		Cursor cursor = query(db, new String[] { "msgid" }, "msgid" + " = ? and "
				+ "groupid" + " = ?", new String[] { msgId, String.valueOf(groupid) });
		int count = 0;

		// A null cursor or zero rows gives false; a message stored twice still gives true.
		if (cursor != null) {
			count = cursor.getCount();
			if (count > 0) {
				flag = true;
			}
			cursor.close();
		}

		return flag;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS groupchatlog " + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "msgid" + " VARCHAR, " + "msgtype" + " INTEGER, "
				+ "groupid" + " INTEGER, " + "name" + " VARCHAR, "
				+ "date" + " VARCHAR, " + "text" + " VARCHAR, "
				+ "iscommsg" + " INTEGER, " + "icon" + " VARCHAR, "
				+ "isdelete" + " INTEGER, " + "userid" + " VARCHAR)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 删除旧表
		db.execSQL("DROP TABLE IF EXISTS groupchatlog");
		// 新版表重新建
		onCreate(db);
	}
}
