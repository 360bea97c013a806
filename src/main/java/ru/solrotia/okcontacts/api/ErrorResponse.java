/*
 * Turns an OK API answer into its error code. It gives null when the answer is not a JSON object
 * with error_code, and any parse failure also comes back as null.
 */
package ru.solrotia.okcontacts.api;

import org.json.JSONObject;

/**
 * An OK API error answer: {"error_code": N, ...}.
 */
public final class ErrorResponse {

	public final int errorCode;

	private ErrorResponse(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Null where the answer is no error object: an array, null or not JSON.
	 */
	public static ErrorResponse parse(String response) {
		try {
			final JSONObject object = new JSONObject(response);
			return object.has("error_code") ? new ErrorResponse(object.getInt("error_code")) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
