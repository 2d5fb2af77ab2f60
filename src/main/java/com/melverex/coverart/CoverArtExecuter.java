package com.melverex.coverart;

import android.annotation.SuppressLint;
import android.util.Log;

/**
 * Splits an "artist - track" string on a background thread and hands the parts to the shared
 * CoverArtHandler.
 */
@SuppressLint("NewApi")
public class CoverArtExecuter {

	private static String TAG = CoverArtExecuter.class.getName();
	private String trackInfo;
	private String artist;
	private String track;
	private String songMetaValue = null;
	private CoverArtHandler coverArtHandler=null;

	public CoverArtExecuter(String key) {

		// Overwrites the global key on every construction.
		Constants.setKEY(key);
		coverArtHandler = CoverArtHandler.getInstance();

	}

	public void setTrack(String trackInfo) {
		this.trackInfo = trackInfo;
		// Every call starts a new thread, and the threads share the trackInfo, artist and track
		// fields.
		start();
	}

	private void start() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				
			try {
				if (trackInfo != null && !trackInfo.isEmpty()) {
					songMetaValue = trackInfo;
					// Splits at the first hyphen, so an artist containing "-" is cut short. If
					// there is no hyphen, indexOf returns -1 and substring throws, which is
					// reported as "no cover art".
					artist = songMetaValue.substring(0, songMetaValue.indexOf("-"));

					// charAt throws when the hyphen is the last character, which also ends as
					// onNoCoverArt.
					if (Character.toString(songMetaValue.charAt(songMetaValue.indexOf("-") + 1)).equals(" ")) {

						track = songMetaValue.substring(songMetaValue.indexOf("-") + 2);
					} else {
						track = songMetaValue.substring(songMetaValue.indexOf("-") + 1);
					}

					// Only both parts empty counts as no input, so a lookup still runs when just
					// one of them is empty.
					if (track.isEmpty() && artist.isEmpty()) {
						coverArtHandler.onNoCoverArt();

					} else {
						coverArtHandler.doInBackground(artist.trim(), track.trim());
					}
				} else {
					coverArtHandler.onNoCoverArt();
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception "+e);
				if (e instanceof IndexOutOfBoundsException) {
					coverArtHandler.onNoCoverArt();
				} else {
					coverArtHandler.onError(new Error(e));
				}
			}
			}
		}).start();
	}

}
