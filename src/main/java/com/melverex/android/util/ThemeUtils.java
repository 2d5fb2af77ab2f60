/*
 * Translates between a stored theme position (0 to 2) and SkinEnum values, and from a skin label
 * back to its position.
 */
package com.melverex.android.util;

import android.content.Context;

import com.melverex.client.SkinEnum;

public class ThemeUtils {
	
	public static SkinEnum getAppTheme(Context context) {
		int themePosition = PrefUtils.getThemePos(context);
    	return ThemeUtils.getThemeForPos(themePosition);
	}
	
	public static SkinEnum getThemeForPos(int themePosition) {
		SkinEnum appThemeName = null;
		// Any other position, including the -1 default from PrefUtils, leaves the result null.
		switch(themePosition) {
			case 0 : {
				appThemeName = SkinEnum.ElectricBlue;
				break;
			}
			case 1 : {
				appThemeName = SkinEnum.NightTimeNeon;
				break;
			}
			case 2 : {
				appThemeName = SkinEnum.LemonZest;
				break;
			}
		}
		return appThemeName;
	}
	
	public static int getPosForThemeName(String themeName) {
		// An unknown or null label falls back to 0, the same position as ElectricBlue.
		int themePos = 0;
		if(SkinEnum.ElectricBlue.getLabel().equals(themeName)) {
			themePos = 0;
		} else if(SkinEnum.NightTimeNeon.getLabel().equals(themeName)) {
			themePos = 1;
		} else if(SkinEnum.LemonZest.getLabel().equals(themeName)) {
			themePos = 2;
		}
		return themePos;
	}
}
