package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's tracker: nothing is sent anywhere. Each call writes one
 * log line under TAG with what it was given.
 */
public class GoogleAnalyticsTracker {
	public static final String TAG = "GoogleAnalyticsTracker";

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void setDebug(boolean debug) {
		Log.i(TAG, "setDebug " + debug);
	}

	/**
	 * The context is ignored and no session starts, whereas the real tracker opens a session that
	 * sends queued hits every dispatchPeriod seconds.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "startNewSession " + accountId + " " + dispatchPeriod);
	}

	public void setCustomVar(int index, String name, String value) {
		Log.i(TAG, "setCustomVar " + index + " " + name + " " + value);
	}

	public void trackPageView(String pageUrl) {
		Log.i(TAG, "trackPageView " + pageUrl);
	}

	public void dispatch() {
		Log.i(TAG, "dispatch");
	}

	public void stopSession() {
		Log.i(TAG, "stopSession");
	}
}
