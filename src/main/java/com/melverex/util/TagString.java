/*
 * Matches the whole raw string against a regex and parses its first group as an int. No match
 * gives 0, and main shows "UTMAD/10000/1234 foo" yielding 1234.
 */
package com.melverex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagString {
	
	private Pattern pattern;
	private String raw;
	
	public TagString(String pattern, String raw) {
		this.pattern = Pattern.compile(pattern);
		this.raw = raw;
	}
	
	public int getContentLengthMs() {
		int i = 0;
		Matcher m = pattern.matcher(raw);
        if (m.matches()) {
            System.out.println("Group 0: " + m.group(0));
            // A group too long for an int, or a pattern with no group, makes this throw.
            i = Integer.parseInt(m.group(1));
        }
        
        return i;
	}
	
	
	public static void main(String[] args) {
		
		TagString tag = new TagString("UTMAD/[0-9]{1,9}/([0-9]{4,7}).*", "UTMAD/10000/1234 foo");
		System.out.println("Len: " + tag.getContentLengthMs());
		tag = new TagString("MAINOS-([0-9]{4,7}).*", "MAINOS-55123");
		System.out.println("Len: " + tag.getContentLengthMs());
		
	}

}
