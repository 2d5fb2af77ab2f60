package com.melverex.playlists;

/**
 * A playlist consists of entries
 *
 */
public abstract class Playlist {

	/**
	 * Returns null when there are no entries.
	 */
	public abstract PlaylistEntry getLeastLoadedEntry();

	public abstract PlaylistEntry getEntry(int idx);

	public abstract int getNentries();

}
