/*
 * Tests MainActivity against the contacts provider stub. setUp stores two of the app's raw
 * contacts, Boris and Anna, one contact of another account type, and a display photo for Anna
 * only. With an account present, the screen lists only the app's contacts by name, loads photos as
 * CircleDrawables and closes their descriptors, opens a contact on click, and requests a sync with
 * automatic sync on. Without an account it shows a prompt that opens Add account.
 */
package ru.solrotia.okcontacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import com.android.providers.contacts.ContactsProvider;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ru.solrotia.okcontacts.Fixtures;
import ru.solrotia.okcontacts.R;
import ru.solrotia.okcontacts.ui.widget.CircleDrawable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private final Account account = new Account("My Self", Fixtures.ACCOUNT_TYPE);
	private long boris;

	@Before public void setUp() throws Exception {
		Fixtures.registerContacts();
		// Boris's id is kept for the click test, which expects his contact to open.
		boris = Fixtures.insertRawContact(resolver, Fixtures.ACCOUNT_TYPE, "Boris Ivanov");
		final long anna = Fixtures.insertRawContact(resolver, Fixtures.ACCOUNT_TYPE, "Anna Petrova");
		// Belongs to another account type, so the list must leave it out.
		Fixtures.insertRawContact(resolver, "com.example.other", "Alla Other");
		final Uri photo = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, anna), "display_photo");
		// The rw mode makes the stub truncate and rewrite Anna's photo file.
		try (OutputStream out = resolver.openAssetFileDescriptor(photo, "rw").createOutputStream()) {
			out.write("photo".getBytes());
		}
	}

	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private MainActivity launchWithAccount() {
		// No tokens are added; these tests only need the account to exist.
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, null, null);
		return launch();
	}

	private static ImageView avatar(RecyclerView list, int row) {
		return (ImageView) list.getChildAt(row).findViewById(R.id.avatar);
	}

	@Test public void listShowsTheAppsContactsByNameWithTheirPhotos() throws Exception {
		final RecyclerView list = (RecyclerView) launchWithAccount().findViewById(R.id.list);
		// Anna's photo loads in the background, so the test waits until the first row has a
		// drawable.
		Fixtures.idleUntil("photo", () -> list.getChildCount() == 2 && avatar(list, 0).getDrawable() != null);

		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("Anna Petrova", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("Boris Ivanov", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
		assertTrue(avatar(list, 0).getDrawable() instanceof CircleDrawable);
		// Boris has no photo file, so his avatar stays empty.
		assertNull(avatar(list, 1).getDrawable());
	}

	/** Keeps each photo descriptor that it hands out, so a test can see whether the reader closed it. */
	public static class PhotoRecordingProvider extends ContactsProvider {
		/**
		 * Static so the test can read what the provider instance handed out; the test clears it
		 * first because it outlives each test.
		 */
		static final List<ParcelFileDescriptor> opened = new ArrayList<>();

		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			final ParcelFileDescriptor photo = super.openFile(uri, mode);
			opened.add(photo);
			return photo;
		}
	}

	@Test public void loadedPhotosAreClosed() throws Exception {
		PhotoRecordingProvider.opened.clear();
		// Re-registering under the same authority puts this subclass in place of the plain stub.
		// It opens the same database and files, so setUp's contacts and photo remain.
		Robolectric.setupContentProvider(PhotoRecordingProvider.class, ContactsContract.AUTHORITY);
		final RecyclerView list = (RecyclerView) launchWithAccount().findViewById(R.id.list);
		Fixtures.idleUntil("photo", () -> list.getChildCount() == 2 && avatar(list, 0).getDrawable() != null);

		assertFalse(PhotoRecordingProvider.opened.isEmpty());
		for (ParcelFileDescriptor photo : PhotoRecordingProvider.opened) {
			// An invalid descriptor means whoever read the photo closed it.
			assertFalse(photo.getFileDescriptor().valid());
		}
	}

	@Test public void clickOnARowOpensThatContact() throws Exception {
		final MainActivity activity = launchWithAccount();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
		Fixtures.idleUntil("list", () -> list.getChildCount() == 2);

		// Row 1 is Boris because rows are sorted by name.
		list.getChildAt(1).performClick();

		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The stub sets each contact_id to its raw contact's id, so Boris's contact URI uses his
		// raw contact id.
		assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, boris), intent.getData());
	}

	@Test public void startRequestsASyncOfTheContacts() {
		launchWithAccount();

		// Exactly one sync request, made when the screen started.
		assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
		assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
	}

	/** There is no ad server here: the test plays its answers to the listener that the screen set. */
	@Test public void bannerShowsWhenLoadedAndHidesWhenItFails() {
		final AdView banner = launchWithAccount().adView;
		final AdListener listener = banner.getAdListener();
		assertTrue(listener instanceof MainAdListener);

		listener.onAdLoaded();
		assertEquals(View.VISIBLE, banner.getVisibility());

		listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test public void withoutAccountThePromptOpensAddAccount() {
		final MainActivity activity = launch();
		final ViewGroup prompt = (ViewGroup) activity.findViewById(R.id.no_accounts_prompt);
		assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
		assertEquals(View.VISIBLE, prompt.getVisibility());

		// The prompt's second child is the control that starts adding an account.
		prompt.getChildAt(1).performClick();

		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
