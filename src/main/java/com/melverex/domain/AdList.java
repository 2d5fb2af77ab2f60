/*
 * A server list of ads with a count. getAds returns the stored list, which may be null.
 */
package com.melverex.domain;

import java.util.List;

/**
 * List of ads
 */
public class AdList {

    public Long count;
    public List<Ad> ads;

    public List<Ad> getAds() {
        return ads;
    }

}
