/*
 * Adds an account of this app's account type. onCreate passes this activity to the SDK object as
 * its g callbacks and then calls the SDK with request code 1. The callback a(String, String) puts
 * both tokens in a Bundle and restarts loader 0, which creates a UserLoader. When the loader
 * delivers a user, the account is added with the tokens as user data and automatic sync is enabled
 * for the contacts and calendar authorities. The authenticator response then gets the account name
 * and type, and MainActivity is brought forward. A null user or the callback a() shows a failure
 * toast and finishes.
 */
package ru.solrotia.okcontacts.ui;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import ru.solrotia.okcontacts.R;
import ru.solrotia.okcontacts.api.UserInfo;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.g;

public final class AuthActivity
		extends AccountAuthenticatorActivity
		implements LoaderManager.LoaderCallbacks<UserInfo>, g
{
	static final String LOG_TAG = AuthActivity.class.getSimpleName();


	@Override protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "onCreate");

		// init odksdk-android
		final Odnoklassniki sdk = Odnoklassniki.a((Context) this);
		sdk.a((g) this);

		sdk.a(this, 1, false, new String[]{"VALUABLE_ACCESS"});
	}

	@Override protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		// Request code 1 is the one passed in onCreate and is consumed here without reaching
		// super; every other code goes to super.
		switch (requestCode) {

			case 1:
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// token listener implementation

	@Override public void a (String accessToken, String refreshToken) {
		// restartLoader drops any earlier loader with id 0, so each new token pair always starts a
		// fresh UserLoader rather than reusing an old result.
		Log.d(LOG_TAG, "onSuccess");
		final Bundle args = new Bundle();
		args.putString("access_token", accessToken);
		args.putString("refresh_token", refreshToken);
		getLoaderManager().restartLoader(0, args, this);
	}

	@Override protected void onResume () {
		super.onResume();
		Log.d(LOG_TAG, "onResume");
	}

	@Override protected void onPause () {
		super.onPause();
		Log.d(LOG_TAG, "onPause");
	}

	/**
	 * Logged as onError; shows the failure toast before finishing.
	 */
	@Override public void a () {
		Log.d(LOG_TAG, "onError");
		showAddAccountFailed();
		finish();
	}

	/**
	 * Logged as onCancel; finishes without a toast, unlike a().
	 */
	@Override public void b () {
		Log.d(LOG_TAG, "onCancel");
		finish();
	}

	// loader callbacks implementation

	@Override public Loader<UserInfo> onCreateLoader (int id, Bundle args) {
		Log.d(LOG_TAG, "onCreateLoader");
		// args is the Bundle built in a(String, String), so both keys are set.
		final String accessToken = args.getString("access_token");
		final String refreshToken = args.getString("refresh_token");
		return new UserLoader(this, accessToken, refreshToken);
	}

	@Override public void onLoadFinished (Loader<UserInfo> loader, UserInfo user) {
		Log.d(LOG_TAG, "onLoadFinished");
		// UserLoader delivers null when the request or the JSON parsing failed.
		if (user == null) {
			showAddAccountFailed();
			finish();
		} else {
			// The account is named after the user's name field, and the tokens are read back from
			// the loader's fields, not from UserInfo.
			final Account account = new Account(user.name, getString(R.string.account_type));
			final Bundle userData = new Bundle();
			userData.putString("access_token", ((UserLoader) loader).accessToken);
			userData.putString("refresh_token", ((UserLoader) loader).refreshToken);

			final AccountManager accountManager = AccountManager.get(this);
			// No password is stored; the tokens live only in the account's user data.
			accountManager.addAccountExplicitly(account, null, userData);

			// enable background sync
			final ContentResolver contentResolver = getContentResolver();
			contentResolver.setSyncAutomatically(account, getString(R.string.contacts_content_authority), true);
			contentResolver.setSyncAutomatically(account, getString(R.string.calendar_content_authority), true);

			// Without extras there is no authenticator response to report to, so only the local
			// steps run.
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				final AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
				final Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				response.onResult(result);
			}

			final Intent startMain = new Intent(this, MainActivity.class);
			// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a
			// second one.
			startMain.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(startMain);

			finish();
		}
	}

	private void showAddAccountFailed () {
		Toast.makeText(this, R.string.add_account_failed, Toast.LENGTH_SHORT).show();
	}

	@Override public void onLoaderReset (Loader<UserInfo> loader) {
		Log.d(LOG_TAG, "onLoaderReset");
	}
}
