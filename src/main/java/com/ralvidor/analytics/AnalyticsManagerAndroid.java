package com.ralvidor.analytics;

import android.content.Context;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.ralvidor.runtimeenvironment.EnvironmentAndroid;

import java.util.HashMap;
import java.util.Map;

/**
 * Front for Crittercism, Flurry sessions and Google Analytics hits. Every send method uses
 * mGoogleTracker, so initializeGoogleAnalyticsTracker must run before any of them.
 */
public class AnalyticsManagerAndroid {

    /**
     * Tracking configuration types for the application.
     */
    public enum GAConfig {
        DeveloperDebug, ///< A configuration for debugging google analytics reports via the Google Analytics debugger.  Event reporting is setup properly, but no events are actually sent or logged in the Google Analytics server.
        QA, ///< A configuration where events ARE sent and fed into Google Analytics.
        Production ///< A configuration where events ARE sent and fed into Google Analytics.
    }

    /**
     * Constructor.
     */
    public AnalyticsManagerAndroid() {
    }

    /**
     * Singleton getter
     */
    public static AnalyticsManagerAndroid getInstance() {
        // The instance is created on the first call, and later calls return that same object.
        if (mInstance == null) {
            mInstance = new AnalyticsManagerAndroid();
        }

        return mInstance;
    }

    /**
     * EnvironmentAndroid must already exist, because the Crittercism username comes from its reg
     * server ID.
     */
    public void initializeCrittercism(Context context, String appID) {
        Crittercism.initialize(context, appID);

        EnvironmentAndroid environment = EnvironmentAndroid.getInstance();
        if (environment == null) {
            Log.e("AnalyticsManagerAndroid", "Android Runtime Environment must be created before initializing Crittercism!");
            assert(false);
        }

        // Example: a 36-character ID with four hyphens becomes 32 characters, and a longer result
        // is cut to its first 32. A null ID leaves the username unset.
        String regServerID = environment.getRegServerID();
        if (regServerID != null) {
            // Format the key to a string of at most 32 non-hyphenated characters.
            regServerID = regServerID.replace("-", "");
            if (regServerID.length() > 32) {
                regServerID = regServerID.substring(0, 32);
            }

            // An ID made only of hyphens is empty after stripping and is never sent as a username.
            if (regServerID.length() > 0) {
                Crittercism.setUsername(regServerID);
            }
        }

    }

    /**
     * Creates the google analytics tracker
     * 
     * @param context The context of the client.
     * @param productionTrackingID The tracking id to use when reporting events in production.
     * @param qaTrackingID The tracking id to use when reporting events for QA and when debugging reports.
     * @param config The tracking configuration to use.
     * @param autoTrackUncaughtExceptions Set to true if you would like the "recommended"
     *            uncaught exceptions to be sent to the ga tracker.
     */
    public void initializeGoogleAnalyticsTracker(Context context,
                                                        String productionTrackingID,
                                                        String qaTrackingID,
                                                        GAConfig config,
                                                        boolean autoTrackUncaughtExceptions) {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);

        // The config decides which ID the tracker uses. DeveloperDebug uses the QA ID with dry run
        // on, so hits are built but not sent.
        switch (config) {
            case DeveloperDebug:
                // We do the same thing below as it won't be verbose when DryRun is enabled.
                mGoogleTracker = ga.getTracker(qaTrackingID);
                ga.setDryRun(true);
                break;
            case QA:
                mGoogleTracker = ga.getTracker(qaTrackingID);
                break;
            case Production:
            // A null config throws NullPointerException at the switch and never reaches this
            // default.
            default:
                // Default to the production keys if no config is matched.
                mGoogleTracker = ga.getTracker(productionTrackingID);
                break;
        }
        
