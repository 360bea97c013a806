/*
 * Binds the account manager to an authenticator whose only real work is adding an account.
 * addAccount answers with an intent for AuthActivity that carries the caller's response, so the
 * account manager opens that screen and AuthActivity later answers the same response. The
 * authenticator is created in onCreate, which the system runs before onBind, and every other
 * authenticator call returns null.
 */
package ru.solrotia.okcontacts.app;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import ru.solrotia.okcontacts.ui.AuthActivity;

/**
 * Hands the account manager the authenticator of the app's account type.
 */
public final class AuthenticatorService extends Service {

	/**
	 * Set in onCreate; onBind dereferences it, so it relies on the service having been created
	 * first.
	 */
	private Authenticator authenticator;

	@Override public void onCreate () {
		authenticator = new Authenticator(this);
	}

	@Override public IBinder onBind (Intent intent) {
		return authenticator.getIBinder();
	}

	/**
	 * Adding an account opens AuthActivity, which answers the response once the account exists.
	 * Tokens stay in the account's user data, so the other calls have nothing to do.
	 */
	static final class Authenticator extends AbstractAccountAuthenticator {

		private final Context context;

		Authenticator (Context context) {
			super(context);
			this.context = context;
		}

		@Override public Bundle addAccount (AccountAuthenticatorResponse response, String accountType,
				String authTokenType, String[] requiredFeatures, Bundle options) {
			final Intent intent = new Intent(context, AuthActivity.class);
			// The response rides in the intent so AuthActivity can answer it. Without it, the
			// account manager would never hear that the account was added.
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			final Bundle result = new Bundle();
			// A bundle with KEY_INTENT instead of an account name tells the account manager to
			// start this activity; the account itself is added later by AuthActivity.
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override public Bundle editProperties (AccountAuthenticatorResponse response, String accountType) {
			return null;
		}

		@Override public Bundle confirmCredentials (AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override public Bundle getAuthToken (AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) {
			return null;
		}

		@Override public String getAuthTokenLabel (String authTokenType) {
			return null;
		}

		@Override public Bundle updateCredentials (AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) {
			return null;
		}

		@Override public Bundle hasFeatures (AccountAuthenticatorResponse response, Account account, String[] features) {
			return null;
		}
	}
}
