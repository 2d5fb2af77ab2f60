/*
 * Lists the three skins. Each label equals its constant's name, and the ordinals match
 * AppConstants' skin codes 0 to 2.
 */
package com.melverex.client;

public enum SkinEnum {

    ElectricBlue("ElectricBlue"), NightTimeNeon("NightTimeNeon"),
    LemonZest("LemonZest");

    private final String label;

    private SkinEnum(String label) {

        this.label = label;
    }

    public String getLabel() {

        return label;
    }
}
