package com.google.android.gms.ads;

/** Stand-in for the ad service's listener, which the app subclasses. */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
