/*
 * Loads properties.json from the app assets into a Properties object with Jackson data binding,
 * using snake_case JSON keys. Each accessor then reads one field of that object. This is the
 * implementation that ClientProperties.getInstance creates.
 */
package com.melverex.client;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.IOException;
import java.io.InputStream;

public class ClientPropertiesJackson extends ClientProperties {

    private static final String sFileName = "properties.json";

    private final Context mContext;

    private final Properties mPojo;
    private ObjectMapper mObjectMapper;

    protected ClientPropertiesJackson(Context context) throws IOException {

        Log.d("ClientPropertiesJackson", "ClientPropertiesJackson()");

        mContext = context;

        mObjectMapper = new ObjectMapper();
        // With this strategy each camelCase field maps to a snake_case key, so baseUrl reads
        // "base_url" and isPlayAtFirstStart reads "is_play_at_first_start".
        mObjectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);

        InputStream is = mContext.getAssets().open(sFileName);

        // Jackson fails by default on a key that matches no field, and the "type" value must spell
        // an enum constant exactly, such as "SINGLE_STATION". Both failures surface as
        // IOException.
        mPojo = mObjectMapper.readValue(is, Properties.class);

        Log.d("ClientPropertiesJackson", "Finished: " + mPojo.type);
    }

    @Override
    public Properties.Type getType() {
        return mPojo.type;
    }

    @Override
    public String baseUrl() {
        return mPojo.baseUrl;
    }

    @Override
    public String productCode() {
        return mPojo.productCode;
    }

    @Override
    public String bugSenseKey() {
        return mPojo.bugSenseKey;
    }

    @Override
    public String twitterConsumerKey() {
        return mPojo.twitterConsumerKey;
    }

    @Override
    public String twitterConsumerSecret() {
        return mPojo.twitterConsumerSecret;
    }

    @Override
    public String googlePlacesApiKey() {
        return mPojo.googlePlacesApiKey;
    }

    @Override
    public String twitViaUser() {
        return mPojo.twitViaUser;
    }

    @Override
    public String feebackEmail() {
        return mPojo.feedbackEmail;
    }

    @Override
    public String termsAndConditionsUrl() {
        return mPojo.termsAndConditionsUrl;
    }

    @Override
    public String privacyPolicyUrl() {
        return mPojo.privacyPolicyUrl;
    }

    @Override
    public String facebookPageId() {
        return mPojo.facebookPageId;
    }

    @Override
    public Boolean isWhileLabelClient() {
        // This returns the deprecated isWhiteLabel field, filled from "is_white_label", and not
        // isWhiteLabelClient.
        return mPojo.isWhiteLabel;
    }

    @Override
    public Boolean isSingleStationClient() {
        return mPojo.isSingleStationClient;
    }

    @Override
    public String clientName() {
        return mPojo.clientName;
    }

    @Override
    public Boolean isPlayableAtFirstStart() {
        // This returns isPlayAtFirstStart, filled from "is_play_at_first_start", and not
        // shouldPlayAtFirstStart.
        return mPojo.isPlayAtFirstStart;
    }
}
