/*
 * Prints one labelled line per check instead of asserting, so its output shows what each entry
 * point the native side uses gives on a Robolectric device: environment (E), NFC (N), analytics
 * (A), store (S) and PlayHaven (P). Later steps depend on state that earlier ones leave: the mail
 * app installed for E8, the items owned in billing, and the NativeSide flag that refuses
 * transactions. The last block stops and destroys the activity and prints whether the Flurry
 * session and billing binding remain.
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
	@Test
	public void run() throws Exception {
		print("E1 display", EnvironmentAndroidInterface.staticGetXDPI(), EnvironmentAndroidInterface.staticGetYDPI(),
				EnvironmentAndroidInterface.staticGetScreenDiagonalInches());
		print("E2 open URL", EnvironmentAndroidInterface.staticOpenURL("https://example.org/"),
				shadowOf(activity).getNextStartedActivity());
		// E3 prints what the proxy getters return once these JVM system properties are set.
		System.setProperty("http.proxyHost", "proxy.local");
		System.setProperty("http.proxyPort", "3128");
		print("E3 proxy", EnvironmentAndroidInterface.staticGetProxyName(), EnvironmentAndroidInterface.staticGetProxyPort());
		print("E4 network", EnvironmentAndroidInterface.staticIsNetworkAvailable());
		EnvironmentAndroidInterface.staticVibrate(250);
		print("E5 vibrate", shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		print("E6 app", EnvironmentAndroidInterface.staticGetAppName(), EnvironmentAndroidInterface.staticGetVersionNumber(),
				EnvironmentAndroidInterface.staticGetInstallerPackageName(), EnvironmentAndroidInterface.staticGetAPKPath());
		print("E7 device", EnvironmentAndroidInterface.staticGetDeviceHardwareName(), EnvironmentAndroidInterface.staticGetDeviceOSVersion(),
				EnvironmentAndroidInterface.staticGetDeviceLanguage(), EnvironmentAndroidInterface.staticGetDeviceCountry(),
				EnvironmentAndroidInterface.staticGetDeviceAndroidID(), EnvironmentAndroidInterface.staticGetRegServerID(),
				EnvironmentAndroidInterface.staticGetDeviceRAM() + " MB");
		// Asked before and after installMailApp, so the output shows the result with no app to
		// take the mail and with one.
		print("E8 e-mail, no mail app", EnvironmentAndroidInterface.staticOpenEmailClient("support@example.org", "Hello", "Body"));
		installMailApp();
		print("E8 e-mail", EnvironmentAndroidInterface.staticOpenEmailClient("support@example.org", "Hello", "Body"),
				shadowOf(activity).getNextStartedActivity());
		print("E9 download path", EnvironmentAndroidInterface.staticGetDownloadPath());
		print("E10 assets", NativeSide.calls("setAssetManager"));

		print("N1 NFC", CommunicationAndroid.staticIsNFCAvailable(), CommunicationAndroid.staticIsNFCEnabled());
		CommunicationAndroid.staticEnableNFC();
		print("N1 enable NFC", shadowOf(activity).getNextStartedActivity().getAction());

		// Reads back the Crittercism user metadata stored in shared preferences under the
		// configured app ID.
		print("A1 Crittercism user metadata", activity.getSharedPreferences(
				"com.crittercism." + GameActivity.CRITTERCISM_APP_ID + ".usermetadata", Context.MODE_PRIVATE).getString("data", null));
		print("A2 GA", GameActivity.GA_CONFIG, Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName());
		print("A3 Flurry session open", FlurryAgent.getOpenSessionApiKey() != null);
		NativeSide.customDimensions.put(1, "level-3");
		AnalyticsManagerAndroid analytics = AnalyticsManagerAndroid.getInstance();
		analytics.sendGoogleAnalyticsViewName("Shop");
		analytics.sendGoogleAnalyticsEvent("ui", "tap", "buy", 1);
		analytics.sendGoogleAnalyticsEcommerceEvent("T1", "store", 0.99, 0, 0, "USD", "Gems", "gem", "currency", 0.99, 1);
		analytics.sendGoogleAnalyticsSocialInteraction("network", "share", "score");
		// Prints every queued hit, including any queued before the four sent just above.
		for (Object hit : GAServiceManager.getInstance().getQueuedHits()) {
			print("A4 hit", hit);
		}

		StoreManagerGooglePlay store = StoreManagerGooglePlay.getInstance();
		// Counts the service connections bound on the application.
		print("S1 setup: billing service bound", shadowOf(application).getBoundServiceConnections().size());
		print("S2 purchase started", StoreManagerCPPWrapper.purchase("gem"));
		// Returns a cancelled result for the purchase screen just started; the activity routes it
		// through onActivityResult to the store.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		print("S2 user cancelled", NativeSide.calls("transactionFailed"));
		store.restorePurchases();
		// Called before reading native calls that the store makes later rather than at once.
		NativeSide.settle();
		print("S4 restore", NativeSide.calls("restorePurchasesQuerySuccessful"));
		// With "coin" owned, buying it again gets the already-owned refusal, printed as the second
		// transactionFailed call.
		billing.own("coin");
		StoreManagerCPPWrapper.purchase("coin");
		NativeSide.settle();
		print("S3 already owned", NativeSide.calls("transactionFailed").get(1));
		// Behind the purchase check: a purchase as the helper hands it on once its signature holds.
		NativeSide.refuseTransactions = true;
		store.consumePurchase(new Purchase(billing.own("gem")));
		NativeSide.settle();
		print("S5 refused, retried while refused", store.flushQueuedPurchases());
		NativeSide.refuseTransactions = false;
		print("S5 retried once accepted", store.flushQueuedPurchases(), NativeSide.calls("processTransaction").size());
		// Cleared so the S6 count covers only the two consumptions below.
		NativeSide.received.clear();
		Purchase shield = new Purchase(billing.own("shield"));
		store.consumePurchase(shield);
		NativeSide.settle();
		// The same Purchase, with the same token, is consumed a second time; the printed count
		// shows how often it was processed.
		store.consumePurchase(shield);
		NativeSide.settle();
		print("S6 consumed twice, processed", NativeSide.calls("processTransaction").size());

		PlayHavenManager playHaven = PlayHavenManager.getInstance();
		playHaven.openRequest();
		print("P1 open requests sent", PHPublisherOpenRequest.sent.size());
		playHaven.requestPlayHavenContent("level_complete");
		PHPublisherContentRequest request = PHPublisherContentRequest.sent.get(0);
		print("P2 content request", request.placement, request.getPurchaseDelegate() == playHaven);
		PHPurchase offered = new PHPurchase();
		offered.product = "gem";
		// Acts as PlayHaven offering "gem" through the content request's purchase delegate, which
		// P2 showed is the manager itself.
		request.getPurchaseDelegate().shouldMakePurchase(request, offered);
		// That purchase is then reported as cancelled; the print shows the resolution set on the
		// offer and the tracking request sent.
		playHaven.reportAndTrackAndroidPurchase("gem", PlayHavenManager.PURCHASE_RESOLUTION_CANCEL);
		PHPublisherIAPTrackingRequest tracked = PHPublisherIAPTrackingRequest.sent.get(0);
		print("P3/P4 purchase reported and tracked", offered.resolution, tracked.product, tracked.resolution);

		// onStop ends the Flurry session and onDestroy calls the store's onDestroy; the two prints
		// show what remains afterwards.
		controller.pause().stop().destroy();
		print("A3 Flurry session open after stop", FlurryAgent.getOpenSessionApiKey() != null);
		print("S7 billing service bound after destroy", shadowOf(application).getBoundServiceConnections().size());
	}

	/**
	 * Joins the label and each result's toString with single spaces; a null result prints as
	 * "null".
	 */
	private static void print(String job, Object... results) {
		StringBuilder line = new StringBuilder(job).append(':');
		for (Object result : results) {
			line.append(' ').append(result);
		}
		System.out.println(line);
	}
}
