// Stand-in for the Google ads listener (release-build name); each callback does nothing.
package com.google.android.gms.ads;

public class a_2 {
	/** The ad failed to load. */
	public void a(int errorCode) {
	}

	/** The ad loaded. */
	public void a() {
	}

	public void b() {
	}

	public void c() {
	}

	public void d() {
	}
}
