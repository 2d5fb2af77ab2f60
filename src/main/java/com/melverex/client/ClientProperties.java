/*
 * Declares the per-client configuration accessors and a lazily created process-wide instance.
 * getInstance always builds a ClientPropertiesJackson, using double-checked locking. A load
 * failure is logged and rethrown as an InternalError.
 */
package com.melverex.client;

import android.content.Context;

import com.melverex.util.LogUtils;

import java.io.IOException;

public abstract class ClientProperties {

    private static final String TAG = LogUtils.makeLogTag(ClientProperties.class);

    public static final String CLIENT_FRL = "FrenchRadioLondon";
    public static final String CLIENT_U_TUNE_ME = "UTuneMe";
    public static final String CLIENT_REACH = "ReachRadio";
    public static final String CLIENT_AWAZ = "AwazFM";

    /**
     * The field is volatile so that the unlocked first check in getInstance sees a fully
     * constructed object published by another thread.
     */
    protected static volatile ClientProperties sInstance = null;

    public static ClientProperties getInstance(Context context) {

        if (sInstance == null) {
            // The lock is the ClientPropertiesJackson class object, so any other code that sets
            // sInstance must take the same lock.
            synchronized (ClientPropertiesJackson.class) {
                if (sInstance == null) {
                    try {
                        // The context is used only on the first successful call, and later calls
                        // ignore their argument.
                        sInstance = new ClientPropertiesJackson(context);
                    } catch (IOException e) {
                        String msg = "Failed to load: " + e;
                        LogUtils.LOGE(TAG, msg);
                        // An IOException, such as a missing asset or bad JSON, becomes an
                        // unchecked error, so callers need no catch block but the app cannot go on
                        // without configuration.
                        throw new InternalError(msg);
                    }
                }
            }
        }

        return sInstance;
    }

    public abstract Properties.Type getType();

    public abstract String baseUrl();
    public abstract String productCode();
    public abstract String bugSenseKey();
    public abstract String twitterConsumerKey();
    public abstract String twitterConsumerSecret();
    public abstract String googlePlacesApiKey();
    public abstract String twitViaUser();
    public abstract String feebackEmail();
    public abstract String termsAndConditionsUrl();
    public abstract String privacyPolicyUrl();
    public abstract String facebookPageId();

    public abstract Boolean isWhileLabelClient();
    public abstract Boolean isSingleStationClient();
    public abstract Boolean isPlayableAtFirstStart();

    public abstract String clientName();
}
