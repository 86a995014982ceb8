package com.ralvidor.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.ralvidor.game.GameActivity;
import com.ralvidor.game.GameTestCase;
import com.ralvidor.inapppurchase.googleplayutil.IabHelper;
import com.ralvidor.inapppurchase.googleplayutil.IabResult;
import com.ralvidor.inapppurchase.googleplayutil.Inventory;
import com.ralvidor.inapppurchase.googleplayutil.Purchase;
import com.ralvidor.nativeside.NativeSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Purchases that pass the signature check need the game's key, which no test makes: those tests
 * begin behind the check, handing on a Purchase as the billing helper would.
 */
public class StoreTest extends GameTestCase {
	/**
	 * Response 0 counts as success; tests pass it where the helper would report a finished call.
	 */
	private static final IabResult OK = new IabResult(0, "OK");

	/**
	 * The store is a singleton, so a test that replaces it with setInstance changes what this and
	 * StoreManagerCPPWrapper reach for the rest of that test.
	 */
	private StoreManagerGooglePlay store() {
		return StoreManagerGooglePlay.getInstance();
	}

	private List<String> ownedSkus() {
		return billing.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	/** The first arguments of each transactionFailed call: SKU, reason and response. */
	private static List<List<Object>> failures() {
		// Each recorded call begins with its name, as the processTransaction checks show, so
		// subList(1, 4) keeps the three arguments after it; the entries are replaced in the
		// returned list itself.
		List<List<Object>> failures = NativeSide.calls("transactionFailed");
		for (int i = 0; i < failures.size(); ++i) {
			failures.set(i, failures.get(i).subList(1, 4));
		}
		return failures;
	}

	/** Starts a purchase and returns the purchase screen's result as given. */
	private void purchaseWithScreenResult(int resultCode, Intent data) {
		assertTrue(StoreManagerCPPWrapper.purchase("gem"));
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GameActivity.PURCHASE_REQUEST_CODE, screen.requestCode);
		assertEquals(BillingServiceStandIn.PURCHASE_SCREEN_ACTION, screen.intent.getAction());
		// Feeds the code and data back to the activity as the screen's answer, which reaches the
		// store's result handling.
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
	}

	@Test
	public void failReasonsForResponses() {
		// Each pair is {response, fail reason}. Responses 0, 2 and -4 share reason 8, the same 8
		// that the cancel, verification and service failures below carry, while 6 gives 5 and 7
		// gives 7, which the screen and already-owned tests meet again.
		int[][] responseAndReason = { { 1, 0 }, { 3, 4 }, { 4, 6 }, { 6, 5 }, { 7, 7 }, { 8, 1 }, { 0, 8 }, { 2, 8 }, { -4, 8 } };
		for (int[] pair : responseAndReason) {
			assertEquals(pair[1], StoreManagerGooglePlay.getFailReasonForResponse(pair[0]));
		}
	}

	@Test
	public void startConnectsToTheBillingService() {
		// One bound connection after start shows the store bound to the billing service; the
		// destroy test checks that it drops to 0.
		assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
	}

	@Test
	public void cancelledPurchaseFailsTheTransaction() {
		// A cancelled screen with no data fails the transaction, and the failure carries no SKU
		// even though "gem" was asked for.
		purchaseWithScreenResult(Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(Arrays.<Object>asList(null, 8, IabHelper.IABHELPER_USER_CANCELLED)), failures());
	}

	@Test
	public void successfulPurchaseIsConsumedThenProcessed() throws Exception {
		Purchase gem = new Purchase(billing.own("gem"));
		store().onIabPurchaseFinished(OK, gem);
		NativeSide.settle();
		assertEquals(Arrays.asList(Arrays.<Object>asList("processTransaction", gem)), NativeSide.calls("processTransaction"));
		assertEquals(Collections.emptyList(), ownedSkus());
	}

	@Test
	public void purchaseScreenFailuresAndOtherRequestCodes() {
		// Response 6 inside a RESULT_OK answer still fails, with reason 5 as in the table. The
		// second answer has response 0 and well-formed data, but its signature is not one the
		// game's key verifies, so it fails with reason 8 and the verification-failed response.
		purchaseWithScreenResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		purchaseWithScreenResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		// A third purchase starts, but an answer under another request code is not the store's:
		// handleActivityResult returns false and no third failure is recorded.
		assertTrue(StoreManagerCPPWrapper.purchase("gem"));
		assertFalse(store().handleActivityResult(GameActivity.PURCHASE_REQUEST_CODE + 1, Activity.RESULT_OK, null));
		assertEquals(Arrays.asList(Arrays.<Object>asList(null, 5, 6),
				Arrays.<Object>asList(null, 8, IabHelper.IABHELPER_VERIFICATION_FAILED)), failures());
	}

	@Test
	public void purchaseWithoutABillingServiceFails() {
		// With the billing action unbindable, the fresh store gets no service, and the purchase
		// fails with the service-unavailable response, which is already recorded without a settle.
		shadowOf(application).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		StoreManagerGooglePlay.setInstance(new StoreManagerGooglePlay(activity, "", 1));
		StoreManagerCPPWrapper.purchase("gem");
		assertEquals(Arrays.asList(Arrays.<Object>asList(null, 8, IabHelper.IABHELPER_SERVICE_UNAVAILABLE)), failures());
	}

