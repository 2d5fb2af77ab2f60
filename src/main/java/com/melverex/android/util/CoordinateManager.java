package com.melverex.android.util;

/**
 * Checks the coordinates of an ad's map interaction before a geo: link is built from them.
 * The values come from AdInteraction.lat/lon and may be null.
 */
public class CoordinateManager {

	/**
	 * Null, NaN and values outside the inclusive range all give false.
	 */
	public static boolean isValidLatitude(Float latitude) {
		return latitude != null && latitude >= -90f && latitude <= 90f;
	}

	public static boolean isValidLongitude(Float longitude) {
		return longitude != null && longitude >= -180f && longitude <= 180f;
	}
}
