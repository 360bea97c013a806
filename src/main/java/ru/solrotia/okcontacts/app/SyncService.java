/*
 * Creates the contacts sync adapter once, on the application context, in onCreate. It hands that
 * adapter's binder to every bind, so all syncs go through the one adapter.
 */
package ru.solrotia.okcontacts.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync manager the binder of the contacts sync adapter.
 */
public final class SyncService extends Service {

	private ContactsSyncAdapter syncAdapter;

	@Override public void onCreate () {
		syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
	}

	@Override public IBinder onBind (Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
