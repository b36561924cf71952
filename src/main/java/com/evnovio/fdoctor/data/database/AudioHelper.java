/*
 * Keeps a SQLite table that maps a remote audio URL to the local path where it was saved.
 * newInstance opens a database file at version 1, onCreate builds the table, insert adds a URL and
 * path pair, and getAudioByUrl finds a path by URL through the shared query helper; clear deletes
 * every row. Each public method opens the database itself, and insert and clear close it when they
 * finish.
 */
package com.evnovio.fdoctor.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AudioHelper extends SQLiteOpenHelper {
	protected static final String TABLE_NAME = "download_audio";
	protected static final String COLUMN_ID = "id";
	protected static final String COLUMN_URL = "web_url";
	protected static final String COLUMN_PATH = "local_path";

	public static AudioHelper newInstance(Context ctx) {
		// The database file is named after the table, "download_audio".
		return new AudioHelper(ctx, TABLE_NAME, null, 1);
	}

	public AudioHelper(Context context, String name,
			SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// An integer primary key that insert leaves out is filled by SQLite with a new row id.
		String sql = "create table if not exists " + TABLE_NAME + "("
		// 自增id字段
				+ COLUMN_ID + " integer primary key" + ","
				// 资源url字段
				+ COLUMN_URL + " varchar" + ","
				// 资源本地路径字段
				+ COLUMN_PATH + " varchar" + ")";

		// 创建表
		db.execSQL(sql);
	}

	/**
	 * Empty, so a higher version number leaves the table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 插入数据
	 */
	public void insert(String url, String path) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		// 不需要指定主键id
		values.put(COLUMN_URL, url);
		values.put(COLUMN_PATH, path);
		// web_url has no unique constraint, so inserting the same URL twice keeps both rows.
		db.insert(TABLE_NAME, null, values);
		db.close();
	}

	/**
	 * 查询
	 * 
	 * @param projection
	 *            projection(columns) null返回所有列，否则返回指定列的对应数据
	 * @param selection
	 *            selection(where) 相当于where语句
	 * @param selectionArgs
	 *            selection中？号参数列表
	 */
	protected Cursor query(SQLiteDatabase db, String[] projection,
			String selection, String[] selectionArgs) {
		return db.query(TABLE_NAME, projection, selection, selectionArgs, null,
				null, null);
	}

	/*
	 * 清空表数据
	 */
	public void clear() {
		SQLiteDatabase db = getWritableDatabase();
		String sql_delete = "DELETE FROM " + TABLE_NAME + ";";

		db.execSQL(sql_delete);
		db.close();
	}

	/**
	 * url查询本地文件路径
	 */
	public String getAudioByUrl(String url) {
		String path = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = query(db, new String[] { COLUMN_URL, COLUMN_PATH },
				COLUMN_URL + "=?", new String[] { url });
		if (cursor != null) {

			// path stays null when no row matches or the cursor is null; with several matches the
			// first row the cursor returns wins.
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor
							.getColumnIndex(COLUMN_PATH));
				}
			}
			cursor.close();
		}

		return path;
	}

}
