/*
 * Wraps the hosting Activity to answer device and environment queries for the rest of the program:
 * screen density and size, proxy settings, network state, app and device identity, locale, storage
 * paths and memory. The constructor keeps the activity and app name and hands the activity's
 * assets to AssetManagerAdapter. One shared instance is registered with setInstance and read back
 * with getInstance, so setInstance must run first. Every query reads from the activity or the
 * system when it is called, and nothing is cached.
 */
package com.ralvidor.runtimeenvironment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class EnvironmentAndroid {
	protected static final String SYSTEM_PROPERTY_PROXY_HOST = "http.proxyHost";
	protected static final String SYSTEM_PROPERTY_PROXY_PORT = "http.proxyPort";
	protected static final int API_VERSION_11 = 11;
	private static final String TAG = "EnvironmentAndroid.java";

	protected Activity mActivity = null;
	protected String mAppName = null;

	public EnvironmentAndroid(Activity activity, String appName) {
		mActivity = activity;
		mAppName = appName;
		// Now is a convenient time to set up the asset manager, as the
		// activity is already available to it:
		AssetManagerAdapter.setAssetManager(activity.getAssets());
	}

	// Straight up, non-singleton design pattern:
	private static EnvironmentAndroid mInstance = null;

	public static void setInstance(EnvironmentAndroid environment) {
		mInstance = environment;
	}

	/**
	 * Assertions only run when the JVM enables them, so calling this before setInstance normally
	 * just returns null.
	 */
	public static EnvironmentAndroid getInstance() {
		assert (mInstance != null);
		return mInstance;
	}

	public float getXDPI() {
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.xdpi;
	}

	public float getYDPI() {
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.ydpi;
	}

	/**
	 * Physical width and height come from pixels divided by dpi on each axis, then Pythagoras
	 * gives the diagonal: 1080x1920 at 480 dpi gives 2.25 and 4 inches, so about 4.59 inches.
	 */
	public float getScreenDiagonalInches() {
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float widthInches = dm.widthPixels / dm.xdpi;
		float heightInches = dm.heightPixels / dm.ydpi;
		return (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
	}

	/**
	 * Returns false only when no installed activity can handle the VIEW intent for the parsed URI.
	 */
	public boolean openURL(String url) {
		boolean result = true;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			mActivity.startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			result = false;
		}
		return result;
	}

	public String getProxyName() {
		String proxyName;
		// On API 11 and later the proxy is read from JVM system properties; older releases use the
		// android.net.Proxy getters for the application context.
		if (Build.VERSION.SDK_INT >= API_VERSION_11) {
			proxyName = System.getProperty(SYSTEM_PROPERTY_PROXY_HOST);
		} else {
			proxyName = Proxy.getHost(mActivity.getApplicationContext());
		}
		// A missing host becomes an empty string, so callers never receive null.
		if (proxyName == null)
			proxyName = "";
		return proxyName;
	}

	public int getProxyPort() {
		int proxyPortNumber = 0;
		if (Build.VERSION.SDK_INT >= API_VERSION_11) {
			if (System.getProperty(SYSTEM_PROPERTY_PROXY_PORT) != null) {
				proxyPortNumber = Integer.parseInt(System.getProperty(SYSTEM_PROPERTY_PROXY_PORT));
			}
		} else {
			proxyPortNumber = Proxy.getPort(mActivity.getApplicationContext());
		}
		// Proxy.getPort reports -1 when no proxy is set; that value, like an absent property,
		// becomes 0.
		if (proxyPortNumber == -1)
			proxyPortNumber = 0;
		return proxyPortNumber;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	//Requires android.permission.VIBRATE permission in manifest
	public void vibrate(int duration) {
		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(duration);
	}

	public String getAppName() {
		return mAppName;
	}

	public String getVersionNumber() {
		// Stays null if the package lookup fails; the exception is only printed.
		String result = null;
		try {
			result = (mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getInstallerPackageName() {
		String result = null;
		try {
			result = mActivity.getPackageManager().getInstallerPackageName(mActivity.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getDeviceHardwareName() {
		return android.os.Build.MODEL;
	}

	public String getRegServerID() {
		TelephonyManager tm = (TelephonyManager) mActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(mActivity.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// The UUID's high 64 bits are the ANDROID_ID hash. The low 64 bits hold the device-id hash
		// in the upper 32 bits and the SIM serial hash in the lower 32. The 0xffffffffL mask stops
		// a negative int hash from sign-extending over the upper half. The "" + prefixes above
		// turn null values into the text "null", so hashCode never meets null.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		return deviceUuid.toString();
	}

	public String getDeviceAndroidID() {
		return Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDeviceOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getDeviceCountry() {
		return Locale.getDefault().getCountry();
	}
	
	/**
	 * Result codes returned by openEmailClient.
	 */
	public static final int EMAIL_SUCCESS = 0;
	public static final int EMAIL_FAILURE = 1;
	public int openEmailClient(String to, String subject, String body) {
		int result = EMAIL_SUCCESS;
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		// When no app resolves the send intent, this fails before any chooser is shown.
		if (emailIntent.resolveActivity(mActivity.getPackageManager()) == null)
			return EMAIL_FAILURE;
		try
		{
			mActivity.startActivity(Intent.createChooser(emailIntent, null));
		}
		catch (android.content.ActivityNotFoundException e)
		{
			result = EMAIL_FAILURE;
		}
		return result;
	}
	/**
	 * The external cache directory is used only when storage is mounted writable. Read-only or
	 * unmounted storage is logged, and the internal files directory is used instead.
	 */
	public String getDownloadPath() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return mActivity.getApplicationContext().getExternalCacheDir().getPath();
		}

		// External Storage is unavailable; try the next best thing
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			Log.i(TAG, "External Cache is Read-Only");
		}
		// For whatever reason, the external storage is simply not reachable
		else {
			Log.i(TAG, "External Cache is unreachable / unmounted");
		}
		return mActivity.getApplicationContext().getFilesDir().getPath();
	}

	public long getDeviceRAM() {
		long totalMemory;
		try {
			BufferedReader memInfoReader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			// The first line of /proc/meminfo is MemTotal in kB. Its second whitespace-separated
			// token is parsed and divided by 1024 to give MB, so "MemTotal: 2048000 kB" yields
			// 2000.
			totalMemory = Integer.valueOf(memInfoReader.readLine().split("\\s+")[1]).intValue() / 1024;
			memInfoReader.close();
		} catch (IOException e) {
			// A read failure is reported as -1 rather than thrown.
			totalMemory = -1;
		}
		return totalMemory;

	}

	public String getAPKPath() {
		ApplicationInfo applicationInfo = mActivity.getApplicationInfo();
		// The path of the installed APK this application runs from.
		return applicationInfo.sourceDir;
	}

}
