// Stand-in for the Android contacts provider (authority com.android.contacts), which a device has
// and Robolectric lacks: raw contacts, their data rows and display photos on SQLite, with only the
// URIs the app calls. Each raw contact is its own contact: there is no aggregation.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.io.File;
import java.io.FileNotFoundException;

public class ContactsProvider extends ContentProvider {
	private static final int RAW_CONTACTS = 1;
	private static final int RAW_CONTACT = 2;
	private static final int DISPLAY_PHOTO = 3;
	private static final int DATA = 4;
	private static final int DATA_ROW = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/display_photo", DISPLAY_PHOTO);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
	}

	private SQLiteDatabase db;

	@Override public boolean onCreate() {
		db = getContext().openOrCreateDatabase("contacts.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0, display_name TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		return true;
	}

	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
			case DATA:
				return db.query("data", projection, selection, args, null, null, sortOrder);
			case DATA_ROW:
				return db.query("data", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				final long rawContactId = db.insert("raw_contacts", null, values);
				db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{rawContactId});
				return ContentUris.withAppendedId(uri, rawContactId);
			case DATA:
				final long dataId = db.insert("data", null, values);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
					db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
							new Object[]{values.getAsString(StructuredName.DISPLAY_NAME), values.getAsLong(Data.RAW_CONTACT_ID)});
				}
				return ContentUris.withAppendedId(uri, dataId);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** Deleting a raw contact removes its data rows and its photo too. */
	@Override public int delete(Uri uri, String selection, String[] args) {
		switch (MATCHER.match(uri)) {
			// Removes the raw contact at once. The real provider only marks it deleted unless the
			// URI carries caller_is_syncadapter.
			case RAW_CONTACT:
				final String[] id = {uri.getLastPathSegment()};
				db.delete("data", "raw_contact_id = ?", id);
				photo(id[0]).delete();
				return db.delete("raw_contacts", "_id = ?", id);
			case DATA:
				return db.delete("data", selection, args);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Every update fails here, unlike the real provider, which updates its rows.
		throw new UnsupportedOperationException("Unknown URI " + uri);
	}

	@Override public String getType(Uri uri) {
		// No MIME type for any URI here; the real provider returns one for each URI it serves.
		return null;
	}

	/** A raw contact's display photo: "r" reads it, and a mode with "w" replaces it. */
	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) != DISPLAY_PHOTO) {
			throw new FileNotFoundException(uri.toString());
		}
		final File photo = photo(uri.getPathSegments().get(1));
		return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.parseMode(mode.contains("w") ? "rwt" : mode));
	}

	private File photo(String rawContactId) {
		return new File(getContext().getFilesDir(), "photo_" + rawContactId);
	}
}
