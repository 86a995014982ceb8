// Stand-in for the Flurry Analytics SDK's FlurryAgent (the served 12.x has no
// onStartSession(Context, String)). No server: it keeps which session is open.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private static Context sSessionContext;
	private static String sSessionApiKey;

	public static void onStartSession(Context context, String apiKey) {
		sSessionContext = context;
		sSessionApiKey = apiKey;
	}

	public static void onEndSession(Context context) {
		if (context == sSessionContext) {
			sSessionContext = null;
			sSessionApiKey = null;
		}
	}

	/** The API key of the open session, or null when none is open. */
	public static String getOpenSessionApiKey() {
		return sSessionApiKey;
	}
}
