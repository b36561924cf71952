/*
 * Exposes the SQLite table "chatlog" through a content provider. A UriMatcher sorts each URI into
 * either the whole-table form or the single-row form ending in a numeric message id, and query,
 * update and delete rewrite their selection from that form before calling the database opened
 * through DatabaseHelper. Writes that change at least one row notify observers of the base content
 * URI. onCreate must run before the other methods because they all use the helper it builds.
 */
package com.evnovio.fdoctor.data.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.evnovio.fdoctor.data.database.DatabaseHelper;

public class ChatLogProvider extends ContentProvider {
	
	public static final String AUTHORITY="com.evnovio.fdoctor.data.provider.ChatLogProvider";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.bronze.chatlog";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.bronze.chatlog";
	/**
	 * Base URI for the whole table; a single row is addressed by appending its message id, as in
	 * .../chatlog/42.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/chatlog");
	
	private static final int CHATLOG_ALL=0;
	private static final int CHATLOG_ONE=1;
	
	private static final UriMatcher matcher=new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		matcher.addURI(AUTHORITY, "chatlog", CHATLOG_ALL);
		// "#" matches only a numeric segment, so the single-row branches can call
		// ContentUris.parseId on it.
		matcher.addURI(AUTHORITY, "chatlog/#", CHATLOG_ONE);
	}
	
	/**
	 * Reassigned from the helper at the start of each method that touches the table, so it holds
	 * whatever handle the last call opened.
	 */
	private SQLiteDatabase db;
	private DatabaseHelper helper;


	@Override
	public boolean onCreate() {
		// Only builds the helper; the database itself is opened by the first query or write.
		helper=new DatabaseHelper(getContext());
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		db = helper.getReadableDatabase();

		switch (matcher.match(uri)) {
		// The caller's selection is wrapped in parentheses, so "a = 1 or b = 2" becomes "isdelete
		// = 0 and (a = 1 or b = 2)" and the or cannot bypass the isdelete filter.
		case CHATLOG_ALL:
			// only rows not marked as deleted
			selection = TextUtils.isEmpty(selection) ? "isdelete = 0"
					: "isdelete = 0 and (" + selection + ")";
			break;
		// The caller's selection and arguments are replaced by a match on msgid alone, so no
		// isdelete filter applies here.
		case CHATLOG_ONE:
			long id = ContentUris.parseId(uri);
			selection = "msgid = ?";
			selectionArgs = new String[] { String.valueOf(id) };
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return db.query("chatlog", projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		int match = matcher.match(uri);
		String mime = null;
		switch (match) {
		case CHATLOG_ALL:
			mime = CONTENT_TYPE;
			break;
		case CHATLOG_ONE:
			mime = CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		return mime;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (values == null) {
			return null;
		}
		Uri insertUri = null;
		int match = matcher.match(uri);
		switch (match) {
		case CHATLOG_ALL:
			db = helper.getWritableDatabase();
			
			long id = db.insert("chatlog", null, values);

			// SQLiteDatabase.insert returns -1 on failure, so a positive row id marks success; id
			// 42 yields .../chatlog/42.
			if (id > 0) {
				insertUri = ContentUris.withAppendedId(uri, id);
				notifyDataChanged();
			}
			break;

		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}

		return insertUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		db=helper.getWritableDatabase();
		int deleteCount=0;
		// Only the single-row form is rewritten; any other URI passes the caller's selection and
		// arguments to the table unchanged.
		switch (matcher.match(uri)) {
		case CHATLOG_ONE:
			long id=ContentUris.parseId(uri);
			selection="msgid = ?";
			selectionArgs=new String[]{String.valueOf(id)};
			break;

		default:
			break;
		}
		
		deleteCount=db.delete("chatlog", selection, selectionArgs);
		if(deleteCount>0)
			notifyDataChanged();
		return deleteCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		db=helper.getWritableDatabase();
		int updateCount=0;
		int match=matcher.match(uri);
		switch (match) {
		case CHATLOG_ALL:
			break;
		case CHATLOG_ONE:
			long id=ContentUris.parseId(uri);
			selection="msgid = ?";
			selectionArgs=new String[]{String.valueOf(id)};
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		updateCount=db.update("chatlog", values, selection, selectionArgs);
		
		if(updateCount>0)
			notifyDataChanged();
		
		return updateCount;
	}
	
	private void notifyDataChanged() {
		// Always notifies the base URI, even for a single-row change, and excludes no observer.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}

}
