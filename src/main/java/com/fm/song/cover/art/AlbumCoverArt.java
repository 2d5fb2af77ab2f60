/*
 * Turns a cover-art service JSON response into image URLs by size, plus track, artist and album
 * identifiers. With EXACT_SEARCH the constructor reads a single "track" object. Any other kind
 * reads "results"/"trackmatches"/"track" and runs up to three passes of searchTrackMatches, each
 * looser than the last, stopping at the first pass that finds images. getAlbumCoverArt picks one
 * stored URL. When that URL is empty on a search-built instance, it runs a further pass on the
 * kept results, which refills the image fields for the next call. Parse failures inside the
 * constructor are logged, leaving isCoverArtAvailable false unless a step before the failure set
 * it.
 */
package com.fm.song.cover.art;

import android.util.Log;

import com.melverex.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are filled by the constructor; after that only getAlbumCoverArt changes the image and
 * name fields, through its custom pass.
 */
public class AlbumCoverArt {

    private static String TAG = LogUtils.makeLogTag(AlbumCoverArt.class);
    private String track_id;
    private String track_mb_id;
    private String artist_mbid;
    private String album_cover_track;
    private String album_cover_artist;
    private String track_artist_name;
    private String album_mbid;
    private String small_image;
    private String medium_image;
    private String large_image;
    private String extra_large_image;
    /**
     * Shared by all instances. getAlbumCoverArt sets it to true whenever any instance returns a
     * non-empty URL, and nothing here resets it.
     */
    public static boolean IS_COVER_ART_CHANGED_ONCE = false;

    private String totalResults;

    /**
     * Returned by isCoverArtAvailable; it becomes true once a search pass or the exact-mode image
     * check succeeds.
     */
    private boolean is_result_ok = false;

    private boolean isAlbumFound = false;
    private boolean isImageFound = false;
    /**
     * The "results" object and the normalised artist are kept so that getAlbumCoverArt can run a
     * later custom pass; both stay null in exact mode.
     */
    private JSONObject results = null;
    private String song_artist = null;

    /**
     * Selects the pass that searchTrackMatches runs: 0 is an artist match, 1 the first entry with
     * images, 2 entry 0 only, and 3 the entry at CURRENT_SEARCHED_INDEX.
     */
    private int SERACH_INDEX = 0;
    private static final int LIBERAL_SEARCH = 1;
    private static final int VERY_LIBERAL_SEARCH = 2;
    private static final int CUSTOM_SEARCH = 3;

    private static final int DEFAULT_IMAGE_SIZE = 3;  // by default extra large image
    private static final int EXACT_SEARCH = 0;
    /**
     * TOTAL_ALBUM_COUNT holds the last valid index of the track array (length minus one);
     * CURRENT_SEARCHED_INDEX holds the entry a custom pass will read next.
     */
    private int TOTAL_ALBUM_COUNT = 0;
    private int CURRENT_SEARCHED_INDEX = 0;
    
    /**
     * Fixed by the constructor; any value other than EXACT_SEARCH selects search-response parsing.
     */
    private int KIND_OF_SEARCH = EXACT_SEARCH;

