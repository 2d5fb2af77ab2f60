package com.melverex.client.value;

import java.util.Comparator;

/**
 * One tweet of a station's timeline or mentions, as shown in the Twitter tab.
 * The time is in epoch milliseconds; the screen name carries its "@".
 */
public class Tweet {

    /**
     * Newest first.
     */
    public static final Comparator<Tweet> DESCENDING_COMPARATOR = new Comparator<Tweet>() {
        @Override
        public int compare(Tweet t1, Tweet t2) {
            // Long.compare avoids overflow. Casting t2 - t1 to int would turn a difference of
            // 4294967296 ms into 0, making the tweets compare as equal.
            return Long.compare(t2.getTime(), t1.getTime());
        }
    };

    private String message;
    private String imageUrl;
    private String profileName;
    private String screenName;
    /**
     * An unset time is 0, so such a tweet sorts after any tweet with a positive time.
     */
    private long time;

    public Tweet() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
