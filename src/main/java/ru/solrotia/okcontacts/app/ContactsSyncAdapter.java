/*
 * Syncs the friends list returned by the Odnoklassniki friends.get call into device contacts owned
 * by the given account. onPerformSync fetches friend uids and then their profiles in chunks. It
 * reads the uids already stored as data rows and splits everything into delete, insert and update
 * sets. All contact changes go into one applyBatch call. After it succeeds, avatars are downloaded
 * one at a time through the shared Volley queue, and each download blocks the sync thread on a
 * latch until AvatarRequest calls back into saveAvatar or ten seconds pass.
 */
package ru.solrotia.okcontacts.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.solrotia.okcontacts.R;
import ru.solrotia.okcontacts.api.ErrorResponse;
import ru.solrotia.okcontacts.api.UserInfo;
import ru.ok.android.sdk.Odnoklassniki;

public final class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = ContactsSyncAdapter.class.getSimpleName();
	
	/**
	 * Created once per adapter and shared by every loadAvatar call; AvatarRequest reaches back
	 * into this adapter through saveAvatar.
	 */
	private final RequestQueue requestQueue;
	
	public ContactsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		
		requestQueue = Volley.newRequestQueue(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, 
			ContentProviderClient provider, SyncResult syncResult) {
		Log.d(TAG, "onPerformSync: " + account.type + ", " + account.name);
		
		Context context = getContext();
		
		AccountManager am = AccountManager.get(context);
		// Both tokens live in the account's user data and may be null on an account that has never
		// stored them.
		String accessToken = am.getUserData(account, "access_token");
		String refreshToken = am.getUserData(account, "refresh_token");
		
		if (!Odnoklassniki.a()) {
			Odnoklassniki.a(context, "YOUR_APP_ID", "YOUR_APP_SECRET", "YOUR_APP_KEY");
		}
		
		Odnoklassniki ok = Odnoklassniki.a(context);
		
		// When the account holds no refresh token, the value of ok.d() is used, and it is stored
		// on the account for later syncs only if it is non-empty.
		if (TextUtils.isEmpty(refreshToken)) {
			refreshToken = ok.d();
			if (!TextUtils.isEmpty(refreshToken)) {
				am.setUserData(account, "refresh_token", refreshToken);
			}
		}
		
		ok.a(accessToken); 
		ok.b(refreshToken);
		
		// If this check fails, the sync ends before any contact is touched and nothing is recorded
		// in syncResult.
		if (!ok.b()) {
			Log.e(TAG, "Ok not authorized");
			return;
		}
		
		Map<String, UserInfo> friends = fetchFriends(context, account, 0);
		
		// Null covers every fetch failure, including one failed chunk; returning here keeps stored
		// contacts from being deleted because of a partial list.
		if (friends == null) {
			Log.e(TAG, "Failed to fetch friends");
			syncResult.stats.numIoExceptions++;
			return;
		}
				
		// Keyed by uid; the values are raw contact ids of rows this app wrote on earlier syncs.
		Map<String, Integer> rawContacts = queryRawContactIds(context);
		
		// The three sets split the uids: with stored {a=5, b=6} and friends {b, c}, a is deleted
		// as raw contact 5, c is inserted, and b is updated in place as raw contact 6.
		Map<String, Integer> toDelete = new HashMap<String, Integer>(rawContacts);
		
		for (String uid : friends.keySet()) {
			toDelete.remove(uid);
		}
		
		Set<String> toInsert = new HashSet<String>(friends.keySet());
		toInsert.removeAll(rawContacts.keySet());
		
		Set<String> uidsToUpdate = new HashSet<String>(friends.keySet());
		uidsToUpdate.retainAll(rawContacts.keySet());
		
		Map<String, Integer> toUpdate = new HashMap<String, Integer>();
		for (String uid : uidsToUpdate) {
			toUpdate.put(uid, rawContacts.get(uid));
		}
		
		Log.d(TAG, "To delete: " + toDelete);
		Log.d(TAG, "To insert: " + toInsert);
		Log.d(TAG, "To update: " + toUpdate);
		
		ContentResolver resolver = context.getContentResolver();
		// Deletes are added first, then inserts, then updates; inserts depend on list positions,
		// so every builder reads operations.size() right before its add.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (int rawContactId : toDelete.values()) {
			operations.add(buildRawContactDelete(rawContactId));
		}
		
		// Maps the batch position of each raw contact insert to its user, so the new raw contact
		// id can be read from the matching ContentProviderResult after applyBatch.
		Map<Integer, UserInfo> rawContactIndexesToUser = new HashMap<Integer, UserInfo>();
		
		for (String uid : toInsert) {
			UserInfo user = friends.get(uid);
			if (user == null) {
				Log.w(TAG, "Can't find user with id " + uid);
				continue;
			}
			
			// i is the position of the raw contact insert, and the name and profile rows
			// back-reference it; after two deletes, i is 2, the raw contact insert sits at 2 and
			// its name row at 3.
			int i = operations.size();
			rawContactIndexesToUser.put(i, user);
			
			operations.add(buildInsertRawContactOperation(account, operations.size()));
			operations.add(buildInsertNameOperation(user, i, operations.size()));
			addProfileRows(context, user, operations, i);
		}
		
		for (Map.Entry<String, Integer> pair : toUpdate.entrySet()) {
			String uid = pair.getKey();
			int rawContactId = pair.getValue();
			
			UserInfo user = friends.get(uid);
			if (user == null) {
				Log.w(TAG, "Can't find user with id " + uid);
				continue;
			}
			
			// An existing raw contact is refreshed by deleting all its data rows and writing them
			// again with the literal raw contact id, since no back reference applies.
			operations.add(buildDeleteDataOperation(rawContactId, operations.size()));
			operations.add(buildInsertNameRawIdOperation(user, rawContactId, operations.size()));
			addProfileRowsByValue(context, user, operations, rawContactId);
		}
		
		try {
			Log.d(TAG, "Applying batch...");
			// The list is applied as one batch; any exception skips all avatar loading and counts
			// as one I/O error.
			ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
			
			Log.d(TAG, "Try to load photos...");
			for (Map.Entry<Integer, UserInfo> pair : rawContactIndexesToUser.entrySet()) {
				// The result at the recorded position carries the inserted raw contact's URI, and
				// its trailing id is the new raw contact id.
				Uri uri = results[pair.getKey()].uri;
				long rawContactId = ContentUris.parseId(uri);
				loadAvatar(resolver, rawContactId, pair.getValue());		
			}
			
			for (Map.Entry<String, Integer> pair : toUpdate.entrySet()) {
				String uid = pair.getKey();
				int rawContactId = pair.getValue();
				UserInfo user = friends.get(uid);
				// Each call can block for up to ten seconds, so a sync with 30 avatars may wait up
				// to five minutes.
				loadAvatar(resolver, rawContactId, user);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to apply batch", e);
			syncResult.stats.numIoExceptions++;
		}
		
		Log.d(TAG, "Done");
	}
	
	/**
	 * Yield is allowed at every hundredth batch position (0, 100, 200, ...), letting the provider
	 * commit and release between groups; each builder here uses the same rule.
	 */
	private ContentProviderOperation buildDeleteDataOperation(int rawId, int index) {
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(
						ContactsContract.Data.RAW_CONTACT_ID+" = ?", new String[] {String.valueOf(rawId)})
				.withYieldAllowed(index % 100 == 0)
				.build();
	}
	
	private ContentProviderOperation buildInsertRawContactOperation(Account account, int index) {
		return ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, account.type)
				.withValue(RawContacts.ACCOUNT_NAME, account.name)
				.withYieldAllowed(index % 100 == 0)
				.build();
	}
	
	/**
	 * rawId is a batch position, not a raw contact id: RAW_CONTACT_ID is filled from the result of
	 * the operation at that position.
	 */
	private ContentProviderOperation buildInsertNameOperation(UserInfo user, int rawId, int index) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, user.name)
				.withValue(StructuredName.FAMILY_NAME, user.lastName)
				.withValue(StructuredName.GIVEN_NAME, user.firstName)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId)
				.withYieldAllowed(index % 100 == 0)
				.build();
	}
	
	/**
	 * Writes the same name row as buildInsertNameOperation, but sets RAW_CONTACT_ID directly to an
	 * existing raw contact id.
	 */
	private ContentProviderOperation buildInsertNameRawIdOperation(UserInfo user, int rawId, int index) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
				.withValue(StructuredName.DISPLAY_NAME, user.name)
				.withValue(StructuredName.FAMILY_NAME, user.lastName)
				.withValue(StructuredName.GIVEN_NAME, user.firstName)
				.withYieldAllowed(index % 100 == 0)
				.build();
	}
	
	/**
	 * rawContactIndex is the batch position of a raw contact insert made earlier in this same
	 * batch.
	 */
	private void addProfileRows(Context context, UserInfo user, ArrayList operations, int rawContactIndex) {
		addProfileRowsLinked(context, user, operations, rawContactIndex, true);
	}
	
	private void addProfileRowsByValue(Context context, UserInfo user, ArrayList operations, int rawContactId) {
		addProfileRowsLinked(context, user, operations, rawContactId, false);
	}
	
	// Links the row either to a raw contact inserted earlier in the batch (back reference)
	// or to an already existing raw contact id.
	private static Builder setRawContactId(Builder b, int rawId, boolean reference) {
		if (reference) {
			b.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		} else {
			b.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		}
		return b;
	}
	
	/**
	 * Adds three rows for every user: a profile row and a messages row with the app's own MIME
	 * types, plus an Identity row. Each holds the uid in DATA1 and a string resource label in
	 * DATA2. A birthday Event row is added only when birthday is non-null. Each index is read just
	 * before its add, so the yield rule follows the real batch position.
	 */
	private static void addProfileRowsLinked(Context context, UserInfo user, ArrayList operations, 
			int rawIdLink, boolean reference) {
		int index;
		
		index = operations.size();
 		// The uid in this profile row's DATA1 is what queryRawContactIds reads back on the next
 		// sync to match stored contacts to friends.
 		operations.add(setRawContactId(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.ru.solrotia.okcontacts.profile")
				.withValue(ContactsContract.Data.DATA1, user.uid)
                .withValue(ContactsContract.Data.DATA2, context.getString(R.string.view_profile))
				.withYieldAllowed(index % 100 == 0), rawIdLink, reference).build());

 		index = operations.size();
 		operations.add(setRawContactId(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.ru.solrotia.okcontacts.messages")
				.withValue(ContactsContract.Data.DATA1, user.uid)
                .withValue(ContactsContract.Data.DATA2, context.getString(R.string.write_message))
				.withYieldAllowed(index % 100 == 0), rawIdLink, reference).build());

 		
 		index = operations.size();
 		operations.add(setRawContactId(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Identity.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.DATA1, user.uid)
                .withValue(ContactsContract.Data.DATA2, context.getString(R.string.account_type))
				.withYieldAllowed(index % 100 == 0), rawIdLink, reference).build());
 		
 		if (user.birthday != null) {
 	 		index = operations.size();
 	 		operations.add(setRawContactId(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
 					.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
 					.withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY)
 					.withValue(ContactsContract.Data.DATA1, user.birthday)
 					.withYieldAllowed(index % 100 == 0), rawIdLink, reference).build());
 		}
	}
	
	/**
	 * Queues the request and then waits on the latch for at most ten seconds. Only AvatarRequest's
	 * success path counts the latch down, so a failed download ends the wait by timeout. An
	 * interrupt is logged and the method returns.
	 */
	private void loadAvatar(ContentResolver resolver, long rawContactId, UserInfo user) {
		String url = user.photoUrl;
		Log.d(TAG, "Load avatar by url: " + url);
		// A user with a null or empty photoUrl gets no request and no wait.
		if (!TextUtils.isEmpty(url)) {
			CountDownLatch cdl = new CountDownLatch(1);
			requestQueue.add(new AvatarRequest(this, Request.Method.GET,
					user.photoUrl, null, resolver, rawContactId, cdl));
			
			try {
				cdl.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log.e(TAG, "Failed to wait", e);
			}
		}
	}
	
	/**
	 * Builds the raw contact's display photo URI and writes all the image bytes in one call. It is
	 * called from AvatarRequest while the sync thread waits on the latch, and an IOException is
	 * only logged.
	 */
	public void saveAvatar(ContentResolver resolver, long rawContactId, byte[] data) {
		
		Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
		Uri photoUri = Uri.withAppendedPath(rawContactUri, RawContacts.DisplayPhoto.CONTENT_DIRECTORY);

		try {
			AssetFileDescriptor fd = resolver.openAssetFileDescriptor(photoUri, "rw");
			OutputStream fos = fd.createOutputStream();
			try {
				fos.write(data);
			} finally {
				fos.close();
				fd.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to write account photo", e);
		}
	}
	
	private ContentProviderOperation buildRawContactDelete(int rawContactId) {
		return ContentProviderOperation.newDelete(
				ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)).build();
	}
	
	/**
	 * Reads every data row with the app's profile or data MIME type and maps DATA1, the uid, to
	 * its raw contact id. If a uid appears on several rows, the last row read wins because put
	 * overwrites. A null cursor gives an empty map, so every friend is then treated as new.
	 */
	private static Map<String, Integer> queryRawContactIds(Context context) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.Data.DATA1,
				ContactsContract.Data.RAW_CONTACT_ID
		}, 
		ContactsContract.Data.MIMETYPE+" = ? OR "+ContactsContract.Data.MIMETYPE+" = ?", 
		new String[] {
				"vnd.android.cursor.item/vnd.ru.solrotia.okcontacts.profile",
				"vnd.android.cursor.item/vnd.ru.solrotia.okcontacts.data"
		}, 
		null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String id = c.getString(0);
					int raw = c.getInt(1);
					result.put(id, raw);
				}
			} finally {
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * tries counts refresh retries. The first call passes 0, and a code 102 reply refreshes and
	 * recurses with 1. A second 102 reaches tries 2 and returns null, so at most two friends.get
	 * calls are made per sync.
	 */
	private static Map<String, UserInfo> fetchFriends(Context context, Account account, int tries) {
		if (tries > 1) {
			Log.w(TAG, "Count > 1, exiting...");
			return null;
		}
		
		Odnoklassniki ok = Odnoklassniki.a(context);
		
		try {
			String response = ok.b("friends.get", "GET");
			Log.i(TAG, "Friends response: " + response);
			ErrorResponse error = ErrorResponse.parse(response);
			if (error != null) {
				// Only code 102 is handled; any other error code falls through to the array parse
				// below.
				switch (error.errorCode) {
					case 102:
						Log.d(TAG, "Session expired, try to refresh token...");
						ok.b(context);
						AccountManager am = AccountManager.get(context);
						// The value of ok.c() after the refresh is saved as the account's
						// access_token, so the next sync starts with it.
						am.setUserData(account, "access_token", ok.c());
						return fetchFriends(context, account, tries + 1);
				}
			}
			
			JSONArray arr = new JSONArray(response);
			List<String> uids = new ArrayList<String>();
			// Empty and repeated uids are dropped and first-seen order is kept: ["1", "", "1",
			// "2"] gives ["1", "2"].
			for (int i = 0; i < arr.length(); i++) {
				String uid = arr.getString(i);
				if (TextUtils.isEmpty(uid) || uids.contains(uid)) {
					continue;
				}
				uids.add(uid);
			}
			
			Map<String, UserInfo> friends = new HashMap<String, UserInfo>();
						
			// Requests go out in chunks of 100 uids: 250 uids become 100, 100, 50. A failed chunk
			// fails the whole request, so no stored contact counts as deleted for it.
			while (uids.size() > 0) {
				int count = Math.min(100, uids.size());
				// chunk and the new uids are both subList views of one backing list; this holds
				// because the list is not structurally changed after the dedupe loop.
				List<String> chunk = uids.subList(0, count);
				uids = uids.subList(count, uids.size());
				try {
					List<UserInfo> info = fetchUsersInfo(ok, chunk);
					if (info != null) {
						for (UserInfo user : info) {
							// Users are keyed by the uid the API returns, so a uid that was
							// requested but is missing from the reply is absent from friends, and
							// its stored contact is deleted.
							friends.put(user.uid, user);
						}
					} else {
						return null;
					}
				} catch (Exception e) {
					Log.e(TAG, "Failed to perform chunk request", e);
					return null;
				}
			}

			return friends;
		} catch (Exception e) {
			Log.e(TAG, "Failed to request friends", e);
			return null;
		}
	}
	
	/**
	 * Joins the chunk with commas, so ["11", "22", "33"] becomes "11,22,33", and asks
	 * users.getInfo for the listed fields. A null response returns null, which fails the whole
	 * fetch, and JSON nulls in the reply array are skipped.
	 */
	private static List<UserInfo> fetchUsersInfo(Odnoklassniki ok, List<String> uids) throws JSONException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < uids.size(); i++) {
			String uid = uids.get(i);
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(uid);
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("fields", "uid,first_name,last_name,name,gender,pic190x190,pic640x480,birthday");
		params.put("uids", sb.toString());
		
		String response = ok.a("users.getInfo", params, "GET");
		Log.i(TAG, "Users response: " + response);
		if (response == null) {
			return null;
		}
		
		JSONArray arr = new JSONArray(response);
		List<UserInfo> result = new ArrayList<UserInfo>();
		for (int i = 0; i < arr.length(); i++) {
			if (!arr.isNull(i)) {
				JSONObject object = arr.optJSONObject(i);
				result.add(new UserInfo(object));
			}
		}
		
		return result;
	}

}
