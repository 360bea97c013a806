/*
 * Handles a contacts data row opened from elsewhere. It queries the row named by the intent's data
 * URI for its DATA1 value and MIME type, then starts another activity chosen by that type. A
 * profile row opens a web page built from the value, and a messages row sends an explicit intent
 * to another app's activity with the value turned into a "uid" extra. The activity finishes
 * whether or not anything was started.
 */
package ru.solrotia.okcontacts.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import ru.solrotia.okcontacts.R;

public final class ActionActivity extends Activity {
	private static final String LOG_TAG = ActionActivity.class.getSimpleName();

	@Override protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		final Uri dataUri = getIntent().getData();

		Log.i(LOG_TAG, "Action for dataUri: " + dataUri);

		// Only the first row is read; column 0 is DATA1 and column 1 is MIMETYPE, in projection
		// order.
		final Cursor cursor = getContentResolver().query(dataUri, new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE}, null, null, null);
		if (cursor != null) {

			try {
				if (cursor.moveToFirst()) {

					final String value = cursor.getString(0);
					final String mimetype = cursor.getString(1);

					// A null or unknown MIME type starts nothing, and the activity just finishes.
					if (mimetype != null) {
						switch (mimetype) {

							case "vnd.android.cursor.item/vnd.ru.solrotia.okcontacts.profile":
								final Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("http://ok.ru/profile/" + value));
								// The flag starts the target in its own task, apart from this
								// activity, which finishes at once.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								break;

							case "vnd.android.cursor.item/vnd.ru.solrotia.okcontacts.messages":
								final Intent msgIntent = new Intent();
								msgIntent.setClassName("ru.ok.android", "ru.ok.android.ui.activity.main.OdklActivity");
								msgIntent.setAction("ru.ok.android.ui.OdklActivity.SHOW_MESSAGES");
								// The value must parse as a decimal long; it is XORed with the
								// fixed constant and sent as a decimal string.
								final long uid = Long.parseLong(value);
								// mask the uid before passing it to the messages screen
								final String dialogUid = String.valueOf(uid ^ 0x3dc09823f5L);
								msgIntent.putExtra("uid", dialogUid);
								msgIntent.putExtra("FORCE_PROCESS_INTENT", true);
								msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// A missing target app shows a toast and logs the error instead of
								// crashing.
								try {
									startActivity(msgIntent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(this, R.string.no_odkl_application, Toast.LENGTH_SHORT).show();
									Log.e(LOG_TAG, "Failed to start OdklActivity", e);
								}
								break;

							default:
								break;
						}
					}
				}
			} finally {
				// Closing in finally releases the cursor even if starting an activity throws.
				cursor.close();
			}
		}

		// finish activity immediately
		finish();
	}

}
