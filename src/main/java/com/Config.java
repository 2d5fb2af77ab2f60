/*
 * Holds build-wide constants: the SDK version string, a build identifier and a dogfood flag.
 */
package com;

public class Config {
    public static final String SDK_VERSION = "2.1.4";
    public static final String SDK_BUILD_NUMBER = "f03ed2e8a39270cbd5b923b735f7381497886982";
    public static final boolean IS_DOGFOOD_BUILD = true;
}
