// Stand-in for the game's native (C++) side, the host, which is not rebuilt: Robolectric shadows
// for the project's native methods, listed in robolectric.properties. Each records what it
// received, for the example and the tests to read.
package com.ralvidor.nativeside;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Looper;

import com.ralvidor.analytics.AnalyticsManagerAndroid;
import com.ralvidor.inapppurchase.StoreManagerGooglePlay;
import com.ralvidor.inapppurchase.googleplayutil.Purchase;
import com.ralvidor.inapppurchase.googleplayutil.SkuDetails;
import com.ralvidor.runtimeenvironment.AssetManagerAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NativeSide {
	/** Each call received, oldest first: the method's name, then its arguments (arrays as lists). */
	public static final List<List<Object>> received = new ArrayList<List<Object>>();
	/** The custom dimensions that the game has set, by index. */
	public static final HashMap<Integer, String> customDimensions = new HashMap<Integer, String>();
	/** Set to make the game refuse the transactions it is handed. */
	public static boolean refuseTransactions = false;

	public static void reset() {
		received.clear();
		customDimensions.clear();
		refuseTransactions = false;
	}

	/** The calls received under the given method name. */
	public static List<List<Object>> calls(String name) {
		List<List<Object>> calls = new ArrayList<List<Object>>();
		for (List<Object> call : received) {
			if (call.get(0).equals(name)) {
				calls.add(call);
			}
		}
		return calls;
	}

	/**
	 * The host's loop: runs the UI thread's queue until it is empty and the billing helper's
	 * background work ("IabHelper" threads) has ended.
	 */
	public static void settle() throws InterruptedException {
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 2000; ++i) {
			mainLooper.idle();
			boolean busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				busy |= thread.getName().equals("IabHelper");
			}
			if (!busy && mainLooper.isIdle()) {
				return;
			}
			Thread.sleep(5);
		}
		throw new IllegalStateException("The billing helper's work did not end");
	}

	private static void record(Object... call) {
		received.add(Arrays.asList(call));
	}

	@Implements(AssetManagerAdapter.class)
	public static class Assets {
		@Implementation
		protected static void setAssetManager(AssetManager assetManager) {
			record("setAssetManager", assetManager);
		}
	}

	@Implements(AnalyticsManagerAndroid.class)
	public static class Analytics {
		@Implementation
		protected static HashMap<Integer, String> gaCustomDimensions() {
			return new HashMap<Integer, String>(customDimensions);
		}
	}

	@Implements(StoreManagerGooglePlay.class)
	public static class Store {
		@Implementation
		protected static boolean processTransaction(Purchase purchase) {
			record("processTransaction", purchase);
			return !refuseTransactions;
		}

		@Implementation
		protected static void productsQuerySuccessful(int responseCode, SkuDetails[] products) {
			record("productsQuerySuccessful", responseCode, Arrays.asList(products));
		}

		@Implementation
		protected static void productsQueryFailed(int errorCode, int responseCode, int subResponseCode, String message) {
			record("productsQueryFailed", errorCode, responseCode, subResponseCode, message);
		}

		@Implementation
		protected static void restorePurchasesQuerySuccessful(Purchase[] activeSubscriptions) {
			record("restorePurchasesQuerySuccessful", Arrays.asList(activeSubscriptions));
		}

		@Implementation
		protected static void restorePurchasesQueryFailed(int errorCode, int responseCode, String message) {
			record("restorePurchasesQueryFailed", errorCode, responseCode, message);
		}

		@Implementation
		protected static void transactionFailed(String sku, int errorCode, int responseCode, String message) {
			record("transactionFailed", sku, errorCode, responseCode, message);
		}
	}
}
