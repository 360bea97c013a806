/*
 * Loads one contact photo off the main thread. decodePhoto opens and decodes the stream in the
 * background. showPhoto then runs on the main thread, caches the bitmap weakly in the adapter and
 * sets it on the view only while the view's tag still equals this contact id.
 */
package ru.solrotia.okcontacts.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import ru.solrotia.okcontacts.ui.widget.CircleDrawable;

class PhotoLoadTask extends AsyncTask<Void,Void,Bitmap> {
	final ContactsAdapter adapter;
	private final ImageView imageView;
	private final long contactId;

	PhotoLoadTask (ContactsAdapter adapter, ImageView imageView, long contactId) {
		this.adapter = adapter;
		this.imageView = imageView;
		this.contactId = contactId;
	}

	@Override protected Bitmap doInBackground (Void... voids) {
		return decodePhoto(voids);
	}

	@Override protected void onPostExecute (Bitmap bitmap) {
		showPhoto(bitmap);
	}

	protected Bitmap decodePhoto (Void... voids) {
		final InputStream in = adapter.openPhotoStream(contactId);

		// A null stream, or data BitmapFactory cannot decode, yields null and leaves the avatar
		// empty.
		if (in != null) {
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed after decoding, even if decoding throws; a close failure is
				// only logged.
				try {
					in.close();
				} catch (IOException e) {
					Log.e(PhotoLoadTask.class.getSimpleName(), "Failed to close photo", e);
				}
			}
		}

		return null;
	}

	protected void showPhoto (Bitmap bitmap) {
		super.onPostExecute(bitmap);

		// Only successful decodes are cached, so a contact without a photo is tried again on its
		// next bind.
		if (bitmap != null) {
			adapter.bitmapCache.add(new Pair<>(contactId, new WeakReference<Bitmap>(bitmap)));
		}
		// the view may have been rebound to another contact meanwhile
		if ((Long) imageView.getTag() == contactId) {
			imageView.setImageDrawable(bitmap != null ? new CircleDrawable(bitmap, 0) : null);
		}
	}
}
