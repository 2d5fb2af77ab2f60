package com.melverex.domain.type;

/**
 * Each label equals its constant's name.
 */
public enum AdTriggerTypeEnum {

	META_DATA("META_DATA"),
	ZCD("ZCD"),
	META_AND_ZCD("META_AND_ZCD"),
	CHIRP("CHIRP"),
	NO_AD_REPLACEMENT("NO_AD_REPLACEMENT"),
	LENGTH("LENGTH");

	private final String label;
	
	private AdTriggerTypeEnum(final String label) {
		this.label = label;
	}

	/**
	 * Keeps only the digits of the label. No label has any, so parseInt gets an empty string and
	 * throws NumberFormatException for every constant.
	 */
	public Integer getAge() {
		return Integer.parseInt(label.replaceAll("[^\\d]", ""));
	}

	public String getLabel() {
		return label;
	}
}
