package ru.solrotia.okcontacts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Set-up shared by the tests: the contacts provider stand-in and the OK stand-in's data file. */
public final class Fixtures {
	public static final String ACCOUNT_TYPE = "ru.solrotia.okcontacts";

	public static void registerContacts() {
		// Must run before a test touches the contacts authority through the resolver.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	public static long insertRawContact(ContentResolver resolver, String accountType, String name) {
		final ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_TYPE, accountType);
		// Every raw contact gets the account name My Self, the name the tests give their account.
		values.put(RawContacts.ACCOUNT_NAME, "My Self");
		final long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
		// The name goes in as a StructuredName row whose data1 is that row's display name, which
		// the stub copies into the raw contact's display name.
		insertData(resolver, rawContactId, StructuredName.CONTENT_ITEM_TYPE, name);
		return rawContactId;
	}

	public static Uri insertData(ContentResolver resolver, long rawContactId, String mimetype, String data1) {
		final ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, mimetype);
		values.put(Data.DATA1, data1);
		// Returns the new row's data URI, which ActionActivityTest opens.
		return resolver.insert(Data.CONTENT_URI, values);
	}

	/** Idles the main looper, where the app's background work delivers, until done. */
	public static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
		// One minute at most, so a hang fails with the name of what timed out instead of blocking
		// the run.
		final long deadline = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			assertTrue(what + " timed out", System.currentTimeMillis() < deadline);
			// Each pass runs what background threads have posted to the main looper, then sleeps
			// 10 ms so they can make progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * friends becomes a JSON array of the given uids, empty when none are given. name is the first
	 * and last name joined by a space, for example "Anna Petrova".
	 */
	static JSONObject user(String uid, String firstName, String lastName, String... friends) throws Exception {
		return new JSONObject().put("uid", uid).put("first_name", firstName).put("last_name", lastName)
				.put("name", firstName + " " + lastName).put("friends", new JSONArray(friends));
	}

	/** The OK service knows access token a1 and refresh token r1 of user 1, and signs in with sessionToken. */
	static JSONObject writeOkData(JSONObject users, String sessionToken) throws Exception {
		// Tokens a1 and r1 both map to user 1. The session is what sign-in receives, so a session
		// token other than a1 names no known access token.
		final JSONObject data = new JSONObject().put("users", users)
				.put("access_tokens", new JSONObject().put("a1", "1"))
				.put("refresh_tokens", new JSONObject().put("r1", "1"))
				.put("session", new JSONObject().put("access_token", sessionToken).put("refresh_token", "r1"));
		// A new file on every call, deleted when the JVM exits.
		final File file = File.createTempFile("ok-data", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("ok.data", file.getPath());
		return data;
	}

	static JSONObject readOkData() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("ok.data")).toPath()), StandardCharsets.UTF_8));
	}

	/** The first column of each row. */
	static List<String> column(ContentResolver resolver, Uri uri, String column, String selection, String... args) {
		final List<String> values = new ArrayList<>();
		// Ordered by the queried column itself, so the returned lists come in a fixed order.
		try (Cursor cursor = resolver.query(uri, new String[]{column}, selection, args, column)) {
			while (cursor.moveToNext()) {
				values.add(cursor.getString(0));
			}
		}
		return values;
	}
}
