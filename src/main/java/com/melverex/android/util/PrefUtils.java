/*
 * Reads and writes app settings in one private SharedPreferences file named common.prefs.
 */
package com.melverex.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
	
	public static final String APP_THEME_VALUE = "current_app_theme";

	public static int getThemePos(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		// Returns -1 when no theme position has been stored yet.
		int themePos = sp.getInt(APP_THEME_VALUE, - 1);
		return themePos;
	}
	
	public static void setThemePos(Context context, int pos) {
		SharedPreferences sp = getSharedPreferences(context);
		// commit writes the change synchronously before returning.
		sp.edit().putInt(APP_THEME_VALUE, pos).commit();
	}
	
	public static String getUserId(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		// Both this lookup and the station lookup return null when the key is absent.
		return sp.getString("user_id", null);
	}
	
	public static String getStationId(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.getString("previous_station_id", null);
	}
	
	private static SharedPreferences getSharedPreferences(Context context) {
	    return context.getSharedPreferences("common.prefs",Context.MODE_PRIVATE);
	}
}
