// Stand-in for Google Analytics v3 for Android (not served). No server: hits are built and queued
// in GAServiceManager, where a real dispatcher would send them.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String TRACKING_ID = "&tid";
	public static final String HIT_TYPE = "&t";

	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
