/*
 * Wraps the AppsFlyer SDK behind static entry points, each of which forwards to one shared
 * instance. LLAppsFlyerInit sets logging and consent-based tracking, registers conversion and
 * purchase-validation listeners, and starts tracking. Two callback proxies then report, at most
 * once each, the tracking start result and the campaign name taken from attribution data. Consent
 * must be set through LLAppsFlyerSetUserConsent before init, because init reads userConsent only
 * at that point. Every SDK call gets its activity or context from LLActivity.getSelfInstance, and
 * the static sent flags keep each callback to one delivery even if init runs again.
 */
package com.beldavel.LLAppsFlyerManager;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.attribution.RequestError;
import com.appsflyer.share.CrossPromotionHelper;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.HashMap;
import java.util.Map;

public class LLAppsFlyerManager {
    private static final String TAG = LLAppsFlyerManager.class.getSimpleName();

    /**
     * Holder idiom: the JVM builds the instance when getInstance first touches Singleton, so there
     * is one instance without explicit locking.
     */
    private static class Singleton {
        private final static LLAppsFlyerManager instance = new LLAppsFlyerManager();

        private static LLAppsFlyerManager getInstance() {
            return instance;
        }
    }

    private static LLAppsFlyerManager getInstance() {
        return Singleton.getInstance();
    }

    private LLAppsFlyerManager() {
        LLCustomDebug.logDebug(TAG, "Create LLAppsFlyerManager");
    }

    /**
     * cb later receives a status ordinal plus a message from the tracking start, and cb1 receives
     * the campaign name string from the first attribution result.
     */
    private void initialize(String appsFlyerDevKey, boolean debug, ILLLibSetCallback cb, ILLLibSetCallback cb1) {
        LLCustomDebug.logDebug(TAG, "Initialize : Debug " + debug);
        BeldaVelCallbackProxy initializationAppsFlyerCallback = new BeldaVelCallbackProxy();
        initializationAppsFlyerCallback.setCallback(cb, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        BeldaVelCallbackProxy conversionDataCallback = new BeldaVelCallbackProxy();
        conversionDataCallback.setCallback(cb1, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        AppsFlyerLib.getInstance().setDebugLog(debug);

        // Consent is read only here, so with the default false device tracking is disabled and the
        // Android ID is not collected; changing consent after init does not touch these two
        // settings in this code.
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!userConsent);
        AppsFlyerLib.getInstance().setCollectAndroidID(userConsent);
        // Each of the four handlers settles conversionData and sends the campaign name once; only
        // onConversionDataSuccess keeps the SDK's map, while the others store an empty map, so the
        // name sent is "".
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                LLCustomDebug.logDebug(TAG, "onConversionDataSuccess");
                for (String attrName : map.keySet()) {
                    LLCustomDebug.logDebug(TAG, "attribute: " + attrName + " = " + map.get(attrName));
                }

                // The first attribution result of any kind wins; later callbacks only log.
                if (!isConversionDataCallbackSended) {
                    conversionData = map;
                    // conversionData is assigned before the callback so getCampaignName reads this
                    // map; a map holding campaign = "summer" sends "summer", and a map without
                    // that key sends "".
                    conversionDataCallback.OnCallback(getCampaignName());
                    isConversionDataCallbackSended = true;
                }
            }

            @Override
            public void onConversionDataFail(String s) {
                LLCustomDebug.logDebug(TAG, "onConversionDataFail");
                LLCustomDebug.logDebug(TAG, "error getting conversion data: " + s);

                if (!isConversionDataCallbackSended) {
                    conversionData = new HashMap<>();
                    conversionDataCallback.OnCallback(getCampaignName());
                    isConversionDataCallbackSended = true;
                }
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                LLCustomDebug.logDebug(TAG, "onAppOpenAttribution");

                for (String attrName : map.keySet()) {
                    LLCustomDebug.logDebug(TAG, "attribute: " + attrName + " = " + map.get(attrName));
                }

                if (!isConversionDataCallbackSended) {
                    // The app-open attribution map is logged but not stored, so if it arrives
                    // first the campaign name sent is "".
                    conversionData = new HashMap<>();
                    conversionDataCallback.OnCallback(getCampaignName());
                    isConversionDataCallbackSended = true;
                }
            }

            @Override
            public void onAttributionFailure(String s) {
                LLCustomDebug.logDebug(TAG, "error onAttributionFailure : " + s);

                if (!isConversionDataCallbackSended) {
                    conversionData = new HashMap<>();
                    conversionDataCallback.OnCallback(getCampaignName());
                    isConversionDataCallbackSended = true;
                }
            }
        };

