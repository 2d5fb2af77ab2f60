/*
 * Implements RestClient over HttpURLConnection, binding JSON to domain objects with Jackson. Each
 * call builds a path, usually with the cached session key in it, and passes it to a private
 * helper: fetch for GET, post or put for JSON bodies, and putAndIgnoreReply when no reply object
 * is needed. getSessionKey(boolean) caches the key and the Session object together. Several calls
 * ask for a session first when the key is null or empty, while others read mSessionKey as it
 * stands. When StreamingApiFactory has a location, it is stamped onto users and events and added
 * to ad queries.
 */
package com.melverex.rest;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.LOGI;
import static com.melverex.util.LogUtils.LOGW;
import static com.melverex.util.LogUtils.makeLogTag;

import android.location.Location;

import com.melverex.StreamingApiFactory;
import com.melverex.domain.Ad;
import com.melverex.domain.AdCategoryList;
import com.melverex.domain.AdFav;
import com.melverex.domain.AdList;
import com.melverex.domain.ClientEvent;
import com.melverex.domain.PasswordData;
import com.melverex.domain.Product;
import com.melverex.domain.Session;
import com.melverex.domain.SimpleStation;
import com.melverex.domain.SimpleStationList;
import com.melverex.domain.Song;
import com.melverex.domain.SongFav;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.UserFavourites;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Base URL and path are joined by plain concatenation and every path starts with "/", so a base
 * URL ending in "/" yields a double slash.
 */
public class RestClientImpl implements RestClient {

    private static final String PATH_SESSION_TOKEN = "/users/sessionToken";
    private static final String PATH_STATIONS = "/stations/session";


    private static final String TAG = makeLogTag(RestClientImpl.class);

    /**
     * Prefix for every request URL; setBaseUrl changes it for later calls only.
     */
    private java.lang.String mBaseUrl;
    /**
     * Appended to the session-token path so that the session is issued for this product.
     */
    private java.lang.String mProductCode;

    /**
     * Null until the first session fetch; sessionKeyIsEmpty treats null and "" alike, and
     * getSessionKey(boolean) replaces this field together with mSession.
     */
    private java.lang.String mSessionKey;
    /**
     * Holds the session returned with the key; getProduct reads the device from here.
     */
    private Session mSession;

    /**
     * Created on first use by getConfiguredMapper and reused by every later request.
     */
    private ObjectMapper mObjectMapper;

    /**
     * Path for reporting an ad as played: key k1 and ad a7 give "/ads/session/k1/played/a7".
     * Neither part is URL-encoded.
     */
    private static String buildAdPlayedResourcePath(java.lang.String sessionKey, java.lang.String adId) {
        return "/ads/session/" + sessionKey + "/played/" + adId;
    }

    private static String buildAdResourcePath(java.lang.String sessionKey, java.lang.String adId) {
        return "/ads/session/" + sessionKey + "/" + adId;
    }

    /**
     * The id is not encoded, so callers pass multi-segment values such as "twitter/123" or
     * "42/favourites" to reach sub-resources.
     */
    private static String buildUserResourcePath(java.lang.String sessionKey, java.lang.String userId) {
        return "/users/session/" + sessionKey + "/" + userId;
    }

    private static String buildStationResourcePath(java.lang.String sessionKey, java.lang.String stationId) {
        return "/stations/session/" + sessionKey + "/" + stationId;
    }

    /**
     * Path for ads matching a user and a station, with the current location appended as query
     * parameters when one is known.
     */
    private static String buildAdsResourcePath(java.lang.String sessionKey, java.lang.String userId, java.lang.String stationId) {
        // Add geo-location parameters if available
        Location loc = StreamingApiFactory.getInstance().getLocation();
        // A fix at 51.5, -0.12 gives the suffix "?latitude=51.5&longitude=-0.12"; with no fix the
        // suffix is empty and the path ends at the station id.
        final String locationParams = (loc ==null) ? "" :
                "?latitude=" + loc.getLatitude() + "&longitude=" + loc.getLongitude() ;

        return "/ads/session/" + sessionKey + "/userStation/" + userId + "/" + stationId + locationParams;
    }

    /**
     * Private, so every instance gets its base URL and product code through the public
     * constructor.
     */
    private RestClientImpl() {}

    /**
     * Does no network work; the session is fetched lazily by the first call that needs it.
     */
    public RestClientImpl(java.lang.String baseUrl, java.lang.String productCode) {
        this.mBaseUrl = baseUrl;
        this.mProductCode = productCode;
    }

