package com.evnovio.fdoctor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's contacts and media providers, which Robolectric's host lacks:
 * Robolectric runs the app with this class in place of MainApplication (its Test-prefix
 * convention), and it registers both before the app uses them. The contacts provider holds the
 * contacts a test puts in DeviceContacts.contacts (none unless a test does), answering the
 * contacts and phone queries.
 */
public class TestMainApplication extends MainApplication {

	@Override
	public void onCreate() {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		super.onCreate();
	}

	/** A provider that answers nothing but what its subclass overrides. */
	abstract static class DeviceProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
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

	public static class DeviceContacts extends DeviceProvider {
		/** The device's contacts: {display name, phone number or null}, the id is the index + 1. */
		public static final List<String[]> contacts = new ArrayList<String[]>();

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
	}

	/**
	 * The media provider: it indexes nothing, so a scan hands back the file's own URI and the
	 * camera writes to the file the app names.
	 */
	public static class DeviceMedia extends DeviceProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}
	}
}
