/*
 * Holds the name and avatar views of an item_user row, looked up once so binding skips the view
 * search.
 */
package ru.solrotia.okcontacts.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.solrotia.okcontacts.R;

class ContactViewHolder extends RecyclerView.ViewHolder {

	final TextView nameView;
	final ImageView avatarView;

	public ContactViewHolder(View itemView) {
		super(itemView);
		nameView = (TextView) itemView.findViewById(R.id.name);
		avatarView = (ImageView) itemView.findViewById(R.id.avatar);
	}
}
