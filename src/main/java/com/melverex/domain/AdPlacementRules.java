package com.melverex.domain;

/**
 * Carries no fields, so any data mapped onto it is dropped.
 */
public class AdPlacementRules {
    public Boolean firstInSlot;
    public Boolean lastInSlot;
    public Integer rateLimitMinInterval;
    public Integer rateLimitMaxDaily;
    public Integer rateLimitMaxWeekly;

    /**
     * Each getter unboxes a nullable Integer and throws NullPointerException when the server
     * leaves that rule out.
     */
    public int getRateLimitMinInterval() { return rateLimitMinInterval; }
    public int getRateLimitMaxDaily() { return rateLimitMaxDaily; }
    public int getRateLimitMaxWeekly() { return rateLimitMaxWeekly; }
}
