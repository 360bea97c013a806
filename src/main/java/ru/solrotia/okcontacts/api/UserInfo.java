/*
 * Holds one OK user's fields. They are built either directly or from an API JSON object, where
 * only uid is required and every other field falls back to null when its key is absent.
 */
package ru.solrotia.okcontacts.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OK user as the API returns it. Birthday and photo URL are null where the answer has none.
 */
public final class UserInfo {

	public final String uid;
	public final String firstName;
	public final String lastName;
	public final String name;
	public final String birthday;
	public final String photoUrl;

	public UserInfo(String uid, String firstName, String lastName, String name, String birthday, String photoUrl) {
		this.uid = uid;
		this.firstName = firstName;
		this.lastName = lastName;
		this.name = name;
		this.birthday = birthday;
		this.photoUrl = photoUrl;
	}

	/**
	 * Throws JSONException for an object with no uid, such as an error answer.
	 */
	public UserInfo(JSONObject object) throws JSONException {
		// The photo prefers pic640x480, then pic190x190, then null. In the sync test, for example,
		// Boris has only pic190x190 and gets that URL, while Anna's pic640x480 wins.
		this(object.getString("uid"),
				object.optString("first_name", null),
				object.optString("last_name", null),
				object.optString("name", null),
				object.optString("birthday", null),
				object.optString("pic640x480", object.optString("pic190x190", null)));
	}
}
