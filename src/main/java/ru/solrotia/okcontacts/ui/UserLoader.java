/*
 * Fetches the current user's profile in the background and remembers the last delivered result.
 * deliverResult stores every result in cachedUser. onStartLoading redelivers a copy of the cached
 * user when there is one and otherwise starts a new load.
 */
package ru.solrotia.okcontacts.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.solrotia.okcontacts.api.UserInfo;
import ru.ok.android.sdk.Odnoklassniki;

class UserLoader extends AsyncTaskLoader<UserInfo> {

	/**
	 * Kept as fields so AuthActivity can read them back from the loader in onLoadFinished.
	 */
	final String accessToken;
	final String refreshToken;

	public UserLoader (Context context, String accessToken, String refreshToken) {
		super(context);
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	@Override protected void onStartLoading () {
		Log.d(AuthActivity.LOG_TAG, "onStartLoading(" + cachedUser + ")");
		super.onStartLoading();
		if (cachedUser != null) {
			// A field-by-field copy is delivered, not the cached object itself.
			deliverResult(new UserInfo(cachedUser.uid, cachedUser.firstName, cachedUser.lastName, cachedUser.name, cachedUser.birthday, cachedUser.photoUrl));
		} else {
			// Also reached after a failed load, because null is cached then, so the request runs
			// again.
			forceLoad();
		}
	}

	@Override public UserInfo loadInBackground () {
		Log.d(AuthActivity.LOG_TAG, "loadInBackground");
		UserInfo user;

		final Odnoklassniki sdk = Odnoklassniki.a(getContext());
		final Map<String, String> params = new HashMap<>();
		params.put("fields", "uid,first_name,last_name,name");
		// Any exception, from the call or from JSON parsing, becomes a null result that
		// AuthActivity treats as failure.
		try {
			final String response = sdk.a("users.getCurrentUser", params, "GET");
			Log.i(AuthActivity.LOG_TAG, "Current users response: " + response);
			user = new UserInfo(new JSONObject(response));
		} catch (Exception e) {
			Log.e(AuthActivity.LOG_TAG, "Failed to get current user", e);
			user = null;
		}

		return user;
	}

	private UserInfo cachedUser;

	@Override public void deliverResult (UserInfo result) {

		Log.d(AuthActivity.LOG_TAG, "deliverResult(" + result + ")");
		cachedUser = result;

		super.deliverResult(result);
	}
}
