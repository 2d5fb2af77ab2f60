/*
 * Holds a user's Twitter profile in public fields set through setters; only loggedOn has a getter.
 */
package com.melverex.domain;

public class TwitterProfile {

    public String twitterId, screenName, language, location;
    public boolean loggedOn;

    public TwitterProfile() {
    }

    public TwitterProfile(String twitterId) {
        this.twitterId = twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isLoggedOn() {
        return loggedOn;
    }

    public void setLoggedOn(boolean loggedOn) {
        this.loggedOn = loggedOn;
    }

    @Override
    public String toString() {
        // Leaves out language and location; string concatenation prints null fields as null.
        return "TwitterProfile{twitterId='" + twitterId + "', screenName='" + screenName + "', loggedOn=" + loggedOn + "}";
    }
}
