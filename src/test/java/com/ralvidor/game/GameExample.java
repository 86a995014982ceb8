/*
 * Drives the game's Android entry points one by one, as the native side would call them, against a
 * simulated device, and prints each outcome through print instead of asserting it. The sections
 * share state: the activity, application, controller and billing objects the test base class
 * provides, and the calls, flags and queues kept statically in NativeSide. That makes the order of
 * steps matter, since later reads depend on earlier calls. The run ends by tearing the activity
 * down and checking what is still open.
 */
package com.ralvidor.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;
import com.playhaven.src.publishersdk.purchases.PHPublisherIAPTrackingRequest;
import com.ralvidor.analytics.AnalyticsManagerAndroid;
import com.ralvidor.communicationservices.CommunicationAndroid;
import com.ralvidor.inapppurchase.StoreManagerCPPWrapper;
import com.ralvidor.inapppurchase.StoreManagerGooglePlay;
import com.ralvidor.inapppurchase.googleplayutil.Purchase;
import com.ralvidor.nativeside.NativeSide;
import com.ralvidor.playhaven.PlayHavenManager;
import com.ralvidor.runtimeenvironment.EnvironmentAndroidInterface;

import org.junit.Test;

/**
 * Starts the game as a device would, then calls each entry point as the native side would and
 * prints what comes back. Run with: mvn test -Dtest=GameExample
 */