	@Test
	public void alreadyOwnedFailsTheTransactionAndTheWholeInventoryIsConsumed() throws Exception {
		Purchase coin = new Purchase(billing.own("coin"));
		StoreManagerCPPWrapper.purchase("coin");
		NativeSide.settle();
		assertEquals(Arrays.asList(Arrays.<Object>asList(null, 7, 7)), failures());
		Inventory inventory = new Inventory();
		inventory.addPurchase(coin);
		inventory.addPurchase(new Purchase(billing.own("shield")));
		new ProductsQueryRequestDelegate(store(), null).onQueryInventoryFinished(OK, inventory);
		NativeSide.settle();
		assertEquals(Collections.emptyList(), ownedSkus());
	}

	@Test
	public void productsQueryConsumesOnlyTheListedProductsAndNothingOnFailure() throws Exception {
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase(billing.own("a")));
		inventory.addPurchase(new Purchase(billing.own("b")));
		// Only "a" is both listed and in the inventory, so only it is consumed; "c" is listed but
		// absent and "b" is present but unlisted, leaving ["b"]. A failed query (response 6)
		// consumes nothing, even with a null list.
		new ProductsQueryRequestDelegate(store(), new String[] { "a", "c" }).onQueryInventoryFinished(OK, inventory);
		NativeSide.settle();
		assertEquals(Arrays.asList("b"), ownedSkus());
		new ProductsQueryRequestDelegate(store(), null).onQueryInventoryFinished(new IabResult(6, "error"), inventory);
		NativeSide.settle();
		assertEquals(Arrays.asList("b"), ownedSkus());
	}

	@Test
	public void restoreReportsTheOwnedPurchasesOrTheFailure() throws Exception {
		// The first restore, with nothing owned, succeeds with an empty list. The second, with gem
		// owned, fails with reason 8 and the verification-failed response, since no purchase here
		// passes the signature check; only the name and those two arguments are compared.
		store().restorePurchases();
		NativeSide.settle();
		billing.own("gem");
		store().restorePurchases();
		NativeSide.settle();
		assertEquals(Arrays.asList("restorePurchasesQuerySuccessful", Collections.emptyList()), NativeSide.calls("restorePurchasesQuerySuccessful").get(0));
		assertEquals(Arrays.<Object>asList("restorePurchasesQueryFailed", 8, IabHelper.IABHELPER_VERIFICATION_FAILED),
				NativeSide.calls("restorePurchasesQueryFailed").get(0).subList(0, 3));
	}

	@Test
	public void refusedTransactionsAreQueuedUntilFlushedOrCleared() throws Exception {
		// While refuseTransactions is set, processing is refused and the purchase stays queued, so
		// the flush reports false. The count of 3 fits one recorded processTransaction per
		// attempt: the refused begin, the refused flush and the accepted flush. The coin is
		// refused (call 4) and then cleared from the queue, so the next flush has nothing to send:
		// it returns true and the count stays at 4.
		Purchase gem = new Purchase(billing.own("gem"));
		Purchase coin = new Purchase(billing.own("coin"));
		NativeSide.refuseTransactions = true;
		store().beginPurchaseProcessing(gem);
		assertFalse(store().flushQueuedPurchases());
		NativeSide.refuseTransactions = false;
		assertTrue(store().flushQueuedPurchases());
		assertEquals(3, NativeSide.calls("processTransaction").size());
		NativeSide.refuseTransactions = true;
		store().beginPurchaseProcessing(coin);
		store().clearQueuedPurchase(coin);
		assertTrue(store().flushQueuedPurchases());
		assertEquals(4, NativeSide.calls("processTransaction").size());
	}

	@Test
	public void consumedPurchasesAreProcessedAndOtherFailuresDropped() throws Exception {
		// The first consume succeeds and is processed; the second finds the gem no longer owned,
		// and that failure is dropped, so processing is reported only once. consumePurchases then
		// consumes a and b together.
		Purchase gem = new Purchase(billing.own("gem"));
		store().consumePurchase(gem);
		NativeSide.settle();
		store().consumePurchase(gem);
		NativeSide.settle();
		assertEquals(Arrays.asList(Arrays.<Object>asList("processTransaction", gem)), NativeSide.calls("processTransaction"));
		store().consumePurchases(Arrays.asList(new Purchase(billing.own("a")), new Purchase(billing.own("b"))));
		NativeSide.settle();
		assertEquals(Collections.emptyList(), ownedSkus());
	}

	@Test
	public void responseSixIsRetriedOnceForOneAndForSeveral() throws Exception {
		Purchase gem = new Purchase(billing.own("gem"));
		store().onConsumeFinished(gem, new IabResult(6, "error"));
		NativeSide.settle();
		assertEquals(Arrays.asList(Arrays.<Object>asList("processTransaction", gem)), NativeSide.calls("processTransaction"));
		List<Purchase> several = Arrays.asList(new Purchase(billing.own("a")), new Purchase(billing.own("b")));
		ShadowLog.clear();
		store().onConsumeMultiFinished(several, Arrays.asList(new IabResult(6, "error"), new IabResult(6, "error")));
		NativeSide.settle();
		assertEquals(Collections.emptyList(), ownedSkus());
		// A second consumption of the same purchase would fail with 8 and be logged.
		assertEquals(Collections.emptyList(), ShadowLog.getLogsForTag("PURCHASE_TAG"));
	}

	@Test
	public void destroyingTheActivityDisconnectsTheBillingService() {
		// Pausing, stopping and destroying the activity unbinds the service connection made at
		// start.
		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(application).getBoundServiceConnections().size());
	}
}
