/*
 * A product record with identity, code, name, coupon URL, minimum version, group and trial expiry.
 * Getters exist for four of these fields only.
 */
package com.melverex.domain;

public class Product {
    public String _id, productCode, name, couponUrl, minimumVersion;
    public com.melverex.domain.ProductGroup productGroup;

    private Integer defTrialExpiry = 10;
    /**
     * Boxed with no preset, so it is null unless it is filled in.
     */
    public Integer trialExpiry;

    public String getProductCode() { return productCode; }
    public String getCouponUrl() { return couponUrl; }
    public ProductGroup getProductGroup() { return productGroup; }
    public String getMinimumVersion() { return minimumVersion;}
}
