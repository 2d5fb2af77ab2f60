/*
 * Declares the operations of a client for a session-based REST backend. They cover the base URL
 * and product code, session keys, and calls for stations, ads, users, favourites, songs and
 * events. Every call that goes over the network declares IOException for transport or server
 * failures, while getAdCategories and the four accessors declare none. Most calls depend on a
 * session key, which getSessionKey supplies and caches for later requests.
 */
package com.melverex.rest;

import com.melverex.domain.Ad;
import com.melverex.domain.AdCategoryList;
import com.melverex.domain.AdFav;
import com.melverex.domain.AdList;
import com.melverex.domain.ClientEvent;
import com.melverex.domain.Product;
import com.melverex.domain.Session;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.SimpleStationList;
import com.melverex.domain.Song;
import com.melverex.domain.SongFav;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.UserFavourites;

import java.io.IOException;

public interface RestClient {
    // Base URL
    public java.lang.String getBaseUrl();

    public void setBaseUrl(java.lang.String url);

    // Product Code
    public java.lang.String getProductCode();

    public void setProductCode(java.lang.String productCode);

    // Calls
    public Product getProduct() throws IOException;

    public java.lang.String getServerStatus() throws IOException;

    /**
     * In RestClientImpl, returns the cached key and fetches a new session only when the key is
     * null or empty.
     */
    public java.lang.String getSessionKey() throws IOException;

    /**
     * Passing true forces a new session even when a key is already cached.
     */
    public java.lang.String getSessionKey(boolean refresh) throws IOException;

    /**
     * Requests a new Session for the current product code; RestClientImpl does not cache the
     * result here.
     */
    public Session getSessionToken() throws IOException;

    public Station getStation(java.lang.String id) throws IOException;

    public SimpleStation getSimpleStation(java.lang.String id) throws IOException;

    public SimpleStationList getSimpleStations() throws IOException;

    public SimpleStationList getSimpleStationsForUser(java.lang.String id) throws IOException;

    public Ad getAd(java.lang.String id) throws IOException;

    public AdCategoryList getAdCategories();

    public AdList getAdsForUserStation(java.lang.String userId, java.lang.String stationId) throws IOException;

    public Ad sendAdImpression(java.lang.String adId) throws IOException;

    public User addUser(User user) throws IOException;

    public void updateUser(User user) throws IOException;

    public User getUser(java.lang.String id) throws IOException;

    public User getUserByEmail(java.lang.String email) throws IOException;

    /**
     * In RestClientImpl, true means the password PUT completed, and any IOException during it
     * yields false.
     */
    public boolean getValidatedUser(java.lang.String email, java.lang.String password) throws IOException;

    /**
     * Follows the same true/false convention as getValidatedUser.
     */
    public boolean resetPassword(String email) throws IOException;

    /**
     * Re-sends the stored user with the device's current location.
     */
    public void updateUserLocation(java.lang.String id) throws IOException;

    public User getUserByTwitterId(java.lang.String twitterId) throws IOException;

    public User getUserByFacebookId(java.lang.String facebookId) throws IOException;

    public UserFavourites getUserFavourites(java.lang.String id) throws IOException;

    public AdFav addAdFav(AdFav ad) throws IOException;

    public Song getSong(java.lang.String id) throws IOException;

    public Song addSong(Song song) throws IOException;

    public Song updateSong(Song song) throws IOException;

    public SongFav addSongFav(SongFav song) throws IOException;

    public ClientEvent sendEvent(ClientEvent event) throws IOException;
}
