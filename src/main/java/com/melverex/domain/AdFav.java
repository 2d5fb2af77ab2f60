package com.melverex.domain;

/**
 * Ad favourite entry.
 * @see #getAd()
 */
public class AdFav {

    public String _id;
    public Ad ad;
    public String stationName;
    /**
     * Null after the no-argument or (Ad, String) constructor, and when the server leaves it out.
     */
    public Long lastPlayed;

    public AdFav() {
    }

    /**
     * Leaves lastPlayed null, so getLastPlayed returns null until setLastPlayed is called.
     */
    public AdFav(Ad ad, String stationName) {
        this.ad = ad;
        this.stationName = stationName;
    }

    public AdFav(Ad ad, String stationName, long lastPlayed) {
        this.ad = ad;
        this.stationName = stationName;
        this.lastPlayed = lastPlayed;
    }

    public AdFav(Ad ad, long lastPlayed) {
        this.ad = ad;
        this.lastPlayed = lastPlayed;
    }

    public String getId() {
        return _id;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public Ad getAd() {
        return ad;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public Long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }
}
