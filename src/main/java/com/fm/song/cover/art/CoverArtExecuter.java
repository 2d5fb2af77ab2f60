/*
 * Splits an "artist - track" string and hands the trimmed parts to the shared CoverArtHandler
 * instance, on a new thread for each setTrack call. Empty input, or input that cannot be split,
 * goes to onNoCoverArt; other exceptions go to onError.
 */
package com.fm.song.cover.art;

import android.annotation.SuppressLint;
import android.util.Log;

@SuppressLint("NewApi")
public class CoverArtExecuter {

    private String songMetaValue = null;
    private static String TAG = CoverArtExecuter.class.getName();
    private CoverArtHandler coverArtHandler = null;
    private String artist;
    private String track;
    private String trackInfo;

    /**
     * Stores the key in the static Constants field, so the key of the most recently constructed
     * executor applies to every reader.
     */
    public CoverArtExecuter(String key) {
        Constants.setKEY(key);
        coverArtHandler = CoverArtHandler.getInstance();
    }

    /**
     * Each call starts its own thread; the threads share trackInfo, artist and track, so
     * overlapping calls can read each other's values.
     */
    public void setTrack(String track) {
        trackInfo = track;
        start();
    }

    private void start() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (trackInfo == null || trackInfo.isEmpty()) {
                        coverArtHandler.onNoCoverArt();
                    } else {
                        songMetaValue = trackInfo;
                        // Expects "artist-track", split at the hyphen of " - " when there is one so
                        // a hyphen inside the artist's name stays; with no hyphen indexOf is -1 and
                        // substring throws, ending as no cover art.
                        int hyphen = songMetaValue.contains(" - ") ? songMetaValue.indexOf(" - ") + 1 : songMetaValue.indexOf("-");
                        artist = songMetaValue.substring(0, hyphen);
                        // Skips one space after the hyphen: "Some-Artist - Song" gives the artist
                        // "Some-Artist " and the track "Song", both trimmed later. A trailing
                        // hyphen, as in "Artist-", makes charAt throw and ends as no cover art.
                        if (Character.toString(songMetaValue.charAt(hyphen + 1)).equals(" "))
                            track = songMetaValue.substring(hyphen + 2);
                        else
                            track = songMetaValue.substring(hyphen + 1);

                        // Either part alone is enough to start the lookup.
                        if (!track.isEmpty() || !artist.isEmpty()) {
                            coverArtHandler.doInBackground(artist.trim(), track.trim());
                        } else
                            coverArtHandler.onNoCoverArt();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Exception " + ex);
                    // String index errors from the split mean unparseable input, so they are
                    // reported as no cover art rather than as an error.
                    if (ex instanceof IndexOutOfBoundsException) {
                        coverArtHandler.onNoCoverArt();
                    } else {
                        coverArtHandler.onError(new Error(ex));
                    }
                }
            }
        }).start();
    }
}
