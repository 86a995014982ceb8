// Stand-in for the PlayHaven SDK (an ad and monetisation service, not served). No server: a
// request's send() records what it would send, in the class's list "sent".
package com.playhaven.src.publishersdk.content;

import android.app.Activity;

public class PHPurchase {
	public enum Resolution { Buy, Cancel, Error }

	public String product;
	/** The resolution reported last, or null before any. */
	public Resolution resolution;

	public void reportResolution(Resolution resolution, Activity activity) {
		this.resolution = resolution;
	}
}
