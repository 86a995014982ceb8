// Stand-in for Google Play's billing service, which is not rebuilt. It answers as Play would for
// this app while nothing is paid: billing supported, nothing owned, and a buy intent for a purchase
// screen that completes no payment by itself. Only a test's own call to own() sets an item owned;
// its purchase data carries no valid signature, as no key is made.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	public static final String PURCHASE_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";
	private final Application mApplication;
	/** Purchase token by owned SKU. */
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();

	/** Registers the stand-in as the service that binding to Play's billing intent reaches. */
	public BillingServiceStandIn(Application application) {
		mApplication = application;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "InAppBillingService"), this);
	}

	/** Sets the item owned, as after a payment, and returns its purchase data. */
	public synchronized String own(String sku) {
		mOwned.put(sku, UUID.randomUUID().toString());
		return purchaseData(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (mOwned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent screen = new Intent(PURCHASE_SCREEN_ACTION).putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApplication, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> purchaseData = new ArrayList<String>();
		for (String sku : mOwned.keySet()) {
			purchaseData.add(purchaseData(sku));
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(mOwned.size(), "")));
		return bundle;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				details.add(new JSONObject().put("productId", sku).put("type", type).toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	/** An item that is not owned fails with 8; an owned one is consumed once. */
	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.values().remove(purchaseToken) ? 0 : 8;
	}

	private String purchaseData(String sku) {
		try {
			return new JSONObject().put("productId", sku).put("purchaseToken", mOwned.get(sku)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
