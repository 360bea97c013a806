package ru.solrotia.okcontacts.ui;

import android.view.View;

import com.google.android.gms.ads.a_2;

/**
 * a(int) hides the banner and a() shows it; the other callbacks do nothing.
 */
class MainAdListener extends a_2 {
	final MainActivity activity;

	MainAdListener (MainActivity activity) {
		this.activity = activity;
	}

	@Override public void a (int errorCode) {
		activity.adView.setVisibility(View.GONE);
	}

	@Override public void b () {
	}

	@Override public void a () {
		activity.adView.setVisibility(View.VISIBLE);
	}

	@Override public void c () {
	}

	@Override public void d () {
	}
}