        if(autoTrackUncaughtExceptions)
        {
            // The current default handler is passed in so the reporter can hand each exception on
            // to it after recording it. Each call with true wraps whatever handler is current, so
            // repeated calls stack reporters.
            ExceptionReporter googleAnalyticsHandler = new ExceptionReporter(
                    mGoogleTracker, // Currently used Tracker.
                    GAServiceManager.getInstance(), // GoogleAnalytics Services instance.
                    Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
                    context); // Context of application or activity object.

            // Use GoogleAnalytics exception handler to intercept uncaught exceptions.
            Thread.setDefaultUncaughtExceptionHandler(googleAnalyticsHandler);
        }
    }

    /**
     * Injects a hook used to track the application time within the FlurryService
     * 
     * @param context The context of the client. 
     * @param apiKey The apikey to use to track the application metrics.
     */
    public void flurryStartSession(Context context, String apiKey)
    {
       FlurryAgent.onStartSession(context, apiKey);
    }
    
    /**
     * Removes the hook used to track the application time within the FlurryService
     * 
     * @param context The context of the client. 
     */
    public void flurryEndSession(Context context)
    {
        FlurryAgent.onEndSession(context);
    }

    /**
     * Send an event to the Google Analytics tracker with the specified parameters.
     * 
     * @param category Specifies the event category. Must not be empty.
     * @param action Specifies the event action. Must not be empty.
     * @param label Specifies the event label.
     * @param value Specifies the event value. Values must be non-negative.
     * 
     * @return None
     */
    public void sendGoogleAnalyticsEvent(String category, String action,
                                                String label, int value) {
        // The assert runs only when assertions are enabled. Otherwise an uninitialized tracker
        // fails with NullPointerException at send.
        assert (mGoogleTracker != null);
        
        // The int widens to long unchanged, so a negative value goes through as given. Keeping it
        // non-negative is the caller's job.
        MapBuilder event = MapBuilder.createEvent(category, action, label, (long)value);
        AnalyticsManagerAndroid.setStandardCustomDimensions(event);
        mGoogleTracker.send(event.build());
    }

    /**
     * Sends an app view hit for the given screen name to the Google Analytics tracker.
     * 
     * @param viewName The name of the screen being viewed.
     * 
     * @return None
     */
    public void sendGoogleAnalyticsViewName(String viewName) {
        assert (mGoogleTracker != null);
        
        // The screen name is set on the tracker, not on this hit, so it stays on later hits sent
        // through the same tracker.
        mGoogleTracker.set("&cd", viewName);
        MapBuilder event = MapBuilder.createAppView();
        AnalyticsManagerAndroid.setStandardCustomDimensions(event);
        mGoogleTracker.send(event.build());
    }

    /**
     * Sends an e-commerce hit and item hit to the Google Analytics tracker.
     * 
     * @param transactionID A unique identifier for the transaction.
     * @param affiliation An affiliation to attribute the transaction to (e.g., a specific retail partner).
     * @param revenue The total monetary value of the transaction.
     * @param tax All tax amount included in the total revenue.
     * @param shipping All shipping cost included in the total revenue.
     * @param currencyCode The ISO 4217 currency code to use for revenue and local currency values.
     *        This overrides any currency code value set in the tracker.
     * 
     * @param itemName Name or description of the item purchases.
     * @param itemSKU SKU code for the item.
     * @param itemCategory The category the item belongs to.
     * @param itemPrice The price of a single item.
     * @param itemQuanity The quanity of the item purchased.
     * 
     * @return None
     */
    public void sendGoogleAnalyticsEcommerceEvent(String transactionID, String affiliation, double revenue,
                                                        double tax, double shipping, String currencyCode,
                                                        String itemName, String itemSKU, String itemCategory,
                                                        double itemPrice, long itemQuanity) {
        assert (mGoogleTracker != null);
        
        // The transaction and the item are two separate hits. The shared transactionID links them,
        // and both carry the currency code and the custom dimensions.
        MapBuilder event = MapBuilder.createTransaction(transactionID, affiliation, revenue, tax, shipping, currencyCode);
        AnalyticsManagerAndroid.setStandardCustomDimensions(event);
        mGoogleTracker.send(event.build());

        event = MapBuilder.createItem(transactionID, itemName, itemSKU, itemCategory, itemPrice, itemQuanity, currencyCode);
        setStandardCustomDimensions(event);
        mGoogleTracker.send(event.build());
    }

    /**
     * Sends a social interaction hit to the Google Analytics tracker.
     * 
     * @param network The network on which the interaction occurred (e.g., Google, Facebook)
     * @param action The "verb" or action that the interaction represents (e.g., 'Like', 'Share', 'Stop').
     * @param target The targeted content, page, or website upon which the social interaction occurred (e.g., the website page or item being rated)
     * 
     * @return None
     */
    public void sendGoogleAnalyticsSocialInteraction(String network, String action, String target) {
        assert (mGoogleTracker != null);
        
        MapBuilder event = MapBuilder.createSocial(network, action, target);
        setStandardCustomDimensions(event);
        mGoogleTracker.send(event.build());
    }

    /**
     * Place for setting custom dimensions for the Google Analytics event
     * MapBuilder class is returned as a parameter.
     */
    protected  static void setStandardCustomDimensions(MapBuilder event)
    {
        // Dimensions are fetched from native code on every hit, so a change applies from the next
        // hit on. An empty map adds nothing. Each key is the dimension index, so key 1 sets
        // "&cd1".
        HashMap<Integer, String> gaCustomDimensions = AnalyticsManagerAndroid.gaCustomDimensions();
        for (Map.Entry<Integer, String> entry : gaCustomDimensions.entrySet()) {
            Integer key = entry.getKey();
            String value = entry.getValue();
            
            event.set(Fields.customDimension(key), value);
        }
    }
    
    /**
     * Returns the custom dimensions, keyed by index, supplied by the native side.
     */
    protected native static HashMap<Integer, String> gaCustomDimensions();
    
    protected Tracker mGoogleTracker = null;
    protected static AnalyticsManagerAndroid mInstance = null;
}
