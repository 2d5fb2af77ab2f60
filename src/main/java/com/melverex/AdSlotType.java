/*
 * Integer constants for where an ad slot sits relative to content, numbered 0 to 3.
 */
package com.melverex;

public interface AdSlotType {
	public static final int PRE_ROLL = 0;
	public static final int MID_ROLL = 1;
	public static final int POST_ROLL = 2;
	public static final int REPLACEMENT = 3;
}
