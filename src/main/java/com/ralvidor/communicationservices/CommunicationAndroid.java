package com.ralvidor.communicationservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The static wrappers go through the instance registered with setInstance. That call must happen
 * before any NFC method, static or instance.
 */
public class CommunicationAndroid {
    
    
    /**
     * Constructor.
     */
    public CommunicationAndroid(Activity activity) {
        mActivity = activity;
    }

    /**
     * Singleton Setter (allows the singleton instance to be set after creation/initialization)
     */
    public static void setInstance(CommunicationAndroid instance) {
        mInstance = instance;
    }

    /**
     * Singleton Getter
     */
    public static CommunicationAndroid getInstance() {
        assert (mInstance != null);
        return mInstance;
    }

    /**
     *  @brief Returns if there is NFC hardware available.
     *  @return True if there is.
     */
    public static boolean staticIsNFCAvailable()
    {
        return CommunicationAndroid.getInstance().isNFCAvailable();
    }
    
    /**
     *  @brief Returns if NFC is enabled.
     *  @return True if it is.
     */
    public static boolean staticIsNFCEnabled()
    {
        return CommunicationAndroid.getInstance().isNFCEnabled();
    }
    
    /**
     *  @brief Opens the NFC settings menu
     */
    public static void staticEnableNFC()
    {
        CommunicationAndroid.getInstance().enableNFC();
    }
    
    
    /**
     *  @brief Determines if there is NFC hardware available.
     *  @return True if there is.
     */
    public boolean isNFCAvailable()
    {
        // This reads the activity of the registered instance, not this object's own field.
        NfcManager manager = (NfcManager) CommunicationAndroid.getInstance().mActivity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        // A null default adapter means the device has no NFC hardware.
        return (adapter != null);
    }
    
    public boolean isNFCEnabled()
    {
        NfcManager manager = (NfcManager) CommunicationAndroid.getInstance().mActivity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        // With no adapter this returns false instead of throwing.
        return adapter != null && adapter.isEnabled();
    }
    
    /**
     *  @brief Opens the NFC settings menu
     */
    public void enableNFC()
    {
        // Settings.ACTION_NFC_SETTINGS exists only from API 16. Older devices get the general
        // wireless settings screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            CommunicationAndroid.getInstance().mActivity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else {
            CommunicationAndroid.getInstance().mActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }
    
    
    private static CommunicationAndroid mInstance = null;
    protected Activity mActivity = null;

}
