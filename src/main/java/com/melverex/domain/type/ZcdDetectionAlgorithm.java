/*
 * Names three ZCD detection algorithm choices; AdTriggerStrategy holds one for the leading side
 * and one for the trailing side, both defaulting to RAISING_EDGE_AFTER_SILENCE.
 */
package com.melverex.domain.type;

public enum ZcdDetectionAlgorithm {

    FIRST_MINIMUM_VALUE("FIRST_MINIMUM_VALUE"),
    RAISING_EDGE_AFTER_SILENCE("RAISING_EDGE_AFTER_SILENCE"),
    LONG_ENOUGH_SILENCE_FOUND("LONG_ENOUGH_SILENCE_FOUND");

    private final String label;
	
	private ZcdDetectionAlgorithm(final String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
