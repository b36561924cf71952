/*
 * Opens doctorfee.db at version 1 and creates a chatlog table of chat messages keyed by an
 * autoincrement _id. Raising DATABASE_VERSION drops and rebuilds the table, so every stored
 * message is lost.
 */
package com.evnovio.fdoctor.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "doctorfee.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS chatlog "
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,msgid VARCHAR, msgtype INTEGER, name VARCHAR, date VARCHAR, "
				+ "text VARCHAR, iscommsg INTEGER, icon VARCHAR, isdelete INTEGER, userid VARCHAR)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 删除旧表
		db.execSQL("DROP TABLE IF EXISTS chatlog");
		// 新版表重新建
		onCreate(db);
	}
}
