/*
 * Acts as a plain data holder that Jackson fills from properties.json, with each public field
 * bound to its snake_case key. Fields whose keys are absent stay null, including the Boolean
 * flags.
 */
package com.melverex.client;

public class Properties {

    public enum Type {
        MULTI_STATION,SINGLE_STATION,DEMARCATED;
    }

    public Type type;

    public String baseUrl;
    public String productCode;
    public String bugSenseKey;
    public String twitterConsumerKey;
    public String twitterConsumerSecret;
    public String googlePlacesApiKey;
    public String twitViaUser;
    public String feedbackEmail;
    public String termsAndConditionsUrl;
    public String privacyPolicyUrl;
    public String facebookPageId;

    public Boolean isWhiteLabelClient;
    public Boolean isSingleStationClient;
    public Boolean shouldPlayAtFirstStart;

    public String clientName;

    /**
     * ClientPropertiesJackson still reads this field and isPlayAtFirstStart, so removing them
     * changes what its accessors return.
     */
    @Deprecated
    public Boolean isWhiteLabel;
    @Deprecated
    public Boolean isPlayAtFirstStart;
}
