package com.ralvidor.game;

import android.content.Intent;
import android.os.Bundle;

import com.ralvidor.analytics.AnalyticsManagerAndroid;
import com.ralvidor.communicationservices.CommunicationAndroid;
import com.ralvidor.inapppurchase.StoreManagerGooglePlay;
import com.ralvidor.playhaven.PlayHavenManager;
import com.ralvidor.runtimeenvironment.EnvironmentAndroid;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's start: creates and registers the services that the native side calls.
 */
public class GameActivity extends Cocos2dxActivity {
	// Settings: the game's own keys and IDs go here. The Google Play public key comes from the
	// game's Play Console entry; none ships, so the purchase check refuses every purchase until it
	// is set. Crittercism accepts only an app ID of 24 hex digits.
	public static final String APP_NAME = "Ralvidor";
	public static final String GOOGLE_PLAY_PUBLIC_KEY = "";
	public static final int PURCHASE_REQUEST_CODE = 10001;
	public static final String PLAYHAVEN_TOKEN = "";
	public static final String PLAYHAVEN_SECRET = "";
	public static final String CRITTERCISM_APP_ID = "000000000000000000000000";
	public static final String GA_PRODUCTION_TRACKING_ID = "";
	public static final String GA_QA_TRACKING_ID = "";
	public static final AnalyticsManagerAndroid.GAConfig GA_CONFIG = AnalyticsManagerAndroid.GAConfig.Production;
	public static final String FLURRY_API_KEY = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EnvironmentAndroid.setInstance(new EnvironmentAndroid(this, APP_NAME));
		CommunicationAndroid.setInstance(new CommunicationAndroid(this));
		StoreManagerGooglePlay.setInstance(new StoreManagerGooglePlay(this, GOOGLE_PLAY_PUBLIC_KEY, PURCHASE_REQUEST_CODE));
		PlayHavenManager.setInstance(new PlayHavenManager(this, PLAYHAVEN_TOKEN, PLAYHAVEN_SECRET));
		AnalyticsManagerAndroid analytics = AnalyticsManagerAndroid.getInstance();
		analytics.initializeCrittercism(this, CRITTERCISM_APP_ID);
		analytics.initializeGoogleAnalyticsTracker(this, GA_PRODUCTION_TRACKING_ID, GA_QA_TRACKING_ID, GA_CONFIG, true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsManagerAndroid.getInstance().flurryStartSession(this, FLURRY_API_KEY);
	}

	@Override
	protected void onStop() {
		AnalyticsManagerAndroid.getInstance().flurryEndSession(this);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!StoreManagerGooglePlay.getInstance().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		StoreManagerGooglePlay.getInstance().onDestroy();
		super.onDestroy();
	}
}
