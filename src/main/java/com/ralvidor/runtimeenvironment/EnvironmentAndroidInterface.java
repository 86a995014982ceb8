/*
 * Static pass-throughs to the EnvironmentAndroid object stored with
 * EnvironmentAndroid.setInstance, for callers that use static methods rather than an object
 * reference. Each method looks the instance up again on every call, so a later setInstance takes
 * effect at once. None adds checks, caching or conversion, so results, fallbacks and exceptions
 * are exactly those of the instance method. setInstance must have been called before any of these
 * is used.
 */
package com.ralvidor.runtimeenvironment;

public class EnvironmentAndroidInterface {
	/**
	 * The private constructor keeps the class from being instantiated, since it only holds static
	 * methods.
	 */
	private EnvironmentAndroidInterface() {}
	public static float staticGetXDPI() { return EnvironmentAndroid.getInstance().getXDPI(); }
	public static float staticGetYDPI() { return EnvironmentAndroid.getInstance().getYDPI(); }
	public static float staticGetScreenDiagonalInches() { return EnvironmentAndroid.getInstance().getScreenDiagonalInches(); }
	public static boolean staticOpenURL(String url) { return EnvironmentAndroid.getInstance().openURL(url); }
	public static String staticGetProxyName() { return EnvironmentAndroid.getInstance().getProxyName(); }
	public static int staticGetProxyPort() { return EnvironmentAndroid.getInstance().getProxyPort(); }
	public static boolean staticIsNetworkAvailable() { return EnvironmentAndroid.getInstance().isNetworkAvailable(); }
	public static void staticVibrate(int duration) { EnvironmentAndroid.getInstance().vibrate(duration); }
	public static String staticGetVersionNumber() { return EnvironmentAndroid.getInstance().getVersionNumber(); }
	public static String staticGetInstallerPackageName() { return EnvironmentAndroid.getInstance().getInstallerPackageName(); }
	public static String staticGetAppName() { return EnvironmentAndroid.getInstance().getAppName(); }
	public static String staticGetDeviceHardwareName() { return EnvironmentAndroid.getInstance().getDeviceHardwareName(); }
	/**
	 * Same derived UUID string as getRegServerID, not the raw Android ID that
	 * staticGetDeviceAndroidID returns.
	 */
	public static String staticGetRegServerID() { return EnvironmentAndroid.getInstance().getRegServerID(); }
	public static String staticGetDeviceAndroidID() { return EnvironmentAndroid.getInstance().getDeviceAndroidID(); }
	public static String staticGetDeviceOSVersion() { return EnvironmentAndroid.getInstance().getDeviceOSVersion(); }
	public static String staticGetDeviceLanguage() { return EnvironmentAndroid.getInstance().getDeviceLanguage(); }
	public static String staticGetDeviceCountry() { return EnvironmentAndroid.getInstance().getDeviceCountry(); }
	public static String staticGetDownloadPath() { return EnvironmentAndroid.getInstance().getDownloadPath(); }
	public static int staticOpenEmailClient(String to, String subject, String body) { return EnvironmentAndroid.getInstance().openEmailClient(to, subject, body); }
	/**
	 * Megabytes of total memory, or -1 when /proc/meminfo cannot be read.
	 */
	public static long staticGetDeviceRAM() { return EnvironmentAndroid.getInstance().getDeviceRAM(); }
	public static String staticGetAPKPath() { return EnvironmentAndroid.getInstance().getAPKPath(); }
}
