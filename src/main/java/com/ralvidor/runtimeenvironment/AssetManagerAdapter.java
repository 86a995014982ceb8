package com.ralvidor.runtimeenvironment;

import android.content.res.AssetManager;

/**
 * Hands the activity's AssetManager to the native side, which reads the game's assets through it.
 */
public class AssetManagerAdapter {
	private AssetManagerAdapter() {}

	public static native void setAssetManager(AssetManager assetManager);
}
