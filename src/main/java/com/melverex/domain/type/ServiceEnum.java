/*
 * Lists three external service constants, each with a label equal to its name.
 */
package com.melverex.domain.type;

public enum ServiceEnum {
    FACEBOOK("FACEBOOK"),
    TWITTER("TWITTER"),
    UTM("UTM");

    private final String label;
	
	private ServiceEnum(final String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
