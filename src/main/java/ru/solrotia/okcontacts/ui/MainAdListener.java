package ru.solrotia.okcontacts.ui;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * onAdFailedToLoad hides the banner and onAdLoaded shows it; the other callbacks do nothing.
 */
class MainAdListener extends AdListener {
	final MainActivity activity;

	MainAdListener (MainActivity activity) {
		this.activity = activity;
	}

	@Override public void onAdFailedToLoad (int errorCode) {
		activity.adView.setVisibility(View.GONE);
	}

	@Override public void onAdClosed () {
	}

	@Override public void onAdLoaded () {
		activity.adView.setVisibility(View.VISIBLE);
	}

	@Override public void onAdLeftApplication () {
	}

	@Override public void onAdOpened () {
	}
}
