/*
 * Holds the owned purchases and product details that IabHelper fills during an inventory query,
 * each map keyed by SKU and kept in insertion order. Adding a second entry with the same SKU
 * replaces the first. getAllPurchases returns a new list, so callers can change it without
 * touching the inventory.
 */
package com.ralvidor.inapppurchase.googleplayutil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases, and product details when they were asked for, keyed by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
	private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku) { return mPurchases.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchases.values()); }
	public SkuDetails getSkuDetails(String sku) { return mSkuDetails.get(sku); }

	public void addPurchase(Purchase purchase) { mPurchases.put(purchase.getSku(), purchase); }
	void addSkuDetails(SkuDetails details) { mSkuDetails.put(details.getSku(), details); }
}
