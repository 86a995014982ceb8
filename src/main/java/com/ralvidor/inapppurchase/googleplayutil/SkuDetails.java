package com.ralvidor.inapppurchase.googleplayutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the JSON of Google Play's billing service.
 */
public class SkuDetails {
	private final String mSku;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mSku = new JSONObject(jsonSkuDetails).getString("productId");
	}

	public String getSku() { return mSku; }
}
