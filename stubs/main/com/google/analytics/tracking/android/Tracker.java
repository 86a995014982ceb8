// Stand-in for Google Analytics v3 for Android (not served). No server: hits are built and queued
// in GAServiceManager, where a real dispatcher would send them.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics mAnalytics;
	private final Map<String, String> mFields = new HashMap<String, String>();

	Tracker(GoogleAnalytics analytics, String trackingId) {
		mAnalytics = analytics;
		mFields.put(Fields.TRACKING_ID, trackingId);
	}

	/** The field goes with every later hit from this tracker. */
	public void set(String key, String value) {
		mFields.put(key, value);
	}

	/** The hit's own fields win over the tracker's. */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		if (!mAnalytics.isDryRunEnabled()) {
			GAServiceManager.getInstance().queueHit(hit);
		}
	}
}
