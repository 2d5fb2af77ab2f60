/*
 * Distinguishes live streams from on-demand content; each constant's label equals its name.
 */
package com.melverex.domain.type;

public enum ContentTypeEnum {
	LIVE_STREAM("LIVE_STREAM"),
	ON_DEMAND("ON_DEMAND");
	
	private final String label;
	
	private ContentTypeEnum(final String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
