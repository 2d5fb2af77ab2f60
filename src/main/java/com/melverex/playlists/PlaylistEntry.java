package com.melverex.playlists;

/**
 * Abstract class with the bare-minimum for a playlist entry.
 * Loading the entry is not implemented here. See getFile()
 *
 */
public abstract class PlaylistEntry {
	
	/**
	 * 
	 * @return the url of the mp3 or other file. This is not loaded. 
	 */
	public abstract String getFile();
	
	/**
	 * 
	 * @return the (expected) length of the file, in seconds. 
	 */
	public abstract int getLength();
	
}
