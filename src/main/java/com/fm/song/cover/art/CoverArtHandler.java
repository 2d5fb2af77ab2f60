/*
 * Looks up cover art for an artist and track on a background thread by querying a web service, and
 * reports the outcome to one registered listener. doInBackground builds each request URL with
 * makeUrl, then fetches and parses it through requestToServer. It falls back through up to four
 * queries: track.getInfo with the full title, then with its first three words, then track.search
 * the same two ways. The listener must be set with setCoverArtListner before the lookup finishes,
 * or its results are dropped; callbacks from a lookup run on the worker thread.
 */
package com.fm.song.cover.art;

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

@Deprecated
public class CoverArtHandler {

	private static String TAG = CoverArtHandler.class.getName();
	private static CoverArtHandler sInstance = null;
	private HttpClient httpClient = null;
	AlbumCoverArt albumCoverArt = null;
	private InputStream inputStream = null;
	private String result = null;

	private CoverArtListner artListner = null;

	/**
	 * A private Constructor prevents any other class from instantiating.
	 */
	private CoverArtHandler() {

	}

	/**
	 * Lazily creates the shared instance on the first call and returns that same object afterward.
	 */
	public static CoverArtHandler getInstance() {
		if (sInstance == null) {
			sInstance = new CoverArtHandler();
		}
		return sInstance;
	}

	/**
	 * params must hold the artist at index 0 and the track at index 1; the method returns at once
	 * while the queries run on a new thread.
	 */
	protected void doInBackground(final String... params) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = "http://ws.audioscrobbler.com/2.0/?method=track.getInfo";
				String artist = params[0];
				String track = params[1];

				// track.getInfo

				url = makeUrl(url, artist, track);
				AlbumCoverArt albumCoverArt = requestToServer(url, artist, 0);
				// track.getInfo check with minimum track string
				if (albumCoverArt == null) {
					// The shortened query only runs for titles of more than three words, e.g.
					// "Song Title Live Version" becomes "Song+Title+Live"; shorter titles skip
					// this step.
					String[] split_track = track.split("\\s+");
					url = "http://ws.audioscrobbler.com/2.0/?method=track.getInfo";

					if (split_track.length > 3) {
						String min_track = split_track[0] + "+"
								+ split_track[1] + "+" + split_track[2];
						url = makeUrl(url, artist, min_track);
						albumCoverArt = requestToServer(url, artist, 0);
					}
				}

				// Search for track if not found on track.getInfo()
				if (albumCoverArt == null) {
					url = "http://ws.audioscrobbler.com/2.0/?method=track.search";
					url = makeUrl(url, artist, track);
					// Passes 1 as kind_of_search for the search endpoint, where the getInfo
					// queries pass 0.
					albumCoverArt = requestToServer(url, artist, 1);
				}

				// if not found then send another track.search request with
				// minimum track string
				if (albumCoverArt == null) {
					url = "http://ws.audioscrobbler.com/2.0/?method=track.search";
					String[] split_track = track.split("\\s+");
					if (split_track.length > 3) {
						String min_track = split_track[0] + "+"
								+ split_track[1] + "+" + split_track[2];
						url = makeUrl(url, artist, min_track);
						albumCoverArt = requestToServer(url, artist, 1);

					}
				}

				if (albumCoverArt != null) {
					if (artListner != null) {
						String cover_art_url = albumCoverArt.getAlbumCoverArt();
						// A match with an empty image URL is reported as no cover art; track and
						// artist details are sent only after a non-empty URL.
						if (cover_art_url.length() > 0) {
							artListner.onCollectImageUrl(cover_art_url);
							setTrackAndArtistName(
									albumCoverArt.getCoverArtTrack(),
									albumCoverArt.getCoverArtArtist(),
									albumCoverArt.getTrackAlbum_mbid(),
									albumCoverArt.getArtist_mbid());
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
	 * Joins the lines with their line breaks dropped, then closes the given stream.
	 */
	private String inputStreamToString(InputStream is) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(is));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null) {
			result += line;
		}
		/* Close Stream */
		is.close();
		return result;
	}

	/**
	 * Returns null when the parsed response reports no cover art, when the entity stream is null,
	 * or when any exception occurs while requesting or parsing.
	 */
	private AlbumCoverArt requestToServer(String fm_url, String artist,
			int kind_of_search) {
		AlbumCoverArt albumCoverArt = null;
		Log.i(TAG, "Requesting urls :" + fm_url);
		try {

			/* HttpClient to make request to server */
			HttpClient httpClient = new DefaultHttpClient();

			HttpResponse httpResponse = httpClient.execute(new HttpGet(fm_url));

			InputStream inputStream = httpResponse.getEntity().getContent();

			// Check inputstream not null
			if (inputStream != null) {
				String result = inputStreamToString(inputStream);
				albumCoverArt = new AlbumCoverArt(result, artist,
						kind_of_search);
				Log.d(TAG, "requestToServer status : "
						+ albumCoverArt.isCoverArtAvailable());
				if (!albumCoverArt.isCoverArtAvailable()) {
					return null;
				}
			}
		} catch (Exception e) {
			if (e instanceof IndexOutOfBoundsException) {
			}
			Log.e(TAG, "CoverArtRestTask Exception : " + e);
		}

		return albumCoverArt;
	}

	/**
	 * Trims both names and replaces & with "and" so it cannot start a new query parameter, then
	 * collapses runs of spaces and turns each space into +; artist " A & B " becomes
	 * artist=A+and+B.
	 */
	private String makeUrl(String base_url, String artist, String track) {
		LogUtils.LOGD(TAG, "makeUrl("+base_url+", "+artist+", "+track+")");
		track = track.trim();
		artist = artist.trim();
		track = track.replaceAll("&", "and");
		artist = artist.replaceAll("&", "and");
		String url = base_url;
		url = url + "&api_key=" + Constants.getKEY();
		url = url + "&artist=" + artist;
		url = url + "&track=" + track;
		url = url + "&format=json";
		url = url.replaceAll(" +", " ");
		url = url.replaceAll(" ", "+");
		LogUtils.LOGD(TAG, "RETURN:  "+url);
		return url;
	}

	public void setCoverArtListner(CoverArtListner artListner) {
		this.artListner = artListner;
	}

	public void onNoCoverArt() {
		if (artListner != null) {
			artListner.onNoCoverArtAvailable();
		}
	}

	public void setTrackAndArtistName(String track_name, String artist_name,
			String track_album_mbid, String track_mbid) {
		if (artListner != null) {
			artListner.onCollectTrackAndArtist(track_name, artist_name,
					track_album_mbid, track_mbid);
		}
	}

	public void onError(Error error) {
		if (artListner != null) {
			artListner.onCoverArtError(error);
		}
	}

	/**
	 * True only while a listener is set.
	 */
	public boolean isCoverArtRegistered() {
		return artListner != null ? true : false;
	}

}
