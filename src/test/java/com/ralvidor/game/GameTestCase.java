package com.ralvidor.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.android.vending.billing.BillingServiceStandIn;
import com.ralvidor.nativeside.NativeSide;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as a device would: the billing stand-in as Play's billing service, the phone
 * state permission granted, then GameActivity created, started and resumed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
	protected Application application;
	protected BillingServiceStandIn billing;
	protected ActivityController<GameActivity> controller;
	protected GameActivity activity;

	@Before
	public void startGame() {
		NativeSide.reset();
		application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		billing = new BillingServiceStandIn(application);
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
	}

	/** Installs an app that handles the game's support e-mail. */
	protected void installMailApp() {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Compose";
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/text"), mail);
	}
}
