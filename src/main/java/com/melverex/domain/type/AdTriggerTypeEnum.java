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
	 * Keeps only the digits of the label, or null when it has none, as no label does.
	 */
	public Integer getAge() {
		String digits = label.replaceAll("[^\\d]", "");
		return digits.isEmpty() ? null : Integer.parseInt(digits);
	}

	public String getLabel() {
		return label;
	}
}
