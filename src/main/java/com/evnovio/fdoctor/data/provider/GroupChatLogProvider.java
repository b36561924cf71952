/*
 * Exposes the SQLite table "groupchatlog" through a content provider backed by
 * GroupDatabaseHelper. A UriMatcher splits URIs into the whole-table form and a single-row form
 * ending in a numeric message id, and query, update and delete rewrite their selection according
 * to that form. Insert first asks the helper's exsit method about the row's msgid and groupid and
 * writes nothing when it returns true. Any write that changes rows notifies observers of the base
 * URI, and onCreate must run first to create the helper.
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

import com.evnovio.fdoctor.data.database.GroupDatabaseHelper;

public class GroupChatLogProvider extends ContentProvider {

	public static final String AUTHORITY = "com.evnovio.fdoctor.data.provider.GroupChatLogProvider";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.bronze.Groupchatlog";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.bronze.Groupchatlog";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/groupchatlog");

	private static final int CHATLOG_ALL = 0;
	private static final int CHATLOG_ONE = 1;

	private static final UriMatcher matcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		matcher.addURI(AUTHORITY, "groupchatlog", CHATLOG_ALL);
		// Only digits match "#", which keeps ContentUris.parseId from failing in the single-row
		// branches.
		matcher.addURI(AUTHORITY, "groupchatlog/#", CHATLOG_ONE);
	}

	private SQLiteDatabase db;
	private GroupDatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new GroupDatabaseHelper(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		db = helper.getReadableDatabase();

		switch (matcher.match(uri)) {
		// The caller's selection is parenthesised behind "isdelete = 0 and", so a selection such
		// as "x = 1 or y = 2" cannot reach rows marked deleted.
		case CHATLOG_ALL:
			// only rows not marked as deleted
			selection = TextUtils.isEmpty(selection) ? "isdelete = 0"
					: "isdelete = 0 and (" + selection + ")";
			break;
		// A single-row lookup keeps only the msgid match and drops the caller's selection and the
		// isdelete filter.
		case CHATLOG_ONE:
			long id = ContentUris.parseId(uri);
			selection = "msgid = ?";
			selectionArgs = new String[] { String.valueOf(id) };
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return db.query("groupchatlog", projection, selection,
				selectionArgs, null, null, sortOrder);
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
		// Only the whole-table URI accepts inserts; an item URI such as .../groupchatlog/5 falls
		// to the exception.
		case CHATLOG_ALL:
			// skip messages already stored for this group
			if (helper.exsit(values.getAsString("msgid"),
					values.getAsInteger("groupid")))
				return insertUri;
			// When exsit returns true the method has already returned null, so the caller gets the
			// same result as for a failed insert.
			db = helper.getWritableDatabase();
			// Passing "id" as the null-column hack lets an empty ContentValues still insert a row
			// with id set to NULL.
			long id = db.insert("groupchatlog", "id", values);

			// A positive row id means the insert succeeded, since insert returns -1 on error; row
			// 7 gives .../groupchatlog/7.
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
		db = helper.getWritableDatabase();
		int deleteCount = 0;
		// Any URI other than the single-row form leaves the caller's selection and arguments as
		// given.
		switch (matcher.match(uri)) {
		case CHATLOG_ONE:
			long id = ContentUris.parseId(uri);
			selection = "msgid = ?";
			selectionArgs = new String[] { String.valueOf(id) };
			break;

		default:
			break;
		}

		deleteCount = db.delete("groupchatlog", selection, selectionArgs);
		if (deleteCount > 0)
			notifyDataChanged();
		return deleteCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		db = helper.getWritableDatabase();
		int updateCount = 0;
		int match = matcher.match(uri);
		switch (match) {
		// The whole-table form updates whatever rows the caller's selection matches.
		case CHATLOG_ALL:
			break;
		case CHATLOG_ONE:
			long id = ContentUris.parseId(uri);
			selection = "msgid = ?";
			selectionArgs = new String[] { String.valueOf(id) };
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		updateCount = db.update("groupchatlog", values, selection,
				selectionArgs);

		if (updateCount > 0)
			notifyDataChanged();

		return updateCount;
	}

	private void notifyDataChanged() {
		// Observers of the base URI are told about every change, including single-row ones.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}

}
