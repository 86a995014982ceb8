/*
 * Robolectric tests of AnalyticsManagerAndroid. Crittercism set-up is checked through a shadow
 * that records calls, Google Analytics by counting and reading the hits queued in
 * GAServiceManager, and Flurry by the session key FlurryAgent reports. Tests that send hits first
 * take the current count and read only later hits through hitsSince, since the queue also holds
 * hits sent before the test.
 */
package com.ralvidor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.ralvidor.analytics.AnalyticsManagerAndroid.GAConfig;
import com.ralvidor.game.GameActivity;
import com.ralvidor.game.GameTestCase;
import com.ralvidor.nativeside.NativeSide;
import com.ralvidor.runtimeenvironment.EnvironmentAndroid;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AnalyticsTest extends GameTestCase {
	/** Records what Crittercism is given. */
	@Implements(Crittercism.class)
	public static class RecordingCrittercism {
		/**
		 * Static, so it outlives each test; the tests that use it clear it first.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected static void initialize(Context context, String appID) {
			calls.add("initialize " + appID);
		}

		@Implementation
		protected static void setUsername(String username) {
			calls.add("setUsername " + username);
		}
	}

	private final AnalyticsManagerAndroid analytics = AnalyticsManagerAndroid.getInstance();

	/** The hits queued since the given count. */
	private static List<Map<String, String>> hitsSince(int count) {
		// count marks where this test's hits begin; subList gives a view of the queue from there.
		List<Map<String, String>> hits = GAServiceManager.getInstance().getQueuedHits();
		return hits.subList(count, hits.size());
	}

	private static int hitCount() {
		return GAServiceManager.getInstance().getQueuedHits().size();
	}

	@Test
	@Config(shadows = RecordingCrittercism.class)
	public void crittercismIsInitialisedWithTheRegServerIDAsUsername() {
		RecordingCrittercism.calls.clear();
		startGame();
		// The expected username is the reg server ID with its hyphens removed.
		String username = EnvironmentAndroid.getInstance().getRegServerID().replace("-", "");
		assertEquals(Arrays.asList("initialize " + GameActivity.CRITTERCISM_APP_ID, "setUsername " + username),
				RecordingCrittercism.calls);
	}

	@Test
	@Config(shadows = RecordingCrittercism.class)
	public void crittercismUsernameIsStrippedOfHyphensAndCutTo32() {
		RecordingCrittercism.calls.clear();
		// Four cases: "ab-cd" becomes "abcd"; the 43-character ID loses 3 hyphens to 40 characters
		// and is cut to its first 32; "----" strips to empty and null has nothing, and both get
		// only "initialize id" with no setUsername.
		String[] regServerIDs = { "ab-cd", "0123456789-0123456789-0123456789-0123456789", "----", null };
		for (final String regServerID : regServerIDs) {
			// An anonymous subclass registered as the environment instance feeds each ID to
			// initializeCrittercism.
			EnvironmentAndroid.setInstance(new EnvironmentAndroid(activity, "app") {
				@Override
				public String getRegServerID() {
					return regServerID;
				}
			});
			analytics.initializeCrittercism(activity, "id");
		}
		assertEquals(Arrays.asList("initialize id", "setUsername abcd", "initialize id",
				"setUsername 01234567890123456789012345678901", "initialize id", "initialize id"), RecordingCrittercism.calls);
	}

	@Test
	public void startTracksWithTheProductionIDAndReportsUncaughtExceptions() {
		int count = hitCount();
		analytics.sendGoogleAnalyticsViewName("Menu");
		// &tid holds the tracking ID, expected to be GameActivity's production ID.
		assertEquals(GameActivity.GA_PRODUCTION_TRACKING_ID, hitsSince(count).get(0).get("&tid"));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof com.google.analytics.tracking.android.ExceptionReporter);
	}

	@Test
	public void configChoosesTheTrackingIDAndDryRun() {
		int count = hitCount();
		// Under DeveloperDebug the first view queues no hit, as the unchanged count shows; after
		// setDryRun(false) the same config's hit carries the QA ID, then QA gives UA-QA and
		// Production gives UA-PROD.
		analytics.initializeGoogleAnalyticsTracker(activity, "UA-PROD", "UA-QA", GAConfig.DeveloperDebug, false);
		analytics.sendGoogleAnalyticsViewName("Debug");
		assertEquals(count, hitCount());
		GoogleAnalytics.getInstance(activity).setDryRun(false);
		analytics.sendGoogleAnalyticsViewName("Debug");
		analytics.initializeGoogleAnalyticsTracker(activity, "UA-PROD", "UA-QA", GAConfig.QA, false);
		analytics.sendGoogleAnalyticsViewName("QA");
		analytics.initializeGoogleAnalyticsTracker(activity, "UA-PROD", "UA-QA", GAConfig.Production, false);
		analytics.sendGoogleAnalyticsViewName("Production");
		List<Map<String, String>> hits = hitsSince(count);
		assertEquals(Arrays.asList("UA-QA", "UA-QA", "UA-PROD"),
				Arrays.asList(hits.get(0).get("&tid"), hits.get(1).get("&tid"), hits.get(2).get("&tid")));
	}

	@Test
	public void exceptionReporterRecordsTheExceptionThenHandsItOn() {
		// Whatever handler is installed now is put back in finally, so later tests keep it.
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// Installed before the tracker is set up with its last argument true, so the reporter that
		// set-up installs must pass crashes on to this handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable throwable) {
				handedOn.add(throwable);
			}
		});
		try {
			analytics.initializeGoogleAnalyticsTracker(activity, "UA-PROD", "UA-QA", GAConfig.QA, true);
			int count = hitCount();
			IllegalStateException crash = new IllegalStateException("boom");
			// Calls the newly installed default handler directly: it must queue an "exception" hit
			// under the QA ID and hand the same Throwable on.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(Arrays.asList(crash), handedOn);
			Map<String, String> hit = hitsSince(count).get(0);
			assertEquals("exception", hit.get("&t"));
			assertEquals("UA-QA", hit.get("&tid"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}
	}

	@Test
	public void flurrySessionFollowsTheActivity() {
		// The open session uses GameActivity's Flurry key while the activity runs; pausing and
		// stopping it through the controller must leave no session open.
		assertEquals(GameActivity.FLURRY_API_KEY, FlurryAgent.getOpenSessionApiKey());
		controller.pause().stop();
		assertNull(FlurryAgent.getOpenSessionApiKey());
	}

	@Test
	public void everyHitCarriesTheNativeCustomDimensionsAndTheScreenName() {
		// Dimension 2 set on the native side must appear as &cd2 on every hit, and the view name
		// "Shop" as &cd, on the event, transaction, item and social hits too.
		NativeSide.customDimensions.put(2, "gold");
		int count = hitCount();
		analytics.sendGoogleAnalyticsViewName("Shop");
		analytics.sendGoogleAnalyticsEvent("ui", "tap", "buy", 3);
		analytics.sendGoogleAnalyticsEcommerceEvent("T1", "store", 1.99, 0.1, 0, "EUR", "Gems", "gem", "currency", 1.99, 1);
		analytics.sendGoogleAnalyticsSocialInteraction("network", "share", "score");
		List<Map<String, String>> hits = hitsSince(count);
		List<String> types = new ArrayList<String>();
		for (Map<String, String> hit : hits) {
			types.add(hit.get("&t"));
			assertEquals("gold", hit.get("&cd2"));
			assertEquals("Shop", hit.get("&cd"));
		}
		// The one e-commerce call yields two hits, transaction then item, so hits.get(3) is the
		// item carrying transaction ID, SKU and currency.
		assertEquals(Arrays.asList("appview", "event", "transaction", "item", "social"), types);
		// The event value 3 is sent as the string "3".
		assertEquals("3", hits.get(1).get("&ev"));
		assertEquals("T1", hits.get(3).get("&ti"));
		assertEquals("gem", hits.get(3).get("&ic"));
		assertEquals("EUR", hits.get(3).get("&cu"));
	}
}
