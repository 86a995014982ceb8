// Stand-in for the PlayHaven SDK (an ad and monetisation service, not served). No server: a
// request's send() records what it would send, in the class's list "sent".
package com.playhaven.src.publishersdk.content;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PHPublisherContentRequest {
	public static final List<PHPublisherContentRequest> sent = new ArrayList<PHPublisherContentRequest>();
	public final String placement;
	private PurchaseDelegate mPurchaseDelegate;

	/** Called when a content unit offers a purchase. */
	public interface PurchaseDelegate {
		void shouldMakePurchase(PHPublisherContentRequest request, PHPurchase purchase);
	}

	public PHPublisherContentRequest(Activity activity, String placement) {
		this.placement = placement;
	}

	/** Kept for when the request's content unit asks for a purchase. */
	public void setPurchaseDelegate(PurchaseDelegate delegate) {
		mPurchaseDelegate = delegate;
	}

	public PurchaseDelegate getPurchaseDelegate() {
		return mPurchaseDelegate;
	}

	public void send() {
		sent.add(this);
	}
}