public class GameExample extends GameTestCase {
	/**
	 * This is the single test, and it contains no assertions, so a change in behaviour shows only
	 * in the printed lines.
	 */
	@Test
	public void run() throws Exception {
		print("display", EnvironmentAndroidInterface.staticGetXDPI(), EnvironmentAndroidInterface.staticGetYDPI(),
				EnvironmentAndroidInterface.staticGetScreenDiagonalInches());
		// getNextStartedActivity hands back the intent the URL call started, and removes it from
		// the queue so later checks see only newer intents.
		print("open URL", EnvironmentAndroidInterface.staticOpenURL("https://example.org/"),
				shadowOf(activity).getNextStartedActivity());
		// These are the standard JVM proxy properties, set right before the proxy getters so their
		// output can be compared with proxy.local and 3128.
		System.setProperty("http.proxyHost", "proxy.local");
		System.setProperty("http.proxyPort", "3128");
		print("proxy", EnvironmentAndroidInterface.staticGetProxyName(), EnvironmentAndroidInterface.staticGetProxyPort());
		print("network", EnvironmentAndroidInterface.staticIsNetworkAvailable());
		EnvironmentAndroidInterface.staticVibrate(250);
		// Reads back the duration the shadow Vibrator recorded, to compare with the 250 ms
		// requested.
		print("vibrate", shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		print("app", EnvironmentAndroidInterface.staticGetAppName(), EnvironmentAndroidInterface.staticGetVersionNumber(),
				EnvironmentAndroidInterface.staticGetInstallerPackageName(), EnvironmentAndroidInterface.staticGetAPKPath());
		print("device", EnvironmentAndroidInterface.staticGetDeviceHardwareName(), EnvironmentAndroidInterface.staticGetDeviceOSVersion(),
				EnvironmentAndroidInterface.staticGetDeviceLanguage(), EnvironmentAndroidInterface.staticGetDeviceCountry(),
				EnvironmentAndroidInterface.staticGetDeviceAndroidID(), EnvironmentAndroidInterface.staticGetRegServerID(),
				EnvironmentAndroidInterface.staticGetDeviceRAM() + " MB");
		// This first call runs before any mail app is installed, so it shows the no-handler path;
		// the same call is repeated after installMailApp.
		print("e-mail, no mail app", EnvironmentAndroidInterface.staticOpenEmailClient("support@example.org", "Hello", "Body"));
		installMailApp();
		print("e-mail", EnvironmentAndroidInterface.staticOpenEmailClient("support@example.org", "Hello", "Body"),
				shadowOf(activity).getNextStartedActivity());
		print("download path", EnvironmentAndroidInterface.staticGetDownloadPath());
		// NativeSide.calls lists the recorded native calls of the given name.
		print("assets", NativeSide.calls("setAssetManager"));

		print("NFC", CommunicationAndroid.staticIsNFCAvailable(), CommunicationAndroid.staticIsNFCEnabled());
		CommunicationAndroid.staticEnableNFC();
		// Enabling NFC is checked only through the action of the intent it started.
		print("enable NFC", shadowOf(activity).getNextStartedActivity().getAction());

		print("Crittercism user metadata", activity.getSharedPreferences(
				"com.crittercism." + GameActivity.CRITTERCISM_APP_ID + ".usermetadata", Context.MODE_PRIVATE).getString("data", null));
		print("GA", GameActivity.GA_CONFIG, Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName());
		print("Flurry session open", FlurryAgent.getOpenSessionApiKey() != null);
		// The custom dimension is stored before the hits below are sent.
		NativeSide.customDimensions.put(1, "level-3");
		AnalyticsManagerAndroid analytics = AnalyticsManagerAndroid.getInstance();
		analytics.sendGoogleAnalyticsViewName("Shop");
		analytics.sendGoogleAnalyticsEvent("ui", "tap", "buy", 1);
		analytics.sendGoogleAnalyticsEcommerceEvent("T1", "store", 0.99, 0, 0, "USD", "Gems", "gem", "currency", 0.99, 1);
		analytics.sendGoogleAnalyticsSocialInteraction("network", "share", "score");
		// These hits are read from the service manager's queue, so they are printed without being
		// dispatched.
		for (Object hit : GAServiceManager.getInstance().getQueuedHits()) {
			print("GA hit", hit);
		}

		StoreManagerGooglePlay store = StoreManagerGooglePlay.getInstance();
		// The bound-connection count here can be compared with the count taken after destroy.
		print("setup: billing service bound", shadowOf(application).getBoundServiceConnections().size());
		print("purchase started", StoreManagerCPPWrapper.purchase("gem"));
		// Simulates the user cancelling the billing flow by returning RESULT_CANCELED for the
		// intent started for result.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		print("purchase cancelled", NativeSide.calls("transactionFailed"));
		store.restorePurchases();
		NativeSide.settle();
		print("restore purchases", NativeSide.calls("restorePurchasesQuerySuccessful"));
		billing.own("coin");
		StoreManagerCPPWrapper.purchase("coin");
		NativeSide.settle();
		// Index 1 is read because the cancelled purchase already recorded the first
		// transactionFailed.
		print("purchase of an owned item", NativeSide.calls("transactionFailed").get(1));
		// Behind the purchase check: a purchase as the helper hands it on once its signature holds.
		NativeSide.refuseTransactions = true;
		store.consumePurchase(new Purchase(billing.own("gem")));
		NativeSide.settle();
		print("refused transaction, retried while refused", store.flushQueuedPurchases());
		NativeSide.refuseTransactions = false;
		// The second flush runs once refusals stop, and the processTransaction count shows whether
		// the queued purchase went through.
		print("refused transaction, retried once accepted", store.flushQueuedPurchases(), NativeSide.calls("processTransaction").size());
		// The calls are cleared so the next count covers only the shield.
		NativeSide.received.clear();
		Purchase shield = new Purchase(billing.own("shield"));
		store.consumePurchase(shield);
		NativeSide.settle();
		// The same Purchase object is consumed again, so the count shows whether the repeat is
		// processed.
		store.consumePurchase(shield);
		NativeSide.settle();
		print("purchase consumed twice, processed", NativeSide.calls("processTransaction").size());

		PlayHavenManager playHaven = PlayHavenManager.getInstance();
		playHaven.openRequest();
		print("PlayHaven open requests sent", PHPublisherOpenRequest.sent.size());
		playHaven.requestPlayHavenContent("level_complete");
		PHPublisherContentRequest request = PHPublisherContentRequest.sent.get(0);
		print("PlayHaven content request", request.placement, request.getPurchaseDelegate() == playHaven);
		PHPurchase offered = new PHPurchase();
		offered.product = "gem";
		// The test acts as the PlayHaven SDK, offering a purchase to the delegate and then
		// reporting it as cancelled.
		request.getPurchaseDelegate().shouldMakePurchase(request, offered);
		playHaven.reportAndTrackAndroidPurchase("gem", PlayHavenManager.PURCHASE_RESOLUTION_CANCEL);
		PHPublisherIAPTrackingRequest tracked = PHPublisherIAPTrackingRequest.sent.get(0);
		print("PlayHaven purchase reported and tracked", offered.resolution, tracked.product, tracked.resolution);

		controller.pause().stop().destroy();
		print("Flurry session open after stop", FlurryAgent.getOpenSessionApiKey() != null);
		print("billing service bound after destroy", shadowOf(application).getBoundServiceConnections().size());
	}

	/**
	 * Writes the label, a colon, then each result after a space, e.g. "NFC: true false". With no
	 * results only "NFC:" prints, and a null result prints as null.
	 */
	private static void print(String label, Object... results) {
		StringBuilder line = new StringBuilder(label).append(':');
		for (Object result : results) {
			line.append(' ').append(result);
		}
		System.out.println(line);
	}
}
