/*
 * Holds the service endpoints for track info and track search, plus one process-wide API key that
 * CoverArtExecuter sets and any caller of getKEY reads.
 */
package com.fm.song.cover.art;

public class Constants {

    public static final String INFO_URL = "http://ws.audioscrobbler.com/2.0/?method=track.getInfo";
    public static final String SEARCH_URL = "http://ws.audioscrobbler.com/2.0/?method=track.search";
    private static String KEY;
    /**
     * @return the kEY
     */
    public static String getKEY() {
        return KEY;
    }

    /**
     * @param kEY the kEY to set
     */
    public static void setKEY(String kEY) {
        KEY = kEY;
    }
}
