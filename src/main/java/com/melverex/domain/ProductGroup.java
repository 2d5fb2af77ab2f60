/*
 * Holds an offers display name, read through its getter.
 */
package com.melverex.domain;

public class ProductGroup {
    public String offersDisplayName;

    public String getOffersDisplayName() { return offersDisplayName; }
}
