/*
 * Shows the rows of a raw-contacts cursor in a RecyclerView, each with a display name and a round
 * avatar. Avatars come from bitmapCache, a list of contact id and weak bitmap pairs. On a cache
 * miss, a PhotoLoadTask reads the photo through openPhotoStream and adds the bitmap back to the
 * cache. A click reads the row position from the item's tag and opens the aggregate contact.
 */
package ru.solrotia.okcontacts.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.solrotia.okcontacts.R;
import ru.solrotia.okcontacts.ui.widget.CircleDrawable;

public final class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> implements View.OnClickListener
{
	private static final String LOG_TAG = ContactsAdapter.class.getSimpleName();

	private final Context context;
	private final ContentResolver resolver;
	private Cursor cursor;

	public ContactsAdapter (Context context) {
		this.context = context;
		this.resolver = context.getContentResolver();
	}

	/**
	 * Null gives zero items; the previous cursor is swapped out, not closed.
	 */
	public void changeCursor (Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	@Override public ContactViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}

	public ContactViewHolder createItemViewHolder (ViewGroup viewGroup, int viewType) {
		final ContactViewHolder viewHolder = new ContactViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user, viewGroup, false));
		// One listener serves all items; the clicked row is recovered from the tag set in
		// bindItemViewHolder.
		viewHolder.itemView.setOnClickListener(this);
		return viewHolder;
	}

	@Override public void onBindViewHolder (ContactViewHolder viewHolder, int position) {
		bindItemViewHolder(viewHolder, position);
	}

	public void bindItemViewHolder (ContactViewHolder viewHolder, int position) {
		// The single cursor is repositioned on every bind and click, so each reader must move it
		// before reading.
		cursor.moveToPosition(position);
		viewHolder.itemView.setTag(position);
		viewHolder.nameView.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)));

		final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
		final Bitmap bitmap = findCachedBitmap(contactId);
		// Without a cached bitmap the avatar is cleared first, so a recycled view does not keep
		// another contact's photo while the task runs.
		viewHolder.avatarView.setImageDrawable(bitmap != null ? new CircleDrawable(bitmap, 0) : null);
		// PhotoLoadTask compares this tag with its own id before setting the photo.
		viewHolder.avatarView.setTag(contactId);
		if (bitmap == null) {
			new PhotoLoadTask(this, viewHolder.avatarView, contactId).execute((Void) null);
		}
	}

	/**
	 * Walks the list in order and drops entries whose bitmap was collected; a matching but
	 * collected entry still returns null. For example, with entries (5, live) and (7, collected),
	 * looking up 7 removes entry 7 and returns null.
	 */
	private Bitmap findCachedBitmap (long contactId) {
		final Iterator<Pair<Long, WeakReference<Bitmap>>> it = bitmapCache.iterator();
		Bitmap bitmap = null;
		while (it.hasNext()) {
			final Pair<Long, WeakReference<Bitmap>> entry = it.next();
			final long key = entry.first;
			bitmap = entry.second.get();
			if (bitmap == null) {
				it.remove();
			}

			if (contactId == key) {
				return bitmap;
			}
		}
		return null;
	}

	@Override public int getItemCount () {
		return cursor != null ? cursor.getCount() : 0;
	}

	@Override public void onClick (View v) {
		Log.d(LOG_TAG, "onClick");
		// The tag holds the bound position as an Integer.
		final Integer position = (Integer) v.getTag();
		cursor.moveToPosition(position);
		// CONTACT_ID is the aggregate contact, so the viewer shows the merged contact rather than
		// this raw row.
		final Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI,
				cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID))
		);

		final Intent intent = new Intent(Intent.ACTION_VIEW).setData(contactUri);
		context.startActivity(intent);
	}

	/**
	 * Package-private so PhotoLoadTask can append; one id may appear more than once, and lookups
	 * return the first match.
	 */
	final List<Pair<Long, WeakReference<Bitmap>>> bitmapCache = new ArrayList<>();

	/**
	 * Returns null when the raw contact's display photo cannot be opened; otherwise the caller
	 * must close the stream.
	 */
	public InputStream openPhotoStream (long contactId) {

		final Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contactId);
		final Uri photoUri = Uri.withAppendedPath(
				contactUri,
				ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
		);
		final InputStream photoStream;
		try {
			photoStream = resolver.openInputStream(photoUri);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Failed", e);
			return null;
		}
		return photoStream;
	}
}
