/*
 * Reads properties.json from the app assets with Android's streaming JsonReader and copies each
 * known key into a field, and the accessors then return those fields. Keys missing from the file
 * leave their field null. getType has no key behind it.
 */
package com.melverex.client;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ClientPropertiesImpl extends ClientProperties {

    /**
     * Stored for subclasses, and the constructor also reads assets through it.
     */
    protected final Context mContext;

    private static final String sFileName = "properties.json";

    private String mBaseUrl;
    private String mProductCode;
    private String mBugSenseKey;
    private String mTwitterConsumerKey;
    private String mTwitterConsumerSecret;
    private String mGooglePlacesApiKey;
    private String mTwitViaUser;
    private String mFeedbackEmail;
    private String mTermsAndConditions;
    private String mPrivacyPolicy;
    private String mFacebookPageId;
    /**
     * The Boolean fields are boxed, so they stay null when their key is absent, and unboxing one
     * then throws a NullPointerException.
     */
    private Boolean mIsWhiteLabel;
    private Boolean mIsSingleStationClient;
    private String mClientName;
    private Boolean mIsPlayableAtFirstStart;

    private void parseJson(InputStream is) throws IOException {

        // The asset bytes are decoded as UTF-8 whatever the device default charset is.
        JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

        // The file must start with a JSON object, and any other top-level value makes the reader
        // throw.
        reader.beginObject();

        // Each pass reads one name and then consumes exactly one value. If a key appears twice,
        // the later value overwrites the earlier one.
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "base_url":
                    mBaseUrl = reader.nextString();
                    break;
                case "product_code":
                    mProductCode = reader.nextString();
                    break;
                case "bug_sense_key":
                    mBugSenseKey = reader.nextString();
                    break;
                case "twitter_consumer_key":
                    mTwitterConsumerKey = reader.nextString();
                    break;
                case "twitter_consumer_secret":
                    mTwitterConsumerSecret = reader.nextString();
                    break;
                case "google_places_api_key":
                    mGooglePlacesApiKey = reader.nextString();
                    break;
                case "twit_via_user":
                    mTwitViaUser = reader.nextString();
                    break;
                case "feedback_email":
                    mFeedbackEmail = reader.nextString();
                    break;
                case "terms_and_conditions_url":
                    mTermsAndConditions = reader.nextString();
                    break;
                case "privacy_policy_url":
                    mPrivacyPolicy = reader.nextString();
                    break;
                case "facebook_page_id":
                    mFacebookPageId = reader.nextString();
                    break;
                case "is_white_label":
                    // nextBoolean needs a JSON true or false, so a quoted "true" makes it throw.
                    mIsWhiteLabel = reader.nextBoolean();
                    break;
                case "is_single_station_client":
                    mIsSingleStationClient = reader.nextBoolean();
                    break;
                case "client_name":
                    mClientName = reader.nextString();
                    break;
                case "is_play_at_first_start":
                    mIsPlayableAtFirstStart = reader.nextBoolean();
                    break;
                default:
                    // unknown keys are ignored
                    reader.skipValue();
                    break;
            }
        }

        // This checks that the object closes after its last pair.
        reader.endObject();
    }

    /**
     * Parsing runs synchronously on the calling thread, and an IOException from opening or reading
     * the asset goes to the caller.
     */
    protected ClientPropertiesImpl(Context context) throws IOException {

        mContext = context;

        InputStream is = context.getAssets().open(sFileName);

        // Parsing finishes inside the constructor, so the accessors can be read as soon as the
        // object exists.
        parseJson(is);
    }

    @Override
    public Properties.Type getType() {
        // No JSON key feeds a type here, so callers of this class get null.
        return null;
    }

    @Override
    public String baseUrl() {
        return mBaseUrl;
    }

    @Override
    public String productCode() {
        return mProductCode;
    }

    @Override
    public String bugSenseKey() {
        return mBugSenseKey;
    }

    @Override
    public String twitterConsumerKey() {
        return mTwitterConsumerKey;
    }

    @Override
    public String twitterConsumerSecret() {
        return mTwitterConsumerSecret;
    }

    @Override
    public String googlePlacesApiKey() {
        return mGooglePlacesApiKey;
    }

    @Override
    public String twitViaUser() {
        return mTwitViaUser;
    }

    @Override
    public String feebackEmail() {
        return mFeedbackEmail;
    }

    @Override
    public String termsAndConditionsUrl() {
        return mTermsAndConditions;
    }

    @Override
    public String privacyPolicyUrl() {
        return mPrivacyPolicy;
    }

    @Override
    public String facebookPageId() {
        return mFacebookPageId;
    }

    @Override
    public Boolean isWhileLabelClient() {
        // This value comes from the "is_white_label" key.
        return mIsWhiteLabel;
    }

    @Override
    public Boolean isSingleStationClient() {
        return mIsSingleStationClient;
    }

    @Override
    public String clientName() {
        return mClientName;
    }

    @Override
    public Boolean isPlayableAtFirstStart() {
        // This value comes from the "is_play_at_first_start" key.
        return mIsPlayableAtFirstStart;
    }
}
