// Stand-in for the OK SDK's token listener (the real SDK is not served under these names).
package ru.ok.android.sdk;

public interface g {
	/** Sign-in succeeded with these tokens. */
	void a(String accessToken, String refreshToken);

	/** Sign-in failed. */
	void a();

	/** Sign-in was cancelled. */
	void b();
}
