/*
 * Binds to Google Play's billing service and then runs purchases, inventory queries and
 * consumption over that binding. startSetup must connect first: service() throws RemoteException
 * while mService is null, and each caller turns that into the "service unreachable" result. A
 * purchase runs in two halves: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult, fed by the activity, clears them and reports. Queries and consumption
 * block, so they run on a new thread and post their listener call to the main looper through
 * report, which drops it once dispose has run.
 */
package com.ralvidor.inapppurchase.googleplayutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3) for the store manager. Every purchase
 * it reports, from the purchase screen or from an inventory query, has passed the signature check
 * against the public key it was given. The async calls report back on the UI thread.
 */
public class IabHelper {
	/**
	 * The billing service's success code; response codes read from its Bundles and
	 * IabResult.isSuccess are compared with it.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	// The helper's own failures, outside the billing service's codes 0 to 8.
	public static final int IABHELPER_SERVICE_UNAVAILABLE = -1;
	public static final int IABHELPER_BAD_RESPONSE = -2;
	public static final int IABHELPER_VERIFICATION_FAILED = -3;
	/**
	 * Reported when the purchase screen returns RESULT_CANCELED, whatever response code the
	 * returned data carries.
	 */
	public static final int IABHELPER_USER_CANCELLED = -4;

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Shared by every path that catches a RemoteException, including the one service() throws
	 * while unbound, so "not bound" and "binder failed" give the same code, -1.
	 */
	private static final IabResult SERVICE_UNREACHABLE = new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "Billing service unreachable");

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Main-looper handler: the threads of queryInventoryAsync and consumeAsync post their listener
	 * calls here, so listeners run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set only by dispose and never reset; report checks it so callbacks from threads still
	 * running are dropped.
	 */
	private boolean mDisposed = false;
	/**
	 * Null until onServiceConnected, and again after a disconnect or dispose.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mConnection = null;
	/**
	 * mRequestCode and mPurchaseListener hold the one pending purchase; a second launch before the
	 * first result overwrites both, so only the latest listener hears back.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context context, String base64PublicKey) {
		// The application context is kept, so the helper does not hold on to the activity or
		// context it was given.
		mContext = context.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds to the billing service; the listener learns whether it supports in-app billing.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Once binding has started, the setup listener is called only from onServiceConnected; if
		// the service never connects, it is never called.
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// The service's code passes straight into the result: 0 means in-app items are
					// supported, and any other code is a refusal.
					int response = service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, "In-app billing support checked");
				} catch (RemoteException e) {
					result = SERVICE_UNREACHABLE;
				}
				logDebug("Setup finished: " + result.getMessage());
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect every call fails through service() until onServiceConnected
				// sets mService again.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pinning the package restricts the bind intent to the Play Store app.
		intent.setPackage("com.android.vending");
		if (mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			// Stored only when binding started, so dispose unbinds only a connection that exists.
			mConnection = connection;
		} else {
			// Reported at once on the caller's thread, unlike the connected case.
			listener.onIabSetupFinished(new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "No billing service on this device"));
		}
	}

	/**
	 * Unbinds from the billing service; results still pending are dropped.
	 */
	public void dispose() {
		mDisposed = true;
		// startSetup may have failed or never run, leaving nothing to unbind.
		if (mConnection != null) {
			mContext.unbindService(mConnection);
			mConnection = null;
		}
		mService = null;
	}

	/**
	 * Starts the purchase screen for a result, or reports the service's refusal at once. Response
	 * 7, item already owned, comes with no Purchase.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		IabResult failure;
		try {
			// The last argument is the developer payload, sent empty.
			Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Set just before the screen starts, so handleActivityResult can match its result
				// against this request code.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// Returns at once; the outcome arrives later through the activity's
				// onActivityResult, which must pass it to handleActivityResult.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy " + sku);
		} catch (RemoteException e) {
			failure = SERVICE_UNREACHABLE;
		} catch (IntentSender.SendIntentException e) {
			// Cleared so that a later result with this request code is not taken for this
			// purchase.
			mPurchaseListener = null;
			failure = new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "Purchase screen could not start");
		}
		// Every refusal path ends here, on the caller's thread, with no Purchase.
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Reads the purchase screen's result. Returns false when the request code is not the
	 * pending purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also false when no purchase is pending, so the activity passes such results on to its
		// own handling.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so each launched purchase is reported at most once.
		mPurchaseListener = null;
		// A missing Intent counts as a bad response; otherwise the code in its extras goes through
		// getResponseCode, where an absent code means success.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		Purchase purchase = null;
		IabResult result;
		// Cancellation is checked first: RESULT_CANCELED with data holding code 0 still reports
		// -4.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Purchase failed");
		} else {
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			// A screen that returned code 0 but whose signature fails the check reports -3 with no
			// Purchase.
			result = purchase == null ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature check failed")
					: new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
		}
		logDebug("Purchase finished: " + result.getMessage());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Gives the owned purchases, and the SKU details of those and of moreSkus when asked. A
	 * failed query hands over an empty Inventory.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// A new thread per call; the listener still runs on the UI thread through report.
		new Thread(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryInventory(querySkuDetails, moreSkus, inventory);
				} catch (RemoteException e) {
					result = SERVICE_UNREACHABLE;
				} catch (JSONException | RuntimeException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Malformed inventory: " + e);
				}
				final IabResult finalResult = result;
				// A partly filled inventory is swapped for an empty one when the result failed, so
				// listeners never see half of a paged query.
				final Inventory finalInventory = result.isSuccess() ? inventory : new Inventory();
				report(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}, TAG).start();
	}

	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
		// report hands the single listener element 0 of this one-element list.
		consumeAsync(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		// Copied, so changes the caller makes while the thread runs do not alter what is consumed
		// or reported.
		consumeAsync(new ArrayList<Purchase>(purchases), null, listener);
	}

	/**
	 * Consumes each purchase in order, then reports one result per purchase.
	 */
	private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// A failure does not stop the loop: each purchase gets its own result in list
				// order, so results.get(i) belongs to purchases.get(i).
				for (Purchase purchase : purchases) {
					try {
						int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						results.add(new IabResult(response, "Consumption of " + purchase.getSku()));
					} catch (RemoteException e) {
						results.add(SERVICE_UNREACHABLE);
					}
				}
				report(new Runnable() {
					public void run() {
						if (singleListener != null) {
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						} else {
							multiListener.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}, TAG).start();
	}

	private IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inventory)
			throws RemoteException, JSONException {
		String continuationToken = null;
		// getPurchases answers in pages; each page may carry a continuation token, and the loop
		// asks again with it until the token is null or empty.
		do {
			Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Purchase query failed");
			}
			List<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: signature i belongs to purchase data i.
			for (int i = 0; i < purchaseData.size(); ++i) {
				Purchase purchase = verifiedPurchase(purchaseData.get(i), signatures.get(i));
				if (purchase == null) {
					// One bad signature fails the whole query, and queryInventoryAsync then hands
					// over an empty inventory.
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature check failed");
				}
				inventory.addPurchase(purchase);
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));

		// SKUs of owned items come first, then moreSkus; a SKU in both is sent twice, and
		// Inventory keeps one details entry per SKU.
		ArrayList<String> skus = new ArrayList<String>();
		for (Purchase purchase : inventory.getAllPurchases()) {
			skus.add(purchase.getSku());
		}
		if (moreSkus != null) {
			skus.addAll(moreSkus);
		}
		// With no owned items and no moreSkus there is nothing to ask, and the query succeeds with
		// no details.
		if (querySkuDetails && !skus.isEmpty()) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = getResponseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Product details query failed");
			}
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory query successful");
	}

	/**
	 * The purchase when its SHA1withRSA signature verifies against the public key, else null: an
	 * empty or malformed key, data or signature fails the check.
	 */
	private Purchase verifiedPurchase(String purchaseData, String signature) {
		try {
			// The public key is Base64-decoded and parsed as an X.509 key spec on every call.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes("UTF-8"));
			// Only a signature that verifies yields a Purchase; a JSON error in Purchase's
			// constructor is caught below and also gives null.
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return new Purchase(purchaseData);
			}
		} catch (Exception e) {
			// Any exception here, from a bad key, bad Base64, a null purchase data string or
			// unparsable JSON, ends in null instead of reaching the caller.
			logDebug("Purchase signature check failed: " + e);
		}
		return null;
	}

	/**
	 * Every billing call goes through here, so an unbound helper fails with a RemoteException that
	 * each caller already catches.
	 */
	private IInAppBillingService service() throws RemoteException {
		if (mService == null) {
			throw new RemoteException("Billing service not connected");
		}
		return mService;
	}

	/** A missing response code means success, as the billing service leaves it out then. */
	private static int getResponseCode(Bundle bundle) {
		// Casting to Number accepts the code whatever numeric type the Bundle holds it as.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	/** Hands a result to its listener on the UI thread, unless the helper was disposed. */
	private void report(final Runnable callback) {
		// mDisposed is read when the posted task runs, not when it is posted, so a dispose in
		// between still drops the callback.
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					callback.run();
				}
			}
		});
	}

	/**
	 * Messages appear only after enableDebugLogging(true).
	 */
	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
