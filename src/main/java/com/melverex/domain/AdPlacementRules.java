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
     * Each getter returns null when the server leaves that rule out.
     */
    public Integer getRateLimitMinInterval() { return rateLimitMinInterval; }
    public Integer getRateLimitMaxDaily() { return rateLimitMaxDaily; }
    public Integer getRateLimitMaxWeekly() { return rateLimitMaxWeekly; }
}
