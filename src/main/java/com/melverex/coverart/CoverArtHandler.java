/*
 * Looks up cover art for one artist and track on a background thread and reports the outcome to a
 * registered listener. doInBackground tries up to four requests in order, stopping at the first
 * that yields cover art: track.getInfo with the full title, track.getInfo with its first three
 * words, track.search with the full title, then track.search with the first three words. The
 * shortened retries run only for titles of more than three words. One shared instance serves every
 * caller, and requestToServer is synchronized because it writes shared fields.
 */
package com.melverex.coverart;

import android.util.Log;

import com.melverex.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CoverArtHandler {

	private static String TAG = CoverArtHandler.class.getName();
	private HttpClient httpClient;
	private String result;
	/**
	 * Shared between the background threads; each lookup step overwrites it with its own result.
	 */
	AlbumCoverArt albumCoverArt = null;
	private InputStream inputStream = null;
	private static CoverArtHandler sInstance = null;

	private CoverArtHandler() {
	}

	/**
	 * Creates the instance on first call, so the listener set on it is shared by every caller of
	 * getInstance.
	 */
	public static CoverArtHandler getInstance() {
		if (sInstance == null) {
			sInstance = new CoverArtHandler();
		}
		return sInstance;
	}

	private CoverArtListner artListner = null;

	/**
	 * params[0] is the artist and params[1] the track. The method returns at once, and the
	 * requests and listener callbacks happen on the new thread.
	 */
	protected void doInBackground(final String... params) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = Constants.INFO_URL;
				String track = params[1];
				String artist = params[0];
				url = makeUrl(url, artist, track);
				// 0 = exact search on track.getInfo results
				AlbumCoverArt albumCoverArt = requestToServer(url, artist, 0);

				if (albumCoverArt == null) {

					// Example: "Hey Jude Live At Home" splits into five words, so this retry asks
					// for "Hey+Jude+Live".
					String[] split_track = track.split("\\s+");

					url = Constants.INFO_URL;

					if (split_track.length > 3) {

						String min_track = split_track[0] + "+" + split_track[1] + "+" + split_track[2];
						url = makeUrl(url, artist, min_track);
						albumCoverArt = requestToServer(url, artist, 0);
					}
				}

				if (albumCoverArt == null) {
					// Kind 1 makes AlbumCoverArt look through track.search matches instead of
					// reading a single getInfo track.
					url = Constants.SEARCH_URL;
					url = makeUrl(url, artist, track);
					// 1 = search through track.search results
					albumCoverArt = requestToServer(url, artist, 1);
				}

				if (albumCoverArt == null) {

					url = Constants.SEARCH_URL;
					String[] split_track = track.split("\\s+");

					if (split_track.length > 3) {

						String min_track = split_track[0] + "+" + split_track[1] + "+" + split_track[2];
						url = makeUrl(url, artist, min_track);
						albumCoverArt = requestToServer(url, artist, 1);
					}
				}

				// The no-argument getAlbumCoverArt returns the extra-large image URL. The listener
				// gets the URL and then the names only when it is non-empty; otherwise it gets
				// onNoCoverArtAvailable.
				if (albumCoverArt != null) {
					// get image url
					if (artListner != null) {
						String cover_art_url = albumCoverArt.getAlbumCoverArt();
						// check if there is image url or not
						if (cover_art_url != null && cover_art_url.length() > 0) {
							artListner.onCollectImageUrl(cover_art_url);
							// The fourth argument is the artist MBID, passed into the parameter
							// named track_mbid.
							setTrackAndArtistName(albumCoverArt.getCoverArtTrack(), albumCoverArt.getCoverArtArtist(), albumCoverArt.getTrackAlbum_mbid(), albumCoverArt.getArtist_mbid());
						} else {
							artListner.onNoCoverArtAvailable();
						}

					}
				} else {
					if (artListner != null) {
						artListner.onNoCoverArtAvailable();
					}
				}
			}
		}).start();

	}
	
	/**
	 * readLine drops line breaks, so the lines are joined with no separator.
	 */
	private String inputStreamToString(InputStream is) throws IOException {
		String st;
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String string = "";
		while ((st = br.readLine()) != null) {
			string += st;
		}

		is.close();
		return string;
	}

	/**
	 * Returns null when the parsed reply reports no cover art or when any exception occurs, which
	 * tells doInBackground to try its next step.
	 */
	private synchronized AlbumCoverArt requestToServer(String fm_url, String artist, int kind_of_search) {
		Log.i(TAG, "Requesting urls :" + fm_url);

		try {
			httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(new HttpGet(fm_url));
			inputStream = httpResponse.getEntity().getContent();

			if (inputStream != null) {
				result = inputStreamToString(inputStream);

				albumCoverArt = new AlbumCoverArt(result, artist, kind_of_search);

				Log.d(TAG, "requestToServer status : " + albumCoverArt.isCoverArtAvailable());
				if (!albumCoverArt.isCoverArtAvailable()) {
					return null;
				}
			}
		} catch (Exception e) {
			if (e instanceof IndexOutOfBoundsException) {
			}
			Log.e(TAG, "CoverArtRestTask Exception : " + e);
			// A failed request has no result; the shared field may still hold an earlier song's.
			return null;
		}
		return albumCoverArt;
	}

	/**
	 * Example: artist " Simon & Garfunkel " and track "The Boxer" give
	 * "...&artist=Simon+and+Garfunkel&track=The+Boxer&format=json". The "&" in a name is replaced
	 * so that it cannot split the query.
	 */
	private String makeUrl(String STATICURL, String artist, String track) {
		LogUtils.LOGE(TAG, "makeUrl(" + STATICURL + ", " + artist + ", " + track + ")");

		track = track.trim();
		artist = artist.trim();

		artist = artist.replaceAll("&", "and");
		track = track.replaceAll("&", "and");

		String url = STATICURL;

		// Setting KEY to use last.fm services

		url += "&api_key=" + Constants.getKEY();

		// Setting artist
		url += "&artist=" + artist;

		// Setting track
		url += "&track=" + track;

		// Setting response formet
		url += "&format=json";

		// trim multiple spaces (if any)
		url = url.replaceAll(" +", " ");

		// and replace spaces by +
		url = url.replaceAll(" ", "+");

		LogUtils.LOGE(TAG, "RETURN:  " + url);
		return url;
	}

	/**
	 * While this is null, every callback below is dropped without notice.
	 */
	public void setCoverArtListner(CoverArtListner artListner) {
		this.artListner = artListner;
	}
	
	public void onNoCoverArt() {
		if (artListner != null) {
			artListner.onNoCoverArtAvailable();
		}
	}
	
	public void setTrackAndArtistName(String track_name , String artist_name,String track_album_mbid,String track_mbid) {
		if (artListner != null) {
			artListner.onCollectTrackAndArtist(track_name, artist_name,track_album_mbid,track_mbid);
		}
	}

	public void onError(Error error) {
		if (artListner != null) {
			artListner.onCoverArtError(error);
		}
	}
	
	public boolean isCoverArtRegistered() {
		
		return artListner != null;
	}

}
