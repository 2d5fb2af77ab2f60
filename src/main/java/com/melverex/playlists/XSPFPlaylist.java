package com.melverex.playlists;

import java.io.InputStream;

/**
 * XSPF parsing is not implemented; this playlist is always empty.
 */
public class XSPFPlaylist extends Playlist {

	/**
	 * The stream is neither read nor closed, so nothing is consumed.
	 */
	public XSPFPlaylist(InputStream is) {
	}

	@Override
	public PlaylistEntry getEntry(int idx) {
		return null;
	}

	@Override
	public PlaylistEntry getLeastLoadedEntry() {
		return null;
	}

	@Override
	public int getNentries() {
		return 0;
	}

}
