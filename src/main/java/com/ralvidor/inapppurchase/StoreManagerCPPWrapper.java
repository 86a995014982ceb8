package com.ralvidor.inapppurchase;

/**
 * The store's static entry points for the native side.
 */
public class StoreManagerCPPWrapper {
	private StoreManagerCPPWrapper() {}

	/**
	 * Starts the purchase of productID on the registered store manager. Returns false when none is
	 * registered.
	 */
	public static boolean purchase(String productID) {
		StoreManagerGooglePlay storeManager = StoreManagerGooglePlay.getInstance();
		if (storeManager == null) {
			return false;
		}
		storeManager.purchase(productID);
		return true;
	}
}
