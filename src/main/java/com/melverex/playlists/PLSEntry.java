/*
 * Builds one PLS entry from the whole key/value map, reading keys with a 1-based index suffix such
 * as file1, title1 and length1. A title shaped like "(#n - a/b) text" gives the listener count a,
 * the maximum b, and the text after ")" as titleNoLoad. getLoadFactor divides the two counts.
 */
package com.melverex.playlists;

import java.util.Map;

public class PLSEntry extends PlaylistEntry {

	private String file=null;
	private String title=null;
	private String titleNoLoad=null;
	private int length=-1;
	private int listeners=-1;
	private int maxlisteners=-1;
	
	
	public PLSEntry(Map<String, String> map, int index) {
		
		file = map.get("file"+index);
		title = map.get("title"+index);
		
		String mlength = map.get("length"+index);
		// This parse is outside the try, so a non-numeric length throws out of the constructor.
		if (mlength==null) length=-1;
		else length = Integer.parseInt(mlength);
		
		//unscpecified PLS convention. examples
		//(#2 - 0/10) ERRORS IN THE NETWORK
		//(#23 - 1/10) Digging in the Dirt - Peter Gabriel 
		//(#112 - 3/5) DJ interview 
		//(#1 - 0/99) Midwest and 40th 
		try {	
			if (title!=null && title.startsWith("(#")) {
				int daidx = title.indexOf("-"); //This could fail. Danger for #- as IRC channel
				int slidx = title.indexOf("/");
				int cpidx = title.indexOf(")");
				// For "(#23 - 1/10) Digging" the indices are 5, 8 and 11, so st1 is "1", st2 is
				// "10" and titleNoLoad is "Digging".
				if (daidx+2<slidx && slidx+1<cpidx) { // Syntax check
					String st1 = title.substring(daidx+2, slidx);
					String st2 = title.substring(slidx+1, cpidx);				
					listeners=Integer.parseInt(st1);
					maxlisteners=Integer.parseInt(st2);
				}
				titleNoLoad=title.substring(cpidx+2);
			}
		} catch (Exception e) {
			
		}
	}

	@Override
	public String getFile() {
		return file;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getTitleNoLoad() {
		return titleNoLoad;
	}
	
	@Override
	public int getLength() {
		return length;
	}
	
	public int getListeners() {
		return listeners;
	}
	
	public int getMaxlisteners() {
		return maxlisteners;
	}

	@Override
	public String toString() {
		String str="[PLSEntry]: Title="+title+"; File="+file+"; Length="+length+"; Listeners="+listeners+"; Maxlisteners="+maxlisteners+"; LoadFactor="+getLoadFactor()+"; TitleNoLoad="+titleNoLoad;
		return str;
	}
	
	public double getLoadFactor() {
		// A 1/10 title gives 0.1. The result is -1.0 when either count is unknown or the maximum
		// is zero.
		return (listeners>=0 && maxlisteners>0)? (double)listeners/(double)maxlisteners : -1.0;
	}
}
