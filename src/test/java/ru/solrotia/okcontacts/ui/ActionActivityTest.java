/*
 * Tests ActionActivity, which the Contacts app opens for one of this app's data rows. Each test
 * inserts a row of a given MIME type with data1 uid 2 under one raw contact, starts the activity
 * with ACTION_VIEW on that row's URI, and checks both that it finished and what it started.
 * Profile rows open the OK web profile, messages rows start the OK app with a masked uid or show a
 * toast when it is missing, and other types start nothing.
 */
package ru.solrotia.okcontacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.solrotia.okcontacts.Fixtures;
import ru.solrotia.okcontacts.R;

@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private long rawContactId;

	@Before public void setUp() {
		Fixtures.registerContacts();
		rawContactId = Fixtures.insertRawContact(resolver, Fixtures.ACCOUNT_TYPE, "Anna Petrova");
	}

	/** Opens a data row as the Contacts app does; the activity must be finished whatever the row. */
	private Activity open(String mimetype) {
		// data1 "2" is the OK uid that the activity acts on.
		final Uri row = Fixtures.insertData(resolver, rawContactId, "vnd.android.cursor.item/vnd.ru.solrotia.okcontacts." + mimetype, "2");
		final Activity activity = Robolectric.buildActivity(ActionActivity.class, new Intent(Intent.ACTION_VIEW, row)).setup().get();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test public void profileRowOpensTheProfilePage() {
		final Intent intent = shadowOf(open("profile")).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://ok.ru/profile/2"), intent.getData());
	}

	@Test public void messagesRowOpensTheOkAppWithTheMaskedUid() {
		final Intent intent = shadowOf(open("messages")).getNextStartedActivity();

		assertEquals("ru.ok.android", intent.getComponent().getPackageName());
		// The uid extra is the uid XORed with the long constant and written as a decimal string.
		assertEquals(String.valueOf(2 ^ 0x3dc09823f5L), intent.getStringExtra("uid"));
	}

	@Test public void messagesRowWithoutTheOkAppShowsAToast() {
		// With activity checks on, starting an activity that no installed app resolves fails, as
		// on a device without the OK app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		final Activity activity = open("messages");

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.no_odkl_application), ShadowToast.getTextOfLatestToast());
	}

	@Test public void rowOfAnotherTypeOnlyFinishes() {
		assertNull(shadowOf(open("other")).getNextStartedActivity());
	}
}
