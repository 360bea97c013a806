package ru.solrotia.okcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import ru.solrotia.okcontacts.app.SyncService;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private final AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
	private final Account account = new Account("My Self", Fixtures.ACCOUNT_TYPE);
	private HttpServer server;
	/**
	 * The live user data that tests edit. Any change must be written again with writeOkData before
	 * the next sync sees it.
	 */
	private JSONObject users;
	private IBinder syncBinder;

	@Before public void setUp() throws Exception {
		Fixtures.registerContacts();
		// The avatar server answers each picture URL with its path as the bytes.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final byte[] body = exchange.getRequestURI().getPath().getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Port 0 picked a free port, so picture URLs are built from the bound one. User 2's URL
		// ends in /pic2, which the server returns as the bytes of the photo.
		final String pictures = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic";
		// Anna has a 640x480 picture and a birthday, Boris only a 190x190 picture, and Vera is not
		// yet anyone's friend.
		users = new JSONObject()
				.put("1", Fixtures.user("1", "My", "Self", "2", "3"))
				.put("2", Fixtures.user("2", "Anna", "Petrova").put("birthday", "1990-05-01").put("pic640x480", pictures + "2"))
				.put("3", Fixtures.user("3", "Boris", "Ivanov").put("pic190x190", pictures + "3"))
				.put("4", Fixtures.user("4", "Vera", "Orlova"));
		Fixtures.writeOkData(users, "a1");
		final Bundle tokens = new Bundle();
		tokens.putString("access_token", "a1");
		tokens.putString("refresh_token", "r1");
		// The adapter reads its tokens from the account's user data, as AuthActivity would have
		// stored them.
		accountManager.addAccountExplicitly(account, null, tokens);
		syncBinder = Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter"));
	}

	@After public void tearDown() {
		server.stop(0);
	}

	/** Starts a sync as the sync manager does, and waits for it while Volley delivers on the main thread. */
	private SyncResult sync(Account account) throws Exception {
		final AtomicReference<SyncResult> finished = new AtomicReference<>();
		// The sync is started with the system uid as caller, the identity under which the sync
		// manager's calls arrive.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(syncBinder).startSync(new ISyncContext.Stub() {
			@Override public void sendHeartbeat() {
			}

			@Override public void onFinished(SyncResult result) {
				finished.set(result);
			}
		}, ContactsContract.AUTHORITY, account, new Bundle());
		// The adapter's requests deliver on the main looper, so the looper is idled until
		// onFinished has handed over a result.
		Fixtures.idleUntil("sync", () -> finished.get() != null);
		return finished.get();
	}

	private List<String> names() {
		// Display names of this app's raw contacts, sorted by name because Fixtures.column orders
		// by the queried column.
		return Fixtures.column(resolver, RawContacts.CONTENT_URI, RawContacts.DISPLAY_NAME_PRIMARY, RawContacts.ACCOUNT_TYPE + " = ?", Fixtures.ACCOUNT_TYPE);
	}

	private long rawContactId(String uid) {
		// Finds a friend's raw contact through its profile row, whose data1 is the OK uid. get(0)
		// throws when no such row exists.
		return Long.parseLong(Fixtures.column(resolver, Data.CONTENT_URI, Data.RAW_CONTACT_ID,
				Data.MIMETYPE + " = 'vnd.android.cursor.item/vnd.ru.solrotia.okcontacts.profile' AND " + Data.DATA1 + " = ?", uid).get(0));
	}

	private List<String> rowTypes(long rawContactId) {
		// MIME types of a raw contact's rows, sorted, so assertions list them alphabetically.
		return Fixtures.column(resolver, Data.CONTENT_URI, Data.MIMETYPE, Data.RAW_CONTACT_ID + " = ?", String.valueOf(rawContactId));
	}

	private String photo(long rawContactId) throws Exception {
		// Reads the stub's photo file. The server echoed the picture's path, so Anna's photo reads
		// /pic2.
		final Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), "display_photo");
		try (InputStream in = resolver.openInputStream(uri)) {
			return new String(in.readAllBytes());
		}
	}

	@Test public void syncWritesFriendsWithRowsAndPhotos() throws Exception {
		sync(account);

		// User 1 is the account itself and Vera is no friend yet, so only Anna and Boris are
		// written.
		assertEquals(Arrays.asList("Anna Petrova", "Boris Ivanov"), names());
		final long anna = rawContactId("2");
		// Anna has five rows: her birthday adds the event row to the four that Boris has.
		assertEquals(Arrays.asList("vnd.android.cursor.item/contact_event", "vnd.android.cursor.item/identity",
				"vnd.android.cursor.item/name", "vnd.android.cursor.item/vnd.ru.solrotia.okcontacts.messages",
				"vnd.android.cursor.item/vnd.ru.solrotia.okcontacts.profile"), rowTypes(anna));
		assertEquals(4, rowTypes(rawContactId("3")).size());
		assertEquals("/pic2", photo(anna));
		assertEquals("/pic3", photo(rawContactId("3")));

		// Boris left and Vera came in; Anna stays under the same raw contact, with her rows written once.
		users.getJSONObject("1").put("friends", new JSONArray().put("2").put("4"));
		Fixtures.writeOkData(users, "a1");
		sync(account);

		assertEquals(Arrays.asList("Anna Petrova", "Vera Orlova"), names());
		// The same id shows that Anna's raw contact was kept rather than deleted and inserted
		// again.
		assertEquals(anna, rawContactId("2"));
		// Still five rows, so the second sync added no duplicates.
		assertEquals(5, rowTypes(anna).size());
	}

	@Test public void failedUserInfoRequestKeepsTheStoredContacts() throws Exception {
		sync(account);

		// The server answers Boris without his uid, so the request for his chunk fails to parse.
		users.getJSONObject("3").remove("uid");
		Fixtures.writeOkData(users, "a1");

		// The failure shows as a soft error, and the contacts stored by the first sync stay as
		// they were.
		assertTrue(sync(account).hasSoftError());
		assertEquals(Arrays.asList("Anna Petrova", "Boris Ivanov"), names());
	}

	@Test public void expiredAccessTokenIsRefreshedAndStored() throws Exception {
		accountManager.setUserData(account, "access_token", "expired");

		sync(account);

		final String token = accountManager.getUserData(account, "access_token");
		assertNotEquals("expired", token);
		assertEquals("1", Fixtures.readOkData().getJSONObject("access_tokens").getString(token));
		assertEquals(Arrays.asList("Anna Petrova", "Boris Ivanov"), names());
	}

	@Test public void accountWithoutTokensTouchesNothing() throws Exception {
		final Account signedOut = new Account("Signed Out", Fixtures.ACCOUNT_TYPE);
		// No user data at all, so this account has neither an access token nor a refresh token.
		accountManager.addAccountExplicitly(signedOut, null, null);

		sync(signedOut);

		// Both accounts share the type that names() filters on, so an empty list shows that
		// nothing was written at all.
		assertTrue(names().isEmpty());
	}

	@Test public void moreThanAHundredFriendsComeInOverSeveralRequests() throws Exception {
		final JSONArray friends = new JSONArray();
		// 250 friends, uids 100 to 349. At a hundred per request, as the test's name implies, this
		// needs three requests of 100, 100 and 50.
		for (int uid = 100; uid < 350; uid++) {
			users.put(String.valueOf(uid), Fixtures.user(String.valueOf(uid), "Friend", String.valueOf(uid)));
			friends.put(String.valueOf(uid));
		}
		users.getJSONObject("1").put("friends", friends);
		Fixtures.writeOkData(users, "a1");

		sync(account);

		// Every friend from every request is written.
		assertEquals(250, names().size());
	}
}
