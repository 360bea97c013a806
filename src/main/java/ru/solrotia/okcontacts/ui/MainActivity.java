/*
 * Main screen listing the raw contacts of this app's account type. onCreate attaches a
 * ContactsAdapter to a RecyclerView and starts loader 0, whose CursorLoader hands cursors to the
 * adapter. It also loads a banner ad and asks for a sync of each such account. onResume shows
 * either the list or a no-accounts prompt, depending on whether an account of the type exists. The
 * prompt's button opens the system add-account screen.
 */
package ru.solrotia.okcontacts.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ru.solrotia.okcontacts.R;
import ru.solrotia.okcontacts.ui.widget.DividerItemDecoration;

public final class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String LOG_TAG = MainActivity.class.getSimpleName();

	private RecyclerView contactsList;
	private ContactsAdapter adapter;
	private View noAccountsPrompt;

	@Override protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		contactsList = (RecyclerView) findViewById(R.id.list);
		contactsList.setAdapter(adapter = new ContactsAdapter(this));
		contactsList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		final LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		contactsList.setLayoutManager(lm);
		contactsList.setVerticalScrollBarEnabled(true);

		noAccountsPrompt = findViewById(R.id.no_accounts_prompt);

		// The adapter is assigned above, so it exists before any loader callback sets its cursor.
		getLoaderManager().initLoader(0, null, this);

		setupAds();

		syncContacts();
	}

	private void syncContacts () {

		// With no accounts the loop does nothing. Each account gets a one-off contacts sync
		// request plus automatic sync on both authorities, the same flags AuthActivity sets when
		// it adds the account.
		for (Account account : getAccounts()) {
			final Bundle extras = new Bundle();
			ContentResolver.requestSync(account, getString(R.string.contacts_content_authority), extras);
			final ContentResolver contentResolver = getContentResolver();
			contentResolver.setSyncAutomatically(account, getString(R.string.contacts_content_authority), true);
			contentResolver.setSyncAutomatically(account, getString(R.string.calendar_content_authority), true);
		}
	}

	/**
	 * Package-private because MainAdListener toggles its visibility.
	 */
	AdView adView;

	private void setupAds () {

		adView = (AdView) findViewById(R.id.ad_view);
		// Null when the layout has no ad_view, in which case no ad is requested.
		if (adView != null) {
			// Emulators are registered as test devices so they receive test ads.
			final AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.build();
			adView.setAdListener(new MainAdListener(this));
			adView.loadAd(adRequest);
		}
	}

	@Override protected void onResume () {
		super.onResume();
		// Checked on every resume, so the screen updates after returning from the add-account
		// screen.
		final boolean hasAccounts = getAccounts().length > 0;
		contactsList.setVisibility(hasAccounts ? View.VISIBLE : View.GONE);
		noAccountsPrompt.setVisibility(hasAccounts ? View.GONE : View.VISIBLE);
	}

	private Account[] getAccounts () {
		return AccountManager.get(this).getAccountsByType(getString(R.string.account_type));
	}

	/**
	 * The public void (View) signature is the form a layout onClick attribute can call.
	 */
	public void onAddAccountClick (View view) {
		Log.d(LOG_TAG, "onAddAccountClick");
		final Intent addAccountIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);
		addAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(addAccountIntent);
	}

	@Override public boolean onCreateOptionsMenu (Menu menu) {
		return true;
	}

	@Override public boolean onOptionsItemSelected (MenuItem item) {
		final int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without doing anything.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// contacts loader implementation

	@Override public Loader<Cursor> onCreateLoader (int id, Bundle args) {
		// A null projection returns all columns, which the adapter reads by name. Rows are limited
		// to this account type, exclude deleted rows and are sorted by primary display name.
		return new CursorLoader(
				this,
				ContactsContract.RawContacts.CONTENT_URI,
				null,
				ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.DELETED + " = 0",
				new String[]{getString(R.string.account_type)},
				ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY
		);
	}

	@Override public void onLoadFinished (Loader<Cursor> loader, Cursor cursor) {
		// The loader owns the cursor, so the adapter only swaps its reference.
		adapter.changeCursor(cursor);
	}

	@Override public void onLoaderReset (Loader<Cursor> loader) {
		// Dropping the reference before the loader closes the old cursor keeps the adapter from
		// reading a closed cursor.
		adapter.changeCursor(null);
	}
}
