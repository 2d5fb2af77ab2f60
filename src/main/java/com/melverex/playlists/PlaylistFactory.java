package com.melverex.playlists;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PlaylistFactory {

	private static final int UNKNOWNTYPE=0; 
	private static final int M3U=1;
	private static final int PLS=2; 
	private static final int XSPF=3;
	
	public static Playlist createPlaylist(String urlstr) throws Exception {
		// A timeout of 0 means wait without limit.
		return createPlaylist(urlstr,0);
	}
	
	/**
	 * Factory method to create a playlist from a given URL string.
	 * @param urlstr the playlist url
	 * @param timeOutInterval - connect timeout and input timeout  
	 * @return the playlist, or null if the content type is not recognized
	 * @throws Exception if the connection or parsing fails
	 */
	public static Playlist createPlaylist(String urlstr, int timeOutInterval) throws Exception {
		
		URL url = new URL(urlstr);
		URLConnection urlc = url.openConnection();
		urlc.setConnectTimeout(timeOutInterval);
		urlc.setReadTimeout(timeOutInterval);
		
		// Only the header decides the format; the URL extension is ignored.
		String mimetype = urlc.getHeaderField("Content-Type");
		int ctpdet = detectContentType(mimetype);
		
		// The stream is handed to the parser and not closed here.
		InputStream is = urlc.getInputStream(); 
		Playlist playlist;
		
		switch (ctpdet) {
			case M3U: playlist = new M3UPlaylist(is); break;
			case PLS: playlist = new PLSPlaylist(is); break;
			case XSPF: playlist = new XSPFPlaylist(is); break;
			default:
				// Returns null rather than throwing for unknown types.
				System.err.println("Unknown playlist type. Url="+urlstr+"; Content-Type="+mimetype);
				playlist = null;
		}		
		return playlist;
	}
	
	private static int detectContentType(String mimetype) {
		if (mimetype!=null) {
			
			// Prefix matching lets parameters such as "; charset=" through.
			if (mimetype.startsWith("audio/mpegurl") || mimetype.startsWith("audio/x-mpegurl")) {
				return M3U;
			} else if (mimetype.startsWith("audio/scpls") || mimetype.startsWith("audio/x-scpls")) {
				return PLS;				
			} else if (mimetype.startsWith("application/xspf+xml")) {
				return XSPF;
			}	
		}
		System.err.println("Unrecognized mimetype: "+mimetype);
		return UNKNOWNTYPE;
	}

}
