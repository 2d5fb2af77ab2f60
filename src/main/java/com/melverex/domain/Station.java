/*
 * Describes an internet radio station: stream and contact details, images, genres, audio-analysis
 * tuning values and ad-triggering settings, plus per-user lastPlayed and favourite state. The
 * constructor presets the tuning values. findTriggerParams scans the trigger strategies for the
 * one that fits the Android SDK version.
 */
package com.melverex.domain;

import com.melverex.domain.type.AdTriggerStrategy;
import com.melverex.domain.type.AdTriggerTypeEnum;
import com.melverex.domain.type.ScaledImageUrl;

import java.util.List;

/**
 * Internet radio station data together with user data for it.
 */
public class Station {

    public String _id, name, streamUrl, city, country, email, programListUrl, phone, webPage, sms, smsMessage, twitter;
    public List<String> categories;
    public List<Genre> genres;
    public ScaledImageUrl icon;
    public ScaledImageUrl coverArt;
    /**
     * These three are boxed but preset by the constructor. Their getters unbox them, so if one is
     * later set to null its getter throws NullPointerException.
     */
    public Short zcdLength;
    public Float zcdSilenceMaxRmsAndroidVisualizer;
    public Integer bufferDelay;
    public String facebookPageId, language;
    /**
     * Primitives, so they start at 0 and false rather than null.
     */
    public long lastPlayed;
    public boolean favourite;

    public AdTriggerTypeEnum adTriggerTypeEnum;
    /**
     * May be null. findTriggerParams checks for that before looping.
     */
    public AdTriggerStrategy[] adTriggeringParams;

    public Station() {
        // These defaults are 511 samples, 1.0f and a buffer delay of 0. They apply to every
        // instance built with this constructor.
        zcdLength = 511;
        zcdSilenceMaxRmsAndroidVisualizer = 1.0f;
        bufferDelay = 0;
    }

    public String getId() {
        return _id;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public ScaledImageUrl getCoverArt() {
        return coverArt;
    }

    public ScaledImageUrl getIcon() {
        return icon;
    }

    // Android trigger parameters for the given SDK version, or null if none match
    public AdTriggerStrategy findTriggerParams(String sdkVersion) {
        if (adTriggeringParams != null) {
            for (AdTriggerStrategy trigger : adTriggeringParams) {
                // Matches "Android" exactly and case-sensitively, and returns the first match. For
                // entries [iOS "2.0", Android "2.0"], the argument "2.0" returns the second entry,
                // while "2.1" returns null. A null element, or a null sdkOs or sdkVersion on an
                // entry, throws NullPointerException.
                if (trigger.getSdkOs().equals("Android") && trigger.getSdkVersion().equals(sdkVersion)) {
                    return trigger;
                }
            }
        }
        return null;
    }

    public short getZcdLength() {
        return zcdLength;
    }

    public float getZcdSilenceMaxRmsAndroidVisualizer() {
        return zcdSilenceMaxRmsAndroidVisualizer;
    }

    public int getBufferDelay() {
        return bufferDelay;
    }

    public String getFacebookPageId() {
        return facebookPageId;
    }

    public void setFacebookPageId(String facebookPageId) {
        this.facebookPageId = facebookPageId;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getName() {
        return name;
    }

    public String getSms() {
        return sms;
    }

    public String getSmsMessage() {
        return smsMessage;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getCountry() {
        return country;
    }

    public String getProgramListUrl() {
        return programListUrl;
    }

    public List<String> getCategories() {
        return categories;
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public AdTriggerTypeEnum getAdTriggerTypeEnum() {
        return adTriggerTypeEnum;
    }

    public String getLanguage() {
        return language;
    }
}
