/*
 * Enumerates five profile field constants, each labelled with its own constant name.
 */
package com.melverex.domain.type;

public enum ProfileFieldEnum {

    EMAIL("EMAIL"),
    LOCATION("LOCATION"),
    LANGUAGE("LANGUAGE"),
    GENDER("GENDER"),
    DOB("DOB");

    private final String label;
	
	private ProfileFieldEnum(final String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
