/*
 * Reads an M3U playlist one line at a time and turns every line that is not blank and not a tag
 * into an M3UEntry, then fixes the collected entries as an array. Each entry gets the latest
 * #EXTINF line seen before it, if there is one. getLeastLoadedEntry has no load data, so it
 * returns the first entry.
 */
package com.melverex.playlists;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class M3UPlaylist extends Playlist {
	
	private String className = "[M3UPlaylist]";
	private boolean extm3u=false;
	private M3UEntry[] entries = null;
	private int nentries;

	public M3UPlaylist(InputStream is) throws Exception {
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		
		LinkedList<M3UEntry> ll = new LinkedList<M3UEntry>();
		
		int linen=0;
		String extinf=null;
		while ((line=br.readLine())!=null) {
			linen++;
			line = line.trim();
			// Blank lines still raise linen, so a #EXTM3U header after a leading blank line is not
			// seen as the header.
			if (!"".equals(line)) {			
				if (line.charAt(0)=='#') { // Tag
					if ("#EXTM3U".equals(line) && linen==1) { 
						extm3u = true;	
					} else if (line.startsWith("#EXTINF")) {
						extinf = line;				
					} else {  //Unknown tag or comment
						continue;
					}
				} else {
					M3UEntry m = new M3UEntry(line,extinf);
					ll.add(m);
					// Cleared so an #EXTINF line applies only to the next URL line; a second
					// #EXTINF before that URL replaces the first.
					extinf = null;
				}
			}
		}
		entries = ll.toArray(new M3UEntry[ll.size()]);
		nentries=ll.size();		
	}
	
	@Override
	public M3UEntry getLeastLoadedEntry() {
		// Returns null for a playlist with no entries.
		return (entries==null || entries.length==0)?null:entries[0];
	}
	
	@Override
	public M3UEntry getEntry(int idx) {
		return entries[idx];
	}
	
	@Override
	public String toString() {
		String str = className + "; Entries="+entries;
		
		for (int i=0; i<entries.length; i++) {
			M3UEntry pe = entries[i];
			str = str + "; Item"+i+"={"+(pe==null?"null":pe.toString())+"}; ";
		}
		return str;
	}

	@Override
	public int getNentries() {
		return nentries;
	}

	public boolean isExtended() {
		return extm3u;
	}
}
