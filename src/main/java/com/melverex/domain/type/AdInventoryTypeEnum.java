/*
 * Enumerates two ad inventory kinds, each carrying a label identical to its constant name.
 */
package com.melverex.domain.type;

public enum AdInventoryTypeEnum {

    PRE_ROLL("PRE_ROLL"),
    IN_STREAM("IN_STREAM");

	private final String label;
	
	private AdInventoryTypeEnum(final String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
