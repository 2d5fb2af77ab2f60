/*
 * Gathers a user's profiles, location, favourites, settings and current station. The constructors
 * create a default profile, empty favourites and settings, and zero coordinates, so those getters
 * return non-null until a setter replaces them. addAdFavourite keeps the ad favourites unique by
 * id, using the private removeAdFavourites.
 */
package com.melverex.domain;

import java.util.ArrayList;
import java.util.Iterator;

public class User {

    public FacebookProfile facebookProfile;
    public TwitterProfile twitterProfile;
    public UTuneMeProfile uTuneMeProfile;
    public String _id;

    public Double latitude, longtitude;

    public UserFavourites favourites;
    public UserSettings userSettings;
    public Station currentStation;

    public User() {
        uTuneMeProfile = new UTuneMeProfile();
        latitude = 0.0;
        longtitude = 0.0;
        favourites = new UserFavourites();
        userSettings = new UserSettings();
    }

    public User(String id) {
        // Chains to the no-argument constructor so the same defaults apply before the id is set.
        this();
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setUTuneMeProfile(UTuneMeProfile profile) {
        uTuneMeProfile = profile;
    }

    public UTuneMeProfile getUTuneMeProfile() {
        return uTuneMeProfile;
    }

    public TwitterProfile getTwitterProfile() {
        return twitterProfile;
    }

    public void setTwitterProfile(TwitterProfile twitterProfile) {
        this.twitterProfile = twitterProfile;
    }

    public FacebookProfile getFacebookProfile() {
        return facebookProfile;
    }

    public void setFacebookProfile(FacebookProfile profile) {
        facebookProfile = profile;
    }

    public UserFavourites getFavourites() {
        return favourites;
    }

    public void setFavourites(UserFavourites favourites) {
        this.favourites = favourites;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * Removes every entry whose id equals adId. An entry with a null id throws
     * NullPointerException. So does a null favourites object, for example after
     * setFavourites(null).
     */
    private void removeAdFavourites(String adId) {
        Iterator<AdFav> iter = getFavourites().getAdFavourites().iterator();
        while (iter.hasNext()) {
            AdFav next = iter.next();
            if (next.getId().equals(adId)) {
                iter.remove();
            }
        }
    }

    /**
     * Drops older entries with the same id first so each id appears once, then appends the new one
     * at the end. A user whose ad list was never set gets an empty one first.
     */
    public void addAdFavourite(AdFav adFav) {
        // The list must exist before removeAdFavourites iterates over it.
        if (getFavourites().getAdFavourites() == null) {
            getFavourites().setAdFavourites(new ArrayList<AdFav>());
        }
        // For example, given [A id1, B id2, C id1], adding D with id1 leaves [B, D].
        removeAdFavourites(adFav.getId());
        getFavourites().getAdFavourites().add(adFav);
    }

    /**
     * Unboxes the field, so it throws NullPointerException if the public field was set to null.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(double longtitude) {
        this.longtitude = longtitude;
    }

    public Station getCurrentStation() {
        return currentStation;
    }

    public void setCurrentStation(Station currentStation) {
        this.currentStation = currentStation;
    }
}
