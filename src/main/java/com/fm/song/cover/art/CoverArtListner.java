/*
 * Callbacks through which a cover art lookup reports an image URL, track details, no result, or an
 * error.
 */
package com.fm.song.cover.art;

public interface CoverArtListner {
	void onCollectImageUrl(String imageUrl);
	void onNoCoverArtAvailable();
	void onCoverArtError(Error error);
	void onCollectTrackAndArtist(String CoverArtTrack, String CoverArtArtist,String track_album_mbid,String track_mbid);
}
