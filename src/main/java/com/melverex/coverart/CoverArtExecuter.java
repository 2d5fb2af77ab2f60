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
					// Splits at the hyphen of " - " when there is one, so a hyphen inside the
					// artist's name stays; otherwise at the first hyphen. If there is no hyphen,
					// indexOf returns -1 and substring throws, which is reported as "no cover art".
					int hyphen = songMetaValue.contains(" - ") ? songMetaValue.indexOf(" - ") + 1 : songMetaValue.indexOf("-");
					artist = songMetaValue.substring(0, hyphen);

					// charAt throws when the hyphen is the last character, which also ends as
					// onNoCoverArt.
					if (Character.toString(songMetaValue.charAt(hyphen + 1)).equals(" ")) {

						track = songMetaValue.substring(hyphen + 2);
					} else {
						track = songMetaValue.substring(hyphen + 1);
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
