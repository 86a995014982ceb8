// Stand-in for Google Analytics v3 for Android (not served). No server: hits are built and queued
// in GAServiceManager, where a real dispatcher would send them.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GAServiceManager {
	private static final GAServiceManager sInstance = new GAServiceManager();
	private final List<Map<String, String>> mQueuedHits = new ArrayList<Map<String, String>>();

	public static GAServiceManager getInstance() {
		return sInstance;
	}

	synchronized void queueHit(Map<String, String> hit) {
		mQueuedHits.add(hit);
	}

	/** The hits waiting to be dispatched, oldest first. */
	public synchronized List<Map<String, String>> getQueuedHits() {
		return new ArrayList<Map<String, String>>(mQueuedHits);
	}
}
