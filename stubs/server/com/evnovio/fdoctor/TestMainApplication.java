package com.evnovio.fdoctor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's contacts, which Robolectric's host lacks: Robolectric runs the app
 * with this class in place of MainApplication (its Test-prefix convention), and it registers a
 * contacts provider before the app reads them. The provider holds the contacts a test puts in
 * DeviceContacts.contacts (none unless a test does), answering the contacts and phone queries.
 */
public class TestMainApplication extends MainApplication {

	@Override
	public void onCreate() {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		super.onCreate();
	}

	public static class DeviceContacts extends ContentProvider {
		/** The device's contacts: {display name, phone number or null}, the id is the index + 1. */
		public static final List<String[]> contacts = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(projection);
			boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			for (int i = 0; i < contacts.size(); i++) {
				String[] contact = contacts.get(i);
				if (phones && (contact[1] == null || !args[0].equals(String.valueOf(i + 1)))) {
					continue;
				}
				MatrixCursor.RowBuilder row = c.newRow();
				for (String column : projection) {
					switch (column) {
						case ContactsContract.Contacts._ID: row.add(i + 1); break;
						case ContactsContract.Contacts.DISPLAY_NAME: row.add(contact[0]); break;
						case ContactsContract.Contacts.HAS_PHONE_NUMBER: row.add(contact[1] == null ? 0 : 1); break;
						case ContactsContract.CommonDataKinds.Phone.TYPE:
							row.add(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
							break;
						case ContactsContract.CommonDataKinds.Phone.NUMBER: row.add(contact[1]); break;
						default: row.add(phones ? null : 0); break;
					}
				}
			}
			return c;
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
