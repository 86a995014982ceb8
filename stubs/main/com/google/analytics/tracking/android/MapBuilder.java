// Stand-in for Google Analytics v3 for Android (not served). No server: hits are built and queued
// in GAServiceManager, where a real dispatcher would send them.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Builds a hit's fields, keyed by their Measurement Protocol parameter names. */
public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return hit("event").set("&ec", category).set("&ea", action).set("&el", label).set("&ev", value);
	}

	public static MapBuilder createAppView() {
		return hit("appview");
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
			Double tax, Double shipping, String currencyCode) {
		return hit("transaction").set("&ti", transactionId).set("&ta", affiliation).set("&tr", revenue)
				.set("&tt", tax).set("&ts", shipping).set("&cu", currencyCode);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category,
			Double price, Long quantity, String currencyCode) {
		return hit("item").set("&ti", transactionId).set("&in", name).set("&ic", sku).set("&iv", category)
				.set("&ip", price).set("&iq", quantity).set("&cu", currencyCode);
	}

	public static MapBuilder createSocial(String network, String action, String target) {
		return hit("social").set("&sn", network).set("&sa", action).set("&st", target);
	}

	static MapBuilder hit(String hitType) {
		return new MapBuilder().set(Fields.HIT_TYPE, hitType);
	}

	/** A null value leaves the field out. */
	public MapBuilder set(String key, Object value) {
		if (value != null) {
			mMap.put(key, String.valueOf(value));
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
