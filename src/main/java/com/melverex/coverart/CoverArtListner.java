/*
 * Callbacks that report a found image URL with its track details, no cover art, or an error.
 */
package com.melverex.coverart;

public interface CoverArtListner {


	public void onNoCoverArtAvailable();

	public void onCoverArtError(Error error);

	public void onCollectImageUrl(String cover_art_url);

	public void onCollectTrackAndArtist(String cover_art_track_metadata, String cover_art_artist_metadata, String track_album_mbid, String track_mbid);

}
