package com.ralvidor.playhaven;

import android.app.Activity;

import com.ralvidor.inapppurchase.StoreManagerCPPWrapper;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;
import com.playhaven.src.publishersdk.purchases.PHPublisherIAPTrackingRequest;

import java.util.ArrayList;

// This class knows how and when to report PlayHaven IAP attempts to PlayHaven to make rich tracking possible.
public class PlayHavenManager implements PHPublisherContentRequest.PurchaseDelegate {
	protected Activity mActivity = null;
	// This array holds on to PHPurchase objects until their resolution is reported to PlayHaven.
	// A PHPurchase is removed once its resolution has been reported.
	protected ArrayList<PHPurchase> mQueuedPurchases;
	
	/**
	 * Sets the PlayHaven credentials in PHConfig's static fields, so the most recently constructed
	 * manager's token and secret apply to every request.
	 */
	public PlayHavenManager(Activity activity, String token, String secret) {
		mActivity = activity;
		mQueuedPurchases = new ArrayList<PHPurchase>();
		PHConfig.token = token;
		PHConfig.secret = secret;
	}
	// Straight up, non-singleton design pattern:
	private static PlayHavenManager mInstance = null;
	public static void setInstance(PlayHavenManager instance) {
		mInstance = instance;
	}
	/**
	 * setInstance must be called first; the assert only checks when assertions are enabled,
	 * otherwise null is returned.
	 */
	public static PlayHavenManager getInstance() {
		assert(mInstance != null);
		return mInstance;
	}
	
	public void openRequest() {
		mActivity.runOnUiThread(new Runnable() {
    		public void run() {
          		PHPublisherOpenRequest request = new PHPublisherOpenRequest(mActivity);
          		request.send();
    		}
    	});
	}
	public void requestPlayHavenContent(String placementID) {
		mActivity.runOnUiThread(new Runnable() {
    		public void run() {
          		PHPublisherContentRequest request = new PHPublisherContentRequest(mActivity, placementID);
          		request.setPurchaseDelegate(PlayHavenManager.this);
          		request.send();
    		}
    	});
	}
	
	// Implemented method of the PurchaseDelegate interface, which PlayHavenManager implements:
	public void shouldMakePurchase(PHPublisherContentRequest request, final PHPurchase purchase) {
		// Runs on the UI thread, like every other access to mQueuedPurchases, so the list is only
		// touched from that one thread.
		mActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			// Leverage the existing product-purchase process code in StoreManagerCPPWrapper.
    			boolean result = StoreManagerCPPWrapper.purchase(purchase.product);
    			// A purchase that started waits in the queue for reportAndTrackAndroidPurchase;
    			// one that could not start is reported as Error right away and never queued.
    			if (result) {
    				// Put this purchase on the list for later reporting via the reportAndTrackAndroidPurchase method.
    				mQueuedPurchases.add(purchase);
    			} else {
    				// Reflect this failed purchase to PlayHaven via a tracking request:
    				purchase.reportResolution(PHPurchase.Resolution.Error, mActivity);
    				PHPublisherIAPTrackingRequest request = new PHPublisherIAPTrackingRequest(mActivity, purchase);
    	      		request.send();
    			}
    			
    		}
    	});
	}
	// Reports the outcome of a store purchase request (buy, cancel, or error) to PlayHaven.
	public void reportAndTrackAndroidPurchase(String productID, int purchaseRequestResult) {
		mActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			PHPurchase.Resolution resolution;
    			// ERROR, FAILURE and any unknown code all map to Resolution.Error.
    			switch (purchaseRequestResult) {
    			case PURCHASE_RESOLUTION_BUY:
    				resolution = PHPurchase.Resolution.Buy;
    				break;
    			case PURCHASE_RESOLUTION_CANCEL:
    				resolution = PHPurchase.Resolution.Cancel;
    				break;
    			default:
    				resolution = PHPurchase.Resolution.Error;
    				break;
    			}
    			PHPurchase phPurchase = null;
    			// Look for this purchase in the mQueuedPurchases array.
    			for (PHPurchase purchase : mQueuedPurchases) {
    				// Only the first queued purchase with this product ID is resolved; a duplicate
    				// stays queued for a later report.
    				if (purchase.product.equals(productID)) {
    					phPurchase = purchase;
    					break;
    				}
    			}
    			// Removal happens after the loop has ended, so the list is not changed while it is
    			// being iterated.
    			if (phPurchase != null) {
    				// Report the resolution and then send the tracking request.
    				phPurchase.reportResolution(resolution, mActivity);
    				PHPublisherIAPTrackingRequest request = new PHPublisherIAPTrackingRequest(mActivity, phPurchase);
    				request.send();
    				// Discard the PHPurchase now that it has been reported.
    				mQueuedPurchases.remove(phPurchase);
    			} else {
    				// No queued PHPurchase matches; report the purchase by its product ID instead.
    				PHPublisherIAPTrackingRequest request = new PHPublisherIAPTrackingRequest(mActivity, productID, 1, resolution);
    				request.send();
    			}
    		}
    	});
	}
	
	public final static int PURCHASE_RESOLUTION_BUY    = 0;
	public final static int PURCHASE_RESOLUTION_CANCEL = 1;
	public final static int PURCHASE_RESOLUTION_ERROR  = 2;
	public final static int PURCHASE_RESOLUTION_FAILURE = 3;
}
