/*
 * Checks CommunicationAndroid's static NFC calls under Robolectric. Without the NFC feature both
 * queries are false; with the feature and an enabled shadow adapter both are true, and
 * staticEnableNFC starts the NFC settings screen.
 */
package com.ralvidor.communicationservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.ralvidor.game.GameTestCase;

import org.junit.Test;

public class CommunicationTest extends GameTestCase {
	@Test
	public void nfcWithNoAdapterIsNeitherAvailableNorEnabled() {
		assertFalse(CommunicationAndroid.staticIsNFCAvailable());
		assertFalse(CommunicationAndroid.staticIsNFCEnabled());
	}

	@Test
	public void nfcAdapterStateAndSettingsScreen() {
		// The feature is set before startGame, so the game starts on a device that reports NFC.
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		startGame();
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		assertTrue(CommunicationAndroid.staticIsNFCAvailable());
		assertTrue(CommunicationAndroid.staticIsNFCEnabled());
		CommunicationAndroid.staticEnableNFC();
		assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
