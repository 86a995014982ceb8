package com.ralvidor.playhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.content.PHPurchase.Resolution;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;
import com.playhaven.src.publishersdk.purchases.PHPublisherIAPTrackingRequest;
import com.ralvidor.game.GameActivity;
import com.ralvidor.game.GameTestCase;
import com.ralvidor.inapppurchase.StoreManagerGooglePlay;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayHavenTest extends GameTestCase {
	private PlayHavenManager playHaven;

	@Before
	public void clearRequests() {
		PHPublisherOpenRequest.sent.clear();
		PHPublisherContentRequest.sent.clear();
		PHPublisherIAPTrackingRequest.sent.clear();
		// The manager the game uses, the same object that content requests get as their purchase
		// delegate.
		playHaven = PlayHavenManager.getInstance();
	}

	private static PHPurchase purchaseOf(String product) {
		PHPurchase purchase = new PHPurchase();
		purchase.product = product;
		return purchase;
	}

	/**
	 * Product, quantity and resolution of the index-th tracking request, in send order.
	 */
	private static List<Object> tracked(int index) {
		PHPublisherIAPTrackingRequest request = PHPublisherIAPTrackingRequest.sent.get(index);
		return Arrays.<Object>asList(request.product, request.quantity, request.resolution);
	}

	@Test
	public void openRequestIsSentWithTheStartsToken() {
		playHaven.openRequest();
		assertEquals(GameActivity.PLAYHAVEN_TOKEN, PHPublisherOpenRequest.sent.get(0).token);
	}

	@Test
	public void contentRequestIsSentWithTheManagerAsPurchaseDelegate() {
		playHaven.requestPlayHavenContent("level_complete");
		PHPublisherContentRequest request = PHPublisherContentRequest.sent.get(0);
		assertEquals("level_complete", request.placement);
		assertSame(playHaven, request.getPurchaseDelegate());
	}

	@Test
	public void offeredPurchaseIsQueuedWhenTheStoreStartsItElseReportedAsError() {
		playHaven.requestPlayHavenContent("shop");
		PHPublisherContentRequest request = PHPublisherContentRequest.sent.get(0);
		PHPurchase gem = purchaseOf("gem");
		// With the store present, the offer starts the purchase screen and the purchase is queued
		// unresolved. Once the store singleton is cleared, the coin is resolved as Error at once,
		// tracked with quantity 1, and never queued.
		request.getPurchaseDelegate().shouldMakePurchase(request, gem);
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList(gem), playHaven.mQueuedPurchases);

		StoreManagerGooglePlay.setInstance(null);
		PHPurchase coin = purchaseOf("coin");
		request.getPurchaseDelegate().shouldMakePurchase(request, coin);
		assertEquals(Resolution.Error, coin.resolution);
		assertEquals(Arrays.<Object>asList("coin", 1, Resolution.Error), tracked(0));
		assertEquals(Arrays.asList(gem), playHaven.mQueuedPurchases);
	}

	@Test
	public void reportResolvesTheQueuedPurchaseOfThatProduct() {
		PHPurchase gem = purchaseOf("gem");
		PHPurchase coin = purchaseOf("coin");
		playHaven.mQueuedPurchases.addAll(Arrays.asList(gem, coin));
		// Resolving "coin" sets its resolution and removes only that purchase from the queue,
		// leaving gem waiting.
		playHaven.reportAndTrackAndroidPurchase("coin", PlayHavenManager.PURCHASE_RESOLUTION_BUY);
		assertEquals(Resolution.Buy, coin.resolution);
		assertEquals(Arrays.<Object>asList("coin", 1, Resolution.Buy), tracked(0));
		assertEquals(Arrays.asList(gem), playHaven.mQueuedPurchases);
	}

	@Test
	public void resultCodesMapToResolutionsAndAreTrackedByProductWhenNoneIsQueued() {
		// Code 99 is none of the constants and, like FAILURE, ends as Error. With nothing queued,
		// each report is still tracked under its product, one request per call, so tracked(i)
		// belongs to the i-th report.
		int[] codes = { PlayHavenManager.PURCHASE_RESOLUTION_BUY, PlayHavenManager.PURCHASE_RESOLUTION_CANCEL,
				PlayHavenManager.PURCHASE_RESOLUTION_ERROR, PlayHavenManager.PURCHASE_RESOLUTION_FAILURE, 99 };
		List<Object> resolutions = new ArrayList<Object>();
		for (int i = 0; i < codes.length; ++i) {
			playHaven.reportAndTrackAndroidPurchase("gem", codes[i]);
			assertEquals("gem", tracked(i).get(0));
			resolutions.add(tracked(i).get(2));
		}
		assertEquals(Arrays.<Object>asList(Resolution.Buy, Resolution.Cancel, Resolution.Error, Resolution.Error,
				Resolution.Error), resolutions);
	}
}
