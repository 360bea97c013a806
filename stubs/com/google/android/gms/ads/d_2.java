// Stand-in for the Google ads request (release-build name).
package com.google.android.gms.ads;

import java.util.List;

public final class d_2 {
	/** The test-device id of an emulator. */
	public static final String a = "emulator";

	final List<String> testDevices;

	d_2(List<String> testDevices) {
		this.testDevices = testDevices;
	}
}
