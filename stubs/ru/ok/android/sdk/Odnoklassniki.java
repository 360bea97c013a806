// Stand-in for the OK SDK and the sign-in service and API server behind it. It answers from a JSON
// data file named by the system property "ok.data": {"session": {"access_token", "refresh_token"},
// "users": {uid: {uid, first_name, ..., "friends": [uid, ...]}}, "access_tokens": {token: uid},
// "refresh_tokens": {token: uid}}.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ignores the context, app id, secret and key handed to a(Context, String, String, String), and
 * a(Activity, int, boolean, String[]) reads its session straight from the data file, unlike the OK
 * SDK, which keeps the app credentials for its API calls and has the user sign in through the OK
 * app or a web page before any token is reported.
 */
public class Odnoklassniki {
	private static Odnoklassniki instance;

	private g listener;
	private String accessToken;
	private String refreshToken;

	public static boolean a() {
		return instance != null;
	}

	public static Odnoklassniki a(Context context, String appId, String appSecret, String appKey) {
		instance = new Odnoklassniki();
		return instance;
	}

	public static Odnoklassniki a(Context context) {
		return instance != null ? instance : a(context, null, null, null);
	}

	public void a(g listener) {
		this.listener = listener;
	}

	/** Signs in: takes the session that the service hands out, or reports a cancel without one. */
	public void a(Activity activity, int requestCode, boolean useWebAuth, String[] scopes) {
		try {
			final JSONObject session = data().optJSONObject("session");
			if (session == null) {
				listener.b();
				return;
			}
			accessToken = session.getString("access_token");
			refreshToken = session.getString("refresh_token");
		} catch (JSONException e) {
			listener.a();
			return;
		}
		listener.a(accessToken, refreshToken);
	}

	public void a(String accessToken) {
		this.accessToken = accessToken;
	}

	public void b(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public boolean b() {
		return accessToken != null;
	}

	public String c() {
		return accessToken;
	}

	public String d() {
		return refreshToken;
	}

	public String b(String method, String httpMethod) throws JSONException {
		return a(method, null, httpMethod);
	}

	/** Calls an API method for the current access token, as the server answers it. */
	public String a(String method, Map<String, String> params, String httpMethod) throws JSONException {
		final JSONObject data = data();
		final JSONObject users = data.getJSONObject("users");
		final String uid = data.getJSONObject("access_tokens").optString(String.valueOf(accessToken), null);
		if (uid == null) {
			return new JSONObject().put("error_code", 102).put("error_msg", "PARAM_SESSION_EXPIRED").toString();
		}
		switch (method) {
			case "users.getCurrentUser":
				return fields(users.getJSONObject(uid), params.get("fields")).toString();
			case "friends.get":
				return users.getJSONObject(uid).getJSONArray("friends").toString();
			case "users.getInfo":
				final JSONArray result = new JSONArray();
				for (String friend : params.get("uids").split(",")) {
					if (users.has(friend)) {
						result.put(fields(users.getJSONObject(friend), params.get("fields")));
					}
				}
				return result.toString();
			default:
				throw new JSONException("Unknown method " + method);
		}
	}

	/** Refreshes the session: a valid refresh token gets a new access token from the server. */
	public void b(Context context) throws JSONException {
		final JSONObject data = data();
		final String uid = data.getJSONObject("refresh_tokens").optString(String.valueOf(refreshToken), null);
		if (uid != null) {
			accessToken = UUID.randomUUID().toString();
			data.getJSONObject("access_tokens").put(accessToken, uid);
			try {
				Files.write(path(), data.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new JSONException(e.toString());
			}
		}
	}

	private static JSONObject fields(JSONObject user, String fields) throws JSONException {
		final JSONObject result = new JSONObject();
		for (String field : fields.split(",")) {
			if (user.has(field)) {
				result.put(field, user.get(field));
			}
		}
		return result;
	}

	private static Path path() {
		return Paths.get(System.getProperty("ok.data", "ok.json"));
	}

	private static JSONObject data() throws JSONException {
		try {
			return new JSONObject(new String(Files.readAllBytes(path()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
	}
}
