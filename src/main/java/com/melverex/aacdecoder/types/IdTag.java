package com.melverex.aacdecoder.types;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A ID3-like tag with metadata of the current stream.
 */
public class IdTag {

	public static final String TAG_KEY_NAME_SONG_TITLE = "SongTitle";
	
	Map<String, String> tags = new HashMap<String, String>();
	/**
	 * Stays -1 until a StreamTitle whose first slash-separated field is "UTMAD" arrives; -1 is the
	 * "not a UTM tag" marker read by isUtmTag.
	 */
	private int plannedLenMs = -1;

	public boolean isEmpty() {
		return getKeyCount() == 0;
	}

	/**
	 * Gets the number of tag key-value pairs.
	 */
	public int getKeyCount() {
		return tags.keySet().size();
	}

	/**
	 * Adds a tag key-value pair.
	 */
	public void addTag(String key, String value) {
		tags.put(key, value);
		// The value is stored before parsing, so a StreamTitle with a malformed length is still
		// kept even though parseInt or parts[2] then throws.
		if(key.equals("StreamTitle")) {
			String[] parts = value.split("/");
			if(parts == null || parts.length == 0)
				return;
			if(parts[0].equals("UTMAD")) {
				// Expects at least three fields, as in "UTMAD/x/30000" giving 30000.
				plannedLenMs = Integer.parseInt(parts[2]);
			}
		}
	}

	/**
	 * Returns the tag key names.
	 */
	public Set<String> getKeys() {
		return tags.keySet();
	}

	/**
	 * Returns a tag value for a given key name.
	 */
	public String getTag(String keyName) {
		return tags.get(keyName);
	}

	/**
	 * Returns a stream Song title.
	 */
	public String getSongTitle() {
		return getTag(TAG_KEY_NAME_SONG_TITLE);
	}

	public boolean isUtmTag() {
		return plannedLenMs != -1;
	}

	public int getPlannedBreakLen() {
		return plannedLenMs;
	}
	
	@Override
	public String toString() {
		// The map has no defined order, so the key order in the output can vary.
		String tags = "";
		for(Map.Entry<String, String> tag : this.tags.entrySet()) {
			tags += tag.getKey() + "=" + tag.getValue() + " ";
		}
		return  "[" + tags + "]";
	}

}
