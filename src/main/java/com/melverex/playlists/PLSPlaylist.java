package com.melverex.playlists;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class PLSPlaylist extends Playlist {
	
	private String version=null;
	private PLSEntry[] entries = null;
	private int nentries;

	public PLSPlaylist(InputStream is) throws Exception {
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		
		line = readLine(br); // Should be [playlist]
		if (!"[playlist]".equals(line)) {
			throw new Exception("No [playlist] tag found");
		}		
		line = br.readLine(); // Should be numberofentries tag, though it may also follow the entries
		while (line!=null && line.equals("")) line = br.readLine(); // ignore white lines
		
		/**
		 * Loop remaining lines - maps keys to values in hash map
		 */
		HashMap<String, String> map = new HashMap<String, String>();
		for (; line!=null; line=br.readLine()) {
			// Keys are matched lowercased; values keep their case.
			String lower = line.toLowerCase();
			if (lower.startsWith("numberofentries=")) {
				String strentries = line.substring("numberofentries=".length());
				nentries = Integer.parseInt(strentries);
			}
			if (lower.startsWith("version=")) {
				String strversion = line.substring("version=".length());
				version = strversion;
			}
			int eqidx = line.indexOf("=");
			if (eqidx>=0) {
				String key = lower.substring(0, eqidx);
				String value = line.substring(eqidx+1, line.length());
				map.put(key, value);
			}
		}		
		// every entry is described by at least one key line
		if (nentries>map.size()) {
			nentries = map.size();
		}
		if (nentries>0) {
			entries = new PLSEntry[nentries];			
			for (int i=0; i<nentries; i++) {
				try { 
					// Map keys are 1-based while the array is 0-based.
					entries[i] = new PLSEntry(map, i+1);
				} catch (Exception e) {
					System.err.println("error : "+e);
					entries[i]=null;
				}
			}
		}
	}
	
	private String readLine(BufferedReader br) throws Exception {
		// readLine returns null at end of stream, so an empty or blank-only input throws here.
		String line = br.readLine().toLowerCase();
		while (line.equals("")) line = br.readLine().toLowerCase(); // ignore white lines
		return line;
	}
	
	@Override
	public PLSEntry getLeastLoadedEntry() {
		PLSEntry minloadentry;
		if (entries==null) {
			minloadentry=null;
		} else {
			double minload = Double.MAX_VALUE;
			minloadentry=null;
			for (int i=0; i< entries.length; i++) {
				PLSEntry cur = entries[i];
				if (cur==null) continue;
				double load = cur.getLoadFactor();
				// Entries with load 0.0 or unknown are skipped, so an idle server is never chosen
				// as least loaded.
				if (load>0.0 && load < minload) {
					minload=load;
					minloadentry=cur;
				}
			}
			// Falls back to the first entry, which may be null if its parse failed.
			if (minloadentry==null) minloadentry=entries[0];
		}
		return minloadentry;		
	}
	
	@Override
	public PLSEntry getEntry(int idx) {
		return entries[idx];
	}

	@Override
	public int getNentries() {
		return nentries;
	}
		
	@Override
	public String toString() {
		String str = "[PLS Playlist] Version="+version+"; Entries="+entries;
		
		// No items are listed when entries is null, that is when no entries were built.
		for (int i=0; entries!=null && i<entries.length; i++) {
			PLSEntry pe = entries[i];
			str = str + "; Item"+i+"={"+(pe==null?"null":pe.toString())+"}; ";
		}
		return str;
	}

}
