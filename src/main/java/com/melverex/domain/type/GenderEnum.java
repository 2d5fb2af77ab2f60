/*
 * Two genders, each with a lowercase label returned by getLabel.
 */
package com.melverex.domain.type;

public enum GenderEnum {
    Male("male"),
    Female("female");

    private final String label;

    private GenderEnum(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