    /**
     * Public Constructor for AlbumCoverArt
     * 
     * @param data
     */
    public AlbumCoverArt(String data,String artists, int kind_of_search) {

        LogUtils.LOGD(TAG, "AlbumCoverArt(..., " + artists + ", " + kind_of_search + ")");

        // Trims the artist and collapses runs of spaces, so " The   Band " becomes "The Band"; a
        // null artists argument throws here, outside the try.
        String s = rtrim(ltrim(artists)).replaceAll(" +", " ");

        try {
            this.KIND_OF_SEARCH = kind_of_search;
            if (this.KIND_OF_SEARCH == EXACT_SEARCH) {
                // Exact mode expects a track-info response with a top-level "track" object;
                // missing optional keys are skipped rather than treated as failures.
                JSONObject album_json = new JSONObject(data);

                if (album_json.has("track")) {
                    JSONObject o = album_json.getJSONObject("track");

                    if (o.has("name")) {
                        album_cover_track = o.getString("name");
                    }

                    if (o.has("mbid")) {
                        // Using get plus toString accepts an mbid value that is not a JSON string.
                        track_mb_id = (o.get("mbid")).toString();
                    }

                    if (o.has("artist")) {
                        // An "artist" that is not an object holding "mbid" is only logged, so the
                        // remaining fields are still read.
                        try {
                            JSONObject mbid = o.getJSONObject("artist");
                            artist_mbid = mbid.getString("mbid");
                        } catch (Exception e) {
                            Log.e(TAG, "Artist exception " + e);
                        }
                    }

                    if (o.has("album")) {
                        JSONObject album_Obj = o.getJSONObject("album");

                        if (album_Obj.has("artist")) {
                            album_cover_artist = album_Obj.getString("artist");
                        }

                        if (album_Obj.has("mbid"))
                            album_mbid = album_Obj.getString("mbid");

                        // This getJSONObject has no local catch: a plain-string "artist" throws
                        // here, and the outer catch ends parsing before the images are read.
                        JSONObject obj = o.getJSONObject("artist");

                        if (obj.has("name"))
                            track_artist_name = obj.getString("name");

                        if (album_Obj.has("image")) {
                            JSONArray Jarray = album_Obj.getJSONArray("image");

                            // A non-empty image array counts as a result before the URLs
                            // themselves are checked.
                            if (Jarray.length() > 0)
                                is_result_ok = true;

                            // read the artwork images here
                            setUpImages(Jarray);
                            // check if no default image
                            if (large_image.contains("default_album_medium")
                                    || medium_image.contains("default_album_medium")
                                    || small_image.contains("default_album_medium"))
                                is_result_ok = false;

                            // When the images were rejected or the array was empty,
                            // search_in_result retries with the first element of a "track" array.
                            if (!is_result_ok)
                                is_result_ok = search_in_result(album_json);
                        }
                    }
                }
            } else {
                
                // The flags are reset only here, so later passes, including the custom pass from
                // getAlbumCoverArt, see whatever earlier passes set.
                this.isAlbumFound = false;
                this.isImageFound = false;
                this.song_artist = s;
                JSONObject jobj = new JSONObject(data);
                // A response without "results" throws here, and the catch leaves is_result_ok
                // false.
                this.results = jobj.getJSONObject("results");
                is_result_ok = false;
                // Passes start at the strictest one; SERACH_INDEX is left at the last pass that
                // ran.
                SERACH_INDEX = EXACT_SEARCH;

                // Search according to search index
                is_result_ok = searchTrackMatches(results, s);

                // Example: no entry's artist matches and entry 2 is the first with images, so pass
                // 0 fails, pass 1 returns true at entry 2, and pass 2 never runs.
                if (this.is_result_ok == false) {
                    SERACH_INDEX++;
                    is_result_ok = searchTrackMatches(results, s);
                    if (this.is_result_ok == false) {
                        SERACH_INDEX++;
                        is_result_ok = searchTrackMatches(results, s);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Second part search exception " + e);
        }
    }

    /**
     * Search for artists using results Faild.
     * 
     * @param album_json
     */
    boolean search_in_result(JSONObject album_json) throws JSONException {

        LogUtils.LOGD(TAG, "search_in_result()");

        boolean is_result_ok = false;
        // Returns true whenever "track" exists, reading it as an array and taking the images of
        // its first element. The local is_result_ok shadows the field, which the caller assigns
        // from the return value. A non-array "track" or a missing "image" throws JSONException to
        // the constructor's catch.
        if (album_json.has("track")) {
            JSONArray Jarray = album_json.getJSONArray("track");
            setUpImages(Jarray.getJSONObject(0).getJSONArray("image"));
            is_result_ok = true;
        }

        return is_result_ok;
    }

    /**
     * Stores each entry's "#text" URL under its trimmed "size". Unknown sizes are ignored, and a
     * later entry of the same size overwrites an earlier one. An exception stops the loop but
     * keeps the URLs already stored; for example, a bad third entry keeps the first two.
     */
    private void setUpImages(JSONArray jarray) {

        try {
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject o = jarray.getJSONObject(i);
                String size = rtrim(ltrim(o.getString("size")));
                Log.e(TAG, "Image size " + size);
                Log.e(TAG, "Image url is " + o.getString("#text").toString());

                if (size.equals("small"))
                    setSmallImage(o.getString("#text").toString());
                if (size.equals("medium"))
                    setMediumImage(o.getString("#text").toString());
                if (size.equals("large"))
                    setLargeImage(o.getString("#text").toString());
                if (size.equals("extralarge")) {
                    setExtraLargeImage(o.getString("#text").toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setUpImages e " + e);
        }
    }

    /**
     * Defaults to exact mode, which parses a track-info response.
     */
    public AlbumCoverArt(String data,String artists) {
        this(data, artists, EXACT_SEARCH);
    }

    /**
     * Runs the pass chosen by SERACH_INDEX over "trackmatches"/"track". On an accepted entry it
     * overwrites the image fields, the track mbid and the track and artist names. Returns true
     * only when the flags show that both an entry and images were found; these flags are not
     * cleared between calls.
     */
    private boolean searchTrackMatches(JSONObject results, String artist) throws Exception {

        LogUtils.LOGD(TAG, "searchTrackMatches()");
        JSONObject obj = results.getJSONObject("trackmatches");

        // Only a track array is searched; a missing key or a single track object gives no match.
        if (obj.has("track") && obj.get("track") instanceof JSONArray) {
            JSONArray album_array = obj.getJSONArray("track");
            // Example: five entries give 4, the last index.
            TOTAL_ALBUM_COUNT = album_array.length() - 1;

            if (SERACH_INDEX == EXACT_SEARCH) {
                Log.e(TAG, "EXACT_SEARCH");
                CURRENT_SEARCHED_INDEX = 0;
                for (int i = 0; i < album_array.length(); i++) {
                    // Incremented before the checks, so after a break it points one past the
                    // match: a match at i = 2 leaves 3, and a full scan with no match leaves the
                    // array length.
                    CURRENT_SEARCHED_INDEX++;
                    JSONObject album_object = album_array.getJSONObject(i);

                    // trim name
                    String name = album_object.getString("name");
                    name = ltrim(name);
                    name = rtrim(name);

                    // trim artists
                    String artist_name = album_object.getString("artist");
                    artist_name = ltrim(artist_name);
                    artist_name = rtrim(artist_name);

                    artist = ltrim(artist);
                    artist = rtrim(artist);

                    LogUtils.LOGE(TAG, "song_artist == " + song_artist);
                    // Compares the entry's artist with the trimmed argument.
                    if (artist_name.equalsIgnoreCase(artist)) {
                        // An artist match without "image" sets isAlbumFound but keeps scanning, so
                        // a later entry by the same artist can still supply the images.
                        isAlbumFound = true;

                        if (album_object.has("image")) {
                            isImageFound = true;
                            JSONArray image_array = album_object.getJSONArray("image");

                            setUpImages(image_array);

                            if (album_object.has("mbid"))
                                track_mb_id = album_object.getString("mbid");

                            album_cover_track = name;
                            album_cover_artist = artist_name;

                            // When "artist" is a plain string, getJSONObject throws and the catch
                            // uses that string as the artist name.
                            try {
                                JSONObject news = album_object.getJSONObject("artist");
                                if (news.has("name")) {
                                    track_artist_name = news.getString("name");
                                }
                            } catch (JSONException e) {
                                track_artist_name = album_object.getString("artist");
                            }
                            // Stops at the first entry that both matches the artist and has
                            // images.
                            break;
                        }
                    }
                }
            } else if (SERACH_INDEX == LIBERAL_SEARCH) {
                Log.e(TAG, "LIBERAL_SEARCH");
                CURRENT_SEARCHED_INDEX = 0;
                for (int i = 0; i < album_array.length(); i++) {
                    CURRENT_SEARCHED_INDEX++;
                    JSONObject album_object = album_array.getJSONObject(i);
                    // trim name
                    String name = album_object.getString("name");
                    name = ltrim(name);
                    name = rtrim(name);

                    // trim artists
                    String artist_name = album_object.getString("artist");
                    artist_name = ltrim(artist_name);
                    artist_name = rtrim(artist_name);

                    artist = ltrim(artist);
                    artist = rtrim(artist);
                    // Set for every visited entry, so success in this pass depends only on finding
                    // an entry with "image".
                    isAlbumFound = true;

                    if (album_object.has("image")) {
                        isImageFound = true;
                        JSONArray image_array = album_object.getJSONArray("image");

                        setUpImages(image_array);
                        if (album_object.has("mbid"))
                            track_mb_id = album_object.getString("mbid");

                        album_cover_track = name;
                        album_cover_artist = artist_name;

                        JSONObject news = album_object.getJSONObject("artist");

                        if (news.has("name")) {
                            news.getString("name");
                        }
                        break;
                    }
                }
            } else if (SERACH_INDEX == VERY_LIBERAL_SEARCH) {
                Log.e(TAG, "VERY_LIBERAL_SEARCH");
                // Takes entry 0 only; an empty array throws JSONException here, and the
                // constructor's catch logs it.
                JSONObject album_object = album_array.getJSONObject(0);
                // trim name
                String name = album_object.getString("name");
                name = ltrim(name);
                name = rtrim(name);

                // trim artists
                String artist_name = album_object.getString("artist");
                artist_name = ltrim(artist_name);
                artist_name = rtrim(artist_name);

                artist = ltrim(artist);
                artist = rtrim(artist);

                isAlbumFound = true;

                if (album_object.has("image")) {
                    isImageFound = true;
                    JSONArray image_array = album_object.getJSONArray("image");

                    setUpImages(image_array);

                    if (album_object.has("mbid"))
                        track_mb_id = album_object.getString("mbid");

                    album_cover_track = name;
                    album_cover_artist = artist_name;

                    JSONObject news = album_object.getJSONObject("artist");

                    if (news.has("name")) {
                        news.getString("name");
                    }
                    // Marks entry 0 as consumed, so a later custom pass reads entry 1.
                    CURRENT_SEARCHED_INDEX = 1;
                }
            } else if (SERACH_INDEX == CUSTOM_SEARCH) {
                Log.e(TAG, "CUSTOM_SEARCH");

                // Reads the entry at CURRENT_SEARCHED_INDEX without changing it, so repeated
                // custom passes read the same entry; the guard in getAlbumCoverArt keeps the index
                // inside the array.
                JSONObject album_object = album_array.getJSONObject(CURRENT_SEARCHED_INDEX);
                // trim name
                String name = album_object.getString("name");
                name = ltrim(name);
                name = rtrim(name);

                // trim artists (leading whitespace only)
                String artist_name = album_object.getString("artist");
                artist_name = ltrim(artist_name);

                artist = ltrim(artist);
                artist = rtrim(artist);

                isAlbumFound = true;

                if (album_object.has("image")) {
                    isImageFound = true;
                    JSONArray image_array = album_object.getJSONArray("image");

                    setUpImages(image_array);

                    if (album_object.has("mbid"))
                        track_mb_id = album_object.getString("mbid");

                    album_cover_track = name;
                    album_cover_artist = artist_name;

                    JSONObject news = album_object.getJSONObject("artist");

                    if (news.has("name")) {
                        news.getString("name");
                    }
                }
            }

            if (isAlbumFound && isImageFound)
                return true;
        }
        return false;
    }

    /**
     * Gets the album cover art.
     * 
     * @return the album cover art
     */
    public String getAlbumCoverArt() {
        // Size 3 selects the extra large URL.
        return getAlbumCoverArt(DEFAULT_IMAGE_SIZE);
    }

    /**
     * get album cover art with specific size.
     * 
     * @param size
     * @return
     */
    public String getAlbumCoverArt(int size) {

        String image_url = null;
        // Sizes 0 to 3 map to small, medium, large and extra large.
        switch (size) {
            case 0:
                image_url = small_image;
                break;
            case 1:
                image_url = medium_image;
                break;
            case 2:
                image_url = large_image;
                break;
            case 3:
                image_url = extra_large_image;
                break;

            // Other sizes fall back one step down: with an empty extra large URL the large URL is
            // used, so size 7 with "" extra large and "x" large returns "x". isEmpty is called on
            // these fields, so they must be non-null.
            default:
                if (extra_large_image.isEmpty())
                    image_url = large_image;
                else if (large_image.isEmpty())
                    image_url = medium_image;
                else if (medium_image.isEmpty())
                    image_url = small_image;
                break;
        }

        if (image_url == null || image_url.isEmpty() || image_url.length() == 0) {
            // Retries only for search-built instances while an unread entry remains. With 5
            // entries TOTAL_ALBUM_COUNT is 4, so a CURRENT_SEARCHED_INDEX of 3 passes (4 > 2) and
            // 5 does not (4 > 4).
            if (KIND_OF_SEARCH != EXACT_SEARCH && TOTAL_ALBUM_COUNT > CURRENT_SEARCHED_INDEX - 1) {

                // Switches the instance to custom passes for this call and all later ones.
                SERACH_INDEX = CUSTOM_SEARCH;

                if (results != null && song_artist != null || song_artist.length() != 0) {
                    try {
                        // The result and any exception are ignored. The pass only refills the
                        // image fields, so this call still returns the empty URL, and a later call
                        // may get the new one.
                        searchTrackMatches(results, song_artist);

                    } catch (Exception e) {

                    }
                }
            }
        } else {
            AlbumCoverArt.IS_COVER_ART_CHANGED_ONCE = true;
        }

        Log.e(TAG, "getAlbumCoverArt " + image_url);
        return image_url;

    }

    /**
     * Sets the small image.
     * 
     * @param small_image
     *            the new small image
     */
    private void setSmallImage(String small_image) {
        Log.d(TAG, "small_image : " + small_image);
        this.small_image = small_image;
    }

    /**
     * Sets the medium image.
     * 
     * @param medium_image
     *            the new medium image
     */
    private void setMediumImage(String medium_image) {
        Log.d(TAG, "medium_image : " + medium_image);
        this.medium_image = medium_image;
    }

    /**
     * Sets the large image.
     * 
     * @param large_image
     *            the new large image
     */
    private void setLargeImage(String large_image) {
        Log.d(TAG, "large_image : " + large_image);
        this.large_image = large_image;
    }

    /**
     * Sets the extra large image.
     * 
     * @param extra_large_image
     *            the new extra large image
     */
    private void setExtraLargeImage(String extra_large_image) {
        Log.d(TAG, "extra_large_image : " + extra_large_image);
        this.extra_large_image = extra_large_image;
    }

    /**
     * True when the constructor's exact parse or one of its search passes found images.
     */
    public boolean isCoverArtAvailable() {

        return is_result_ok;
    }

    /**
     * MBIDs shorter than five characters are treated as absent and returned as "".
     */
    private String getTrack_mbid() {

        if (track_mb_id != null && track_mb_id.length() >= 5)
            return track_mb_id;
        else
            return "";

    }

    private String getAlbum_mbid() {

        if (album_mbid != null && album_mbid.length() >= 5)
            return album_mbid;
        else
            return "";
    }

    /**
     * Prefers the track mbid and falls back to the album mbid; returns "" when neither passes the
     * length check.
     */
    public String getTrackAlbum_mbid() {

        if (getTrack_mbid().length() > 0)
            return getTrack_mbid();
        else
            return getAlbum_mbid();
    }

    public String getArtist_mbid() {

        if (artist_mbid != null && artist_mbid.length() >= 5)
            return artist_mbid;
        else
            return "";
    }

    /**
     * Ids shorter than three characters come back as "".
     */
    public String getTrackId() {

        if (track_id != null && track_id.length() >= 3)
            return track_id;
        else
            return "";
    }

    /**
     * @return the album_cover_track
     */
    public String getCoverArtTrack() {
        return album_cover_track;
    }

    /**
     * @return the track_artist_name
     */
    public String getCoverArtArtist() {
        // Set in exact mode and by the artist-matching pass. The looser passes leave it unchanged,
        // so it can be null.
        return track_artist_name;
    }

    /**
     * @param totalResults
     *            the totalResults to set
     */
    private void setTotalResults(String totalResults) {
        this.totalResults = totalResults;
    }

    /**
     * @param searchTerms
     *            the searchTerms to set
     */
    private void setSearchTerm(String searchTerms) {
        searchTerms = rtrim(ltrim(searchTerms));
    }

    /**
     * Skips leading whitespace; an all-whitespace string gives "", and null throws.
     */
    private String ltrim(String source) {
        int i;
        for (i = 0; i < source.length() && Character.isWhitespace(source.charAt(i)); i++) {
        }
        return source.substring(i);
    }

    /**
     * The scan stops at index 1, so the first character is always kept: "a  " gives "a", "   "
     * gives " ", and "" gives "".
     */
    private String rtrim(String source) {
        int i;
        for (i = source.length() - 1; i > 0 && Character.isWhitespace(source.charAt(i)); i--) {
        }
        return source.substring(0, i + 1);
    }
}
