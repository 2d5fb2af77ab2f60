/*
 * Holds the Last.fm track.getInfo and track.search request URLs and the API key that makeUrl
 * appends to each request.
 */
package com.melverex.coverart;

public class Constants {
	public static final String INFO_URL = "http://ws.audioscrobbler.com/2.0/?method=track.getInfo";
	public static final String SEARCH_URL = "http://ws.audioscrobbler.com/2.0/?method=track.search";
	private static String KEY;


	public static String getKEY() {
		return KEY;
	}

	public static void setKEY(String kEY) {
		KEY = kEY;
	}
}
