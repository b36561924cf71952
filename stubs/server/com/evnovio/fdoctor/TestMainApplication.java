package com.evnovio.fdoctor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's contacts, which Robolectric's host lacks: Robolectric runs the app
 * with this class in place of MainApplication (its Test-prefix convention), and it registers a
 * contacts provider holding no contacts before the app reads them.
 */
public class TestMainApplication extends MainApplication {

	@Override
	public void onCreate() {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		super.onCreate();
	}

	public static class DeviceContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return new MatrixCursor(projection);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
