/*
 * Checks the static queries of EnvironmentAndroidInterface against the game that GameTestCase
 * starts. Each test sets up a Robolectric shadow, a setting or a system property, calls the static
 * method, and compares its result with what the shadow was given or what the activity itself
 * reports. State a query depends on (display metrics, storage state, telephony values) is set in
 * the test that reads it, and the proxy properties are cleared in a finally block because they are
 * JVM-wide.
 */
package com.ralvidor.runtimeenvironment;

import static com.ralvidor.runtimeenvironment.EnvironmentAndroidInterface.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralvidor.game.GameActivity;
import com.ralvidor.game.GameTestCase;
import com.ralvidor.nativeside.NativeSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

public class EnvironmentTest extends GameTestCase {
	@Test
	public void displayDensityAndDiagonalComeFromTheMetrics() {
		// Densities are read per axis, so the diagonal is √((1080/480)² + (1920/240)²) = √(5.06 +
		// 64) ≈ 8.31 inches.
		ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
		display.setWidth(1080);
		display.setHeight(1920);
		display.setXdpi(480);
		display.setYdpi(240);
		assertEquals(480f, staticGetXDPI(), 0.01f);
		assertEquals(240f, staticGetYDPI(), 0.01f);
		// 2.25 by 8 inches.
		assertEquals(8.31f, staticGetScreenDiagonalInches(), 0.01f);
	}

	@Test
	public void openURLStartsAViewIntent() {
		// True comes back along with a started view intent that carries the URL unchanged.
		assertTrue(staticOpenURL("https://example.org/page"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.org/page", started.getDataString());
	}

	@Test
	public void urlAndEmailFailWhenNoAppHandlesThem() {
		// With checkActivities on, starting an activity that nothing resolves fails, so the URL
		// gives false and the e-mail gives EMAIL_FAILURE; no mail app is installed in this test.
		shadowOf(application).checkActivities(true);
		assertFalse(staticOpenURL("https://example.org/"));
		assertEquals(EnvironmentAndroid.EMAIL_FAILURE, staticOpenEmailClient("a@example.org", "s", "b"));
	}

	@Test
	public void proxyComesFromTheSystemPropertiesAndNoneGivesEmptyAndZero() {
		// Without http.proxyHost and http.proxyPort the name is empty and the port 0; the port
		// string "3128" comes back as the number 3128.
		assertEquals("", staticGetProxyName());
		assertEquals(0, staticGetProxyPort());
		System.setProperty("http.proxyHost", "proxy.local");
		System.setProperty("http.proxyPort", "3128");
		try {
			assertEquals("proxy.local", staticGetProxyName());
			assertEquals(3128, staticGetProxyPort());
		} finally {
			// The properties are cleared even when an assertion fails, so no other test sees a
			// proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void networkIsAvailableOnlyWithAConnectedActiveNetwork() {
		// Robolectric's default active network counts as connected; with no active network at all,
		// the check is false.
		assertTrue(staticIsNetworkAvailable());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(staticIsNetworkAvailable());
	}

	@Test
	public void vibrateRunsTheVibratorForTheGivenTime() {
		// The time reaches the vibrator unchanged, in milliseconds.
		staticVibrate(250);
		assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void appQueriesReadTheStartAndTheManifest() {
		// The installer name must be set on the package manager before it is read; the app name
		// comes from GameActivity, the version from the manifest, and the APK path is the
		// application's sourceDir.
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		assertEquals(GameActivity.APP_NAME, staticGetAppName());
		assertEquals("1.0", staticGetVersionNumber());
		assertEquals("com.android.vending", staticGetInstallerPackageName());
		assertEquals(activity.getApplicationInfo().sourceDir, staticGetAPKPath());
	}

	@Test
	public void deviceQueries() {
		// Model and OS version come from Build, language and country from the default locale, and
		// the Android ID from secure settings.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("358240051111110");
		shadowOf(tm).setSimSerialNumber("8991101200003204510");
		assertEquals(Build.MODEL, staticGetDeviceHardwareName());
		assertEquals(Build.VERSION.RELEASE, staticGetDeviceOSVersion());
		assertEquals("en", staticGetDeviceLanguage());
		assertEquals("US", staticGetDeviceCountry());
		assertEquals("a1b2c3", staticGetDeviceAndroidID());
		// The ANDROID_ID hash, then the device ID and SIM serial hashes.
		assertEquals("ffffffff-a865-e830-2821-92d37a7b3a18", staticGetRegServerID());
		assertTrue(staticGetDeviceRAM() > 0);
	}

	@Test
	public void emailClientShowsAChooserForASendIntent() {
		// installMailApp registers a handler for ACTION_SEND of type "plain/text", so the client
		// opens: the started intent is a chooser wrapping the send intent, whose recipients are a
		// one-element array.
		installMailApp();
		assertEquals(EnvironmentAndroid.EMAIL_SUCCESS, staticOpenEmailClient("a@example.org", "Subject", "Body"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Arrays.asList("a@example.org"), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void downloadPathIsTheExternalCacheOnlyWhenMountedWritable() {
		// The files directory is the fallback: the starting storage state and read-only storage
		// both give it, and only writable mounted storage switches to the external cache.
		String files = activity.getFilesDir().getPath();
		assertEquals(files, staticGetDownloadPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals(files, staticGetDownloadPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(activity.getExternalCacheDir().getPath(), staticGetDownloadPath());
	}

	@Test
	public void startingHandsTheAssetManagerToTheNativeSide() {
		// NativeSide.reset runs before the game starts, so the one recorded call is what startup
		// sent: setAssetManager with the activity's assets.
		assertEquals(Arrays.asList(Arrays.<Object>asList("setAssetManager", activity.getAssets())), NativeSide.received);
	}
}