        // init runs before startTracking. getCurrentActivity must be non-null here, since the next
        // line calls getApplicationContext on it.
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, conversionListener, getCurrentActivity());
        AppsFlyerLib.getInstance().registerValidatorListener(getCurrentActivity().getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                LLCustomDebug.logDebug(TAG, "onValidateInApp");
            }

            @Override
            public void onValidateInAppFailure(final String message) {
                LLCustomDebug.logDebug(TAG, "onValidateInAppFailure " + message);
            }
        });
        // The request listener here is what drives the init callback through
        // trySendInitializationCompletionCallback.
        AppsFlyerLib.getInstance().startTracking(getCurrentActivity(), appsFlyerDevKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                trySendInitializationCompletionCallback(initializationAppsFlyerCallback, AppsFlyerInitializationStatus.Success, "");
                LLCustomDebug.logDebug(TAG, "onTrackingRequestSuccess");
            }

            @Override
            public void onError(int i, @NonNull String s) {
                // Event timeout, stopped tracking and network failure are reported as Warning, and
                // every other code as Failed. Either way, only the first result is sent.
                if (i != RequestError.EVENT_TIMEOUT && i != RequestError.STOP_TRACKING && i != RequestError.NETWORK_FAILURE)
                {
                    trySendInitializationCompletionCallback(initializationAppsFlyerCallback, AppsFlyerInitializationStatus.Failed, s);
                }
                else
                {
                    trySendInitializationCompletionCallback(initializationAppsFlyerCallback, AppsFlyerInitializationStatus.Warning, s);
                }
                LLCustomDebug.logDebug(TAG, "onTrackingRequestFailure, error code: " + i + " error description: " + s);
            }
        });
    }

    /**
     * The flags and consent are static, while conversionData belongs to the single instance, so
     * all of them are effectively process-wide.
     */
    private static boolean userConsent = false;
    private static boolean isAppsFlyerInitCallbackSended = false;
    private static boolean isConversionDataCallbackSended = false;
    private Map<String, Object> conversionData;

    public static void LLAppsFlyerInit(final String appsFlyerDevKey, final boolean debug, ILLLibSetCallback cb, ILLLibSetCallback cb1) {
        getInstance().initialize(appsFlyerDevKey, debug, cb, cb1);
    }

    private static final String CAMPAIGN = "campaign";

    /**
     * Values reach cb as ordinals: None 0, Success 1, Failed 2, Warning 3. Reordering the
     * constants changes the numbers the receiver sees, and None is never sent by this code.
     */
    private enum AppsFlyerInitializationStatus {
        None,
        Success,
        Failed,
        Warning
    }

    /**
     * For example, a network failure sends 3 with the SDK's message, and success sends 1 with an
     * empty message; whichever call comes first sets the flag.
     */
    private void trySendInitializationCompletionCallback(BeldaVelCallbackProxy callbackProxy, AppsFlyerInitializationStatus status, String message) {
        if (!isAppsFlyerInitCallbackSended) {
            //Отправить только 1 раз
            callbackProxy.OnCallback(status.ordinal(), message);
            isAppsFlyerInitCallbackSended = true;
        }
    }

    private void setConsent(boolean val) {
        LLCustomDebug.logDebug(TAG, "Set user consent : " + val);
        userConsent = val;
    }

    /**
     * numParameters is only logged; the loop is bounded by keys.length, so values must be at least
     * as long as keys. If either array is null, the event is tracked with an empty map, and a
     * repeated key keeps its last value.
     */
    private void logRichEvent(String eventName, int numParameters, String[] keys, String[] values) {
        LLCustomDebug.logDebug(TAG, "logEvent " + eventName + ", numParameters " + numParameters);
        Map<String, Object> eventValue = new HashMap<>();
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length; ++i) {
                eventValue.put(keys[i], values[i]);
                LLCustomDebug.logDebug(TAG, "Key: " + keys[i] + "; value: " + values[i]);
            }
        }
        AppsFlyerLib.getInstance().trackEvent(getCurrentActivity(), eventName, eventValue);
    }

    private void logPurchase(String publicKey, String dataSignature, String purchaseData, String price, String currency) {
        LLCustomDebug.logDebug(TAG, "logPurchase " + currency + " " + price + "\npublicKey: " + publicKey + "\ndataSignature: " + dataSignature + "\npurchaseData: " + purchaseData);
        // The SDK takes price before currency, as this method does. No result listener is passed.
        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(getCurrentActivity().getApplicationContext(), publicKey, dataSignature, purchaseData, price, currency, null);
    }

    /**
     * Builds the string map the same way as logRichEvent, with the same length rule and the same
     * null handling, then hands it to CrossPromotionHelper.trackAndOpenStore, which records the
     * click and opens the store page for BundleID.
     */
    private void trackCrossPromoClick(String BundleID, String campaignName, String[] keys, String[] values) {
        LLCustomDebug.logDebug(TAG, "CrossPromo clicked. BundleID: " + BundleID + ", campaignName: " + campaignName);
        Map<String, String> eventValue = new HashMap<>();
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length; ++i) {
                eventValue.put(keys[i], values[i]);
                LLCustomDebug.logDebug(TAG, "Key: " + keys[i] + "; value: " + values[i]);
            }
        }
        CrossPromotionHelper.trackAndOpenStore(getCurrentActivity(), BundleID, campaignName, eventValue);
    }

    private void trackCrossPromoShow(String BundleID, String campaignName) {
        LLCustomDebug.logDebug(TAG, "CrossPromo showed. BundleID: " + BundleID + ", campaignName: " + campaignName);
        // Records only an impression; unlike the click path, no parameters and no store navigation
        // are involved.
        CrossPromotionHelper.trackCrossPromoteImpression(getCurrentActivity(), BundleID, campaignName);
    }

    /**
     * The UID comes from the SDK, with the current activity supplied as context.
     */
    private String getUserID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(getCurrentActivity());
    }

    /**
     * Returns "" before any attribution result arrives, and also when the key is missing. If the
     * key maps to null, String.valueOf yields "null".
     */
    private String getCampaignName() {
        if (conversionData != null && conversionData.containsKey(CAMPAIGN)) {
            return String.valueOf(conversionData.get(CAMPAIGN));
        }
        return "";
    }

    /**
     * Every SDK call in this class depends on this returning a live activity.
     */
    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    public static void LLAppsFlyerSetUserConsent(final boolean val) {
        getInstance().setConsent(val);
    }

    public static void LLAppsFlyerLogRichEvent(String eventName, int numParameters, String[] keys, String[] values) {
        getInstance().logRichEvent(eventName, numParameters, keys, values);
    }

    public static void LLAppsFlyerLogPurchase(String publicKey, String dataSignature, String purchaseData, String price, String currency) {
        getInstance().logPurchase(publicKey, dataSignature, purchaseData, price, currency);
    }

    public static void LLAppsFlyerTrackCrossPromoClick(String BundleID, String campaignName, String[] keys, String[] values) {
        getInstance().trackCrossPromoClick(BundleID, campaignName, keys, values);
    }

    /**
     * Forwards to impression tracking for a cross-promotion show.
     */
    public static void LLApp(String BundleID, String campaignName) {
        getInstance().trackCrossPromoShow(BundleID, campaignName);
    }

    public static String LLAppsFlyerGetUserID() {
        return getInstance().getUserID();
    }

    public static String LLAppsFlyerGetCampaignName() {
        return getInstance().getCampaignName();
    }

    /**
     * Passed straight to the SDK, with no consent check and no ordering against init in this code.
     */
    private void setCustomerUserId(String userId) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    public static void LLAppsFlyerSetCustomerUserId(String userId) {
        getInstance().setCustomerUserId(userId);
    }
}