    /**
     * The first call creates and configures the mapper, and later calls return that same instance.
     */
    private ObjectMapper getConfiguredMapper() {

        if (mObjectMapper != null) {
            return mObjectMapper;
        }
        mObjectMapper = new ObjectMapper();
        // Server fields with no matching property on the domain class are skipped instead of
        // failing the read.
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mObjectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mObjectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        mObjectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Null fields are left out of request bodies, so a partly filled object sends only what is
        // set.
        mObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mObjectMapper;
    }

    /* HELPERS */

    private <T> T fetch(java.lang.String path, java.lang.Class<T> clazz) throws IOException {

        LOGI(TAG, "fetch(" + path + ", ...)");

        // Delegates with an empty header map, so the request is a plain GET with no sessionKey
        // header and the key travels only in the path.
        return fetch(path, clazz, new HashMap<String, String>());
    }

    /**
     * No request method is set, so this is a GET. getInputStream sends the request and throws
     * IOException on an error status, which propagates to the caller.
     */
    private <T> T fetch(java.lang.String path, java.lang.Class<T> clazz, Map<String, String> headers) throws IOException {
        URL url = new URL(this.mBaseUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Loop through headers and build request
        for(java.lang.String key : headers.keySet()){
            // Headers must be applied before getInputStream sends the request, because the
            // connection rejects them afterwards.
            conn.setRequestProperty(key, headers.get(key));
        }
        InputStream in = new BufferedInputStream(conn.getInputStream());

        ObjectMapper mapper = getConfiguredMapper();

        // Binds the JSON reply straight into clazz, using the shared mapper settings.
        return mapper.readValue(in, clazz);
    }

    /**
     * Works like post but uses PUT and accepts extra headers; the reply body is bound to clazz.
     */
    private <T> T put(java.lang.String path, java.lang.Class<T> clazz, T pojo, Map<java.lang.String, java.lang.String> headers) throws IOException {

        URL url = new URL(this.mBaseUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        // Default sessionKey header; an entry with the same name in headers, set afterwards,
        // replaces it.
        conn.setRequestProperty("sessionKey", mSessionKey);
        // Loop through headers and set to request
        for(java.lang.String key : headers.keySet()){
            conn.setRequestProperty(key, headers.get(key));
        }
        ObjectMapper mapper = getConfiguredMapper();
        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        // The body is written before getInputStream, which completes the request and returns the
        // reply.
        mapper.writeValue(output, pojo);

        InputStream in = new BufferedInputStream(conn.getInputStream());

        return mapper.readValue(in, clazz);
    }

    /**
     * Sends pojo as JSON and reads the reply back as the same type.
     */
    private <T> T post(java.lang.String path, java.lang.Class<T> clazz, T pojo) throws IOException {
        URL url = new URL(this.mBaseUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setRequestProperty("sessionKey", mSessionKey);
        ObjectMapper mapper = getConfiguredMapper();
        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        mapper.writeValue(output, pojo);

        InputStream in = new BufferedInputStream(conn.getInputStream());

        return mapper.readValue(in, clazz);
    }

    /**
     * For callers that need no reply object; an error status still surfaces as IOException from
     * getInputStream.
     */
    private <T> void putAndIgnoreReply(java.lang.String path, java.lang.Class<T> clazz, T pojo) throws IOException {

        URL url = new URL(this.mBaseUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setRequestProperty("sessionKey", mSessionKey);
        ObjectMapper mapper = getConfiguredMapper();
        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        mapper.writeValue(output, pojo);

        // Opening the input stream sends the request; the reply is not read
        new BufferedInputStream(conn.getInputStream());
    }

    /**
     * Both null and "" count as having no session; this is the test that decides whether a new
     * session is fetched.
     */
    private boolean sessionKeyIsEmpty() {
        return mSessionKey == null || mSessionKey.isEmpty();
    }

    /* INTERFACE METHODS */

    @Override
    public java.lang.String getBaseUrl() {

        return this.mBaseUrl;
    }

    @Override
    public void setBaseUrl(java.lang.String url) {
        this.mBaseUrl = url;
    }

    @Override
    public java.lang.String getProductCode() {

        return this.mProductCode;
    }

    @Override
    public void setProductCode(java.lang.String productCode) {
        this.mProductCode = productCode;
    }

    @Override
    public Product getProduct() throws IOException {

        LOGD(TAG, "getProduct()");

        // Ensures mSession is set before it is dereferenced, since mSession is only ever assigned
        // alongside mSessionKey.
        if(sessionKeyIsEmpty()) {
            getSessionKey();
        }

        return this.mSession.getDevice();
    }


    @Override
    public java.lang.String getServerStatus() throws IOException {

        LOGD(TAG, "getServerStatus()");

        // Health-check path that needs no session key.
        return fetch("/ping", java.lang.String.class);
    }

    @Override
    public java.lang.String getSessionKey() throws IOException {

        LOGD(TAG, "getSessionKey()");

        // Reuses the cached key when present; pass true to the overload to force a new session.
        return getSessionKey(false);
    }

    /**
     * Synchronized so that two threads finding an empty key don't both fetch a session; the check
     * and both field writes happen under the instance lock.
     */
    @Override
    public synchronized java.lang.String getSessionKey(boolean refresh) throws IOException {
        LOGD(TAG, "getSessionKey(" + refresh + ")");

        // With refresh true, a key that is still present is replaced anyway.
        if(this.sessionKeyIsEmpty() || refresh) {
            LOGW(TAG, "Fetching new session...");
            // If getSessionToken throws, both fields keep their previous values, because the
            // assignments are never reached.
            this.mSession = getSessionToken();
            this.mSessionKey = this.mSession.getId();
        }

        return this.mSessionKey;
    }

    @Override
    public Session getSessionToken() throws IOException {

        LOGD(TAG, "getSessionToken()");

        // For product code P1 the path is "/users/sessionToken/P1"; no session key is needed to
        // obtain one.
        return fetch("/users/sessionToken/" + this.mProductCode, Session.class);
    }



    @Override
    public Station getStation(java.lang.String id) throws IOException {

        LOGD(TAG, "getStation(" + id + ")");

        if (sessionKeyIsEmpty()) {
            this.getSessionKey();
        }
        return fetch(buildStationResourcePath(mSessionKey, id), Station.class);
    }

    @Override
    public SimpleStation getSimpleStation(java.lang.String id) throws IOException {

        LOGD(TAG, "getSimpleStation(" + id + ")");

        // Reads mSessionKey as it stands, without requesting a session first, so a null key
        // appears in the path as the text "null".
        return fetch("/stations/session/" + this.mSessionKey + "/simple/" + id, SimpleStation.class);
    }

    @Override
    public SimpleStationList getSimpleStations() throws IOException {

        LOGD(TAG, "getSimpleStations()");

        if (sessionKeyIsEmpty()) {
            this.getSessionKey();
        }

        return fetch("/stations/session/" + this.mSessionKey + "/simple", SimpleStationList.class);

    }

    @Override
    public SimpleStationList getSimpleStationsForUser(java.lang.String id) throws IOException {

        LOGD(TAG, "getSimpleStationsForUser(" + id + ")");

        return fetch("/stations/session/" + this.mSessionKey + "/simple/forUser/" + id, SimpleStationList.class);
    }

    @Override
    public Ad getAd(java.lang.String id) throws IOException {
        LOGD(TAG, "getAd(" + id + ")");

        if (sessionKeyIsEmpty()) {
            this.getSessionKey();
        }

        return fetch(buildAdResourcePath(mSessionKey, id), Ad.class);
    }

    @Override
    public AdCategoryList getAdCategories() {

        LOGD(TAG, "getAdCategories()");

        throw new UnsupportedOperationException("Method is not implemented");
    }

    @Override
    public User addUser(User user) throws IOException {

        LOGD(TAG, "addUser(" + user + ")");

        if (sessionKeyIsEmpty()) {
            this.getSessionKey();
        }
        // Copies the last known position onto the user before sending; without a fix, the user's
        // own coordinates are sent unchanged.
        Location location = StreamingApiFactory.getInstance().getLocation();
        if (location != null) {
            user.setLatitude(location.getLatitude());
            user.setLongtitude(location.getLongitude());
        }


        // POSTs to the session's user collection and parses the returned User from the reply.
        return post("/users/session/" + this.mSessionKey, User.class,     user);
    }

    @Override
    public void updateUser(User user) throws IOException {

        LOGD(TAG, "updateUser(" + user + ")");

        Location location = StreamingApiFactory.getInstance().getLocation();
        if (location != null) {
            user.setLatitude(location.getLatitude());
            user.setLongtitude(location.getLongitude());
        }
        // No reply is read, so nothing the server changes is reflected back into user.
        putAndIgnoreReply("/users/session/" + this.mSessionKey, User.class, user);
    }

    @Override
    public User getUser(java.lang.String id) throws IOException {

        LOGD(TAG, "getUser(" + id + ")");

        if (sessionKeyIsEmpty()) {
            this.getSessionKey();
        }

        return fetch(buildUserResourcePath(mSessionKey, id), User.class);
    }

    @Override
    public void updateUserLocation(java.lang.String id) throws IOException {
        // Fetches the stored user, then updateUser stamps the current location on it and PUTs it
        // back; without a location fix the user is re-sent as fetched.
        User user = getUser(id);
        updateUser(user);
    }

    @Override
    public User getUserByTwitterId(java.lang.String twitterId) throws IOException {


        LOGD(TAG, "getUserByTwitterId(" + twitterId + ")");

        // Copied into a local for the anonymous HashMap subclass below, whose instance initializer
        // fills the headers.
        java.lang.String id = twitterId;
        Map<java.lang.String, java.lang.String> headers = new HashMap<java.lang.String, java.lang.String>() {{
            put("sessionKey", mSessionKey);
            put("id", id);
        }};

        // The user is addressed by the path segment "twitter/<id>" and also by the id header.
        return fetch(buildUserResourcePath(mSessionKey, "twitter/" + twitterId), User.class, headers);
    }

    @Override
    public User getUserByFacebookId(java.lang.String facebookId) throws IOException {

        LOGD(TAG, "getUserByFacebookId(" + facebookId + ")");

        java.lang.String fId = facebookId;
        Map<java.lang.String, java.lang.String> headers = new HashMap<java.lang.String, java.lang.String>() {{
            put("sessionKey", mSessionKey);
            put("id", fId);
        }};
        return fetch(buildUserResourcePath(mSessionKey, "facebook/" + facebookId), User.class, headers);
    }



    @Override
    public User getUserByEmail(java.lang.String email) throws IOException {


        LOGD(TAG, "getUserByEmail(" + email + ")");

        java.lang.String emailString = email;
        Map<java.lang.String, java.lang.String> headers = new HashMap<java.lang.String, java.lang.String>() {{
            put("sessionKey", mSessionKey);
            put("email", emailString);
        }};

        // getSessionKey() fetches a session if none is cached, before the path is built.
        return fetch(buildUserResourcePath(getSessionKey(), "email/" + email), User.class, headers);
    }

    @Override
    public UserFavourites getUserFavourites(java.lang.String id) throws IOException {

        LOGD(TAG, "getUserFavourites(" + id + ")");

        java.lang.String userid = id;
        Map<java.lang.String, java.lang.String> headers = new HashMap<java.lang.String, java.lang.String>() {{
            put("sessionKey", mSessionKey);
            put("id", userid);
        }};
        // Favourites are a sub-resource of the user: id 42 gives
        // "/users/session/<key>/42/favourites".
        return fetch(buildUserResourcePath(mSessionKey, id + "/favourites"), UserFavourites.class, headers);
    }

    @Override
    public SongFav addSongFav(SongFav song) throws IOException {

        LOGD(TAG, "addSongFav(" + song + ")");

        return post("/songs/session/" + this.mSessionKey + "/favourite", SongFav.class, song);
    }

    @Override
    public AdFav addAdFav(AdFav ad) throws IOException {

        LOGD(TAG, "addAdFav(" + ad + ")");

        return post("/ads/session/" + this.mSessionKey + "/favourite", AdFav.class, ad);
    }

    /**
     * Percent-encodes one path segment through java.net.URI's multi-argument constructor, which
     * quotes characters that are illegal in a path; toASCIIString also encodes non-ASCII
     * characters. For example, "My Song" becomes "My%20Song".
     */
    private java.lang.String encodeUrlPart(java.lang.String part) {
        java.lang.String ret;
        try {
            // The scheme and host only make the text parseable as a URL; they are stripped again
            // below.
            URL url = new URL("http://encoder.example/" + part);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            ret = uri.toASCIIString();
            // Keeps only the text after the last slash, so a part containing "/" loses everything
            // up to its last slash.
            ret = ret.substring(ret.lastIndexOf("/") + 1);
        } catch (MalformedURLException e) {
            // On failure this returns null, which getSong concatenates into its path as the text
            // "null".
            ret = null;
            LOGW(TAG, "Invalid piece of URL");
        } catch (URISyntaxException e) {
            ret = null;
            LOGW(TAG, "Invalid URI");
        }
        return ret;
    }

    @Override
    public Song getSong(java.lang.String id) throws IOException {

        LOGD(TAG, "getSong(" + id + ")");

        // Songs are looked up by name, so the name is encoded to survive spaces and reserved
        // characters in the path.
        return fetch("/songs/session/" + mSessionKey + "/name/" + encodeUrlPart(id), Song.class);
    }

    @Override
    public Song addSong(Song song) throws IOException {


        LOGD(TAG, "addSong(" + song + ")");

        // The path carries no session; the key goes only in the sessionKey header that post sets.
        return post("/songs", Song.class, song);
    }

    @Override
    public Song updateSong(Song song) throws IOException {


        LOGD(TAG, "addSong(" + song + ")");

        // The map is empty, so only the default sessionKey and Content-Type headers are sent.
        Map<java.lang.String, java.lang.String> headers = new HashMap<>();

        // Targets the song by its _id field.
        return put("/songs/session/" + this.mSessionKey  + "/" + song._id, Song.class, song, headers);
    }

    @Override
    public boolean getValidatedUser(final java.lang.String email, java.lang.String password) throws IOException {
        LOGD(TAG, "getValidatedUser(" + email + ", ***)");

        Map<java.lang.String, java.lang.String> headers = new HashMap<java.lang.String, java.lang.String>() {{
            put("sessionKey", mSessionKey);
            put("email", email);
        }};

        // The password travels in the JSON body, not in the URL or the headers.
        PasswordData passwordData = new PasswordData();
        passwordData.setOldPassword(password);
        boolean result;
        // Success means the PUT completed without IOException. Any failure, including an error
        // status or a failed session fetch inside this try, yields false instead of an exception.
        try {
            put("/users/session/" + getSessionKey() + "/email/" + email + "/password", PasswordData.class, passwordData, headers);
            result = true;
        } catch (IOException e){
            LOGE(TAG, "getValidatedUser: " + e);
            result = false;
        }
        return result;
    }

    @Override
    public boolean resetPassword(final java.lang.String email) throws IOException {
        LOGD(TAG, "resetPassword(" + email + ")");

        Map<java.lang.String, java.lang.String> headers = new HashMap<java.lang.String, java.lang.String>() {{
            put("sessionKey", mSessionKey);
            put("email", email);
        }};
        // Empty PasswordData; because of the NON_NULL inclusion, its null fields are left out of
        // the body.
        PasswordData passwordData = new PasswordData();
        boolean result;
        // Same success rule as getValidatedUser: true only if the PUT completes, and false on any
        // IOException.
        try {
            put("/users/session/" + getSessionKey() + "/email/" + email + "/password", PasswordData.class, passwordData, headers);
            result = true;
        } catch (IOException e){
            result = false;
        }
        return result;
    }

    @Override
    public AdList getAdsForUserStation(java.lang.String userId, java.lang.String stationId) throws IOException {
        LOGD(TAG, "getAdsForUserStation(" + userId + ", " + stationId + ")");

        if (sessionKeyIsEmpty()) {
            this.getSessionKey();
        }

        return fetch(buildAdsResourcePath(mSessionKey, userId, stationId), AdList.class);
    }

    @Override
    public ClientEvent sendEvent(ClientEvent event) throws IOException {

        LOGD(TAG, "sendEvent(" + event + ")");

        if (sessionKeyIsEmpty()) {
            getSessionKey();
        }
        // Every event is tagged with this SDK version string before it is sent.
        event.setSdkVersion("2.1.4");
        // Coordinates are added only when a fix is available; otherwise the event's own lat and
        // lon are sent.
        Location loc = StreamingApiFactory.getInstance().getLocation();
        if (loc != null) {
            event.setLat(loc.getLatitude());
            event.setLon(loc.getLongitude());
        }
        return post("/events/session/" + mSessionKey, ClientEvent.class, event);
    }

    @Override
    public Ad sendAdImpression(java.lang.String adId) throws IOException {

        LOGD(TAG, "sendAdImpression(" + adId + ")");

        // Reads mSessionKey as it stands, with no session request beforehand.
        URL url = new URL(this.mBaseUrl + buildAdPlayedResourcePath(mSessionKey, adId));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setRequestProperty("sessionKey", mSessionKey);
        // The ad id is sent both in the path and as a header.
        conn.setRequestProperty("adId", adId);
        // Needs to be here to request
        OutputStream out = conn.getOutputStream();
        // Writes zero bytes; the ad id in the path and in the header is the only payload.
        byte[] data = "".getBytes();
        out.write(data);
        out.flush();

        // The reply JSON is bound to an Ad using the shared mapper.
        InputStream in = new BufferedInputStream(conn.getInputStream());

        ObjectMapper mapper = getConfiguredMapper();
        return mapper.readValue(in, Ad.class);


    }
}
