package ru.solrotia.okcontacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.solrotia.okcontacts.app.AuthenticatorService;
import ru.solrotia.okcontacts.ui.AuthActivity;
import ru.solrotia.okcontacts.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private final AccountManager accountManager = AccountManager.get(application);
	/** What the account manager's response got: first the authenticator's answer, then AuthActivity's. */
	private final List<Bundle> answers = new ArrayList<>();

	/** Adds an account as the account manager does: through the authenticator service, then AuthActivity. */
	private AuthActivity addAccount(String sessionToken) throws Exception {
		// User 1, My Self, is the user signed in, so the account is expected under that name.
		Fixtures.writeOkData(new JSONObject().put("1", Fixtures.user("1", "My", "Self")), sessionToken);
		// The authenticator's binder calls check the caller for the ACCOUNT_MANAGER permission,
		// and here the test is that caller.
		shadowOf(application).grantPermissions("android.permission.ACCOUNT_MANAGER");
		final IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.setupService(AuthenticatorService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			@Override public void onResult(Bundle result) {
				answers.add(result);
			}

			@Override public void onRequestContinued() {
			}

			@Override public void onError(int code, String message) {
			}
		}, Fixtures.ACCOUNT_TYPE, null, null, new Bundle());

		// The first answer is the authenticator's. Its intent carries the recording response, so
		// AuthActivity's own answer lands in answers as the second entry.
		final Intent intent = answers.get(0).getParcelable(AccountManager.KEY_INTENT);
		final ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, intent).setup();
		// Sign-in completes through work delivered on the main looper, so the looper is idled
		// until the activity calls finish.
		Fixtures.idleUntil("sign-in", controller.get()::isFinishing);
		return controller.get();
	}

	@Test public void signInAddsTheAccountWithItsTokensAndOpensTheList() throws Exception {
		final AuthActivity activity = addAccount("a1");

		final Account account = new Account("My Self", Fixtures.ACCOUNT_TYPE);
		assertArrayEquals(new Account[]{account}, accountManager.getAccountsByType(Fixtures.ACCOUNT_TYPE));
		assertEquals("a1", accountManager.getUserData(account, "access_token"));
		assertEquals("r1", accountManager.getUserData(account, "refresh_token"));
		// com.android.contacts is the contacts authority; the new account must be set to sync it
		// automatically.
		assertTrue(ContentResolver.getSyncAutomatically(account, "com.android.contacts"));
		assertEquals("My Self", answers.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(Fixtures.ACCOUNT_TYPE, answers.get(1).getString(AccountManager.KEY_ACCOUNT_TYPE));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void sessionTheServerRejectsAddsNoAccount() throws Exception {
		final AuthActivity activity = addAccount("unknown");

		assertEquals(activity.getString(R.string.add_account_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, accountManager.getAccountsByType(Fixtures.ACCOUNT_TYPE).length);
		// Only the authenticator's answer was recorded; AuthActivity sent no result for the failed
		// sign-in.
		assertEquals(1, answers.size());
	}
}
