// Stand-in for Google Analytics v3 for Android (not served). No server: hits are built and queued
// in GAServiceManager, where a real dispatcher would send them.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
	private boolean mDryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(this, trackingId);
			mTrackers.put(trackingId, tracker);
		}
		return tracker;
	}

	/** With dry run on, hits are built but not queued for sending. */
	public void setDryRun(boolean dryRun) {
		mDryRun = dryRun;
	}

	public boolean isDryRunEnabled() {
		return mDryRun;
	}
}
