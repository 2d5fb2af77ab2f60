package com.melverex.playlists;

public class M3UEntry extends PlaylistEntry {

	private final String className = "[M3UEntry]";
	private String url;

	/*
	 * A (possible) line with extended information 
	 */
	private int lenseconds=-1;
	private String artist=null;
	private String title=null;		
	private String strextinf=null;
	
		
	public M3UEntry(String url, String extinf) {
		this.url=url;	
		strextinf=extinf;
		if (extinf!=null) {
			// Assumes the line starts with "#EXTINF:"; a shorter line makes substring throw, and a
			// non-numeric length makes parseDouble throw out of the constructor.
			String data = extinf.substring("#EXTINF:".length());
			int cidx = data.indexOf(",");
			// With no comma, or a comma as the first character, length, artist and title keep
			// their defaults.
			if (cidx>0) {
				String sl = data.substring(0,cidx);
				lenseconds = (int) Double.parseDouble(sl);
				String arsn = data.substring(cidx+1);

				int didx = arsn.indexOf("-");
				// Splits at the first dash only, so "A - B - C" gives artist "A" and title "B -
				// C".
				if (didx>0) { 
					//#EXTINF:97,David Gray - White Ladder 
					artist = arsn.substring(0,didx).trim();
					title = arsn.substring(didx+1).trim();
				} else {
					//#EXTINF:97,David Gray  
					artist = arsn.trim();
					title = arsn.trim();
				}
			}
		}
	}
	
	/**
	 * @return true if url points to a live stream file
	 */
	public boolean isStream() {
		// A length of 0 or -1, or a missing or comma-less EXTINF line, counts as a stream.
		return lenseconds==0 || lenseconds==-1;
	}
	

	/**
	 * @see com.melverex.playlists.PlaylistEntry#getFile()
	 */
	@Override
	public String getFile() {
		return url;
	}

	@Override
	public int getLength() {		
		return lenseconds;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public String getTitle() {
		return title;
	}


	
	@Override
	public String toString() {
		String str = className+": url="+url+"; lenseconds="+lenseconds +"; artist="+artist+"; title="+title+"; strextinf="+strextinf;
		str=str+"; ";
		return str;
	}

	
}
