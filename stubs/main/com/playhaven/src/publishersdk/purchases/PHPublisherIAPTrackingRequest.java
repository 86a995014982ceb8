// Stand-in for the PlayHaven SDK (an ad and monetisation service, not served). No server: a
// request's send() records what it would send, in the class's list "sent".
package com.playhaven.src.publishersdk.purchases;

import android.app.Activity;

import com.playhaven.src.publishersdk.content.PHPurchase;

import java.util.ArrayList;
import java.util.List;

public class PHPublisherIAPTrackingRequest {
	public static final List<PHPublisherIAPTrackingRequest> sent = new ArrayList<PHPublisherIAPTrackingRequest>();
	public final String product;
	public final int quantity;
	public final PHPurchase.Resolution resolution;

	public PHPublisherIAPTrackingRequest(Activity activity, PHPurchase purchase) {
		this(activity, purchase.product, 1, purchase.resolution);
	}

	public PHPublisherIAPTrackingRequest(Activity activity, String product, int quantity, PHPurchase.Resolution resolution) {
		this.product = product;
		this.quantity = quantity;
		this.resolution = resolution;
	}

	public void send() {
		sent.add(this);
	}
}
