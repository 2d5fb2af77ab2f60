/*
 * Holds the client's fixed settings as static constants: the preferences file name, player fade
 * times, text length limits, cache and ad timing, trial limits and theme fallbacks.
 */
package com.melverex.client;

public abstract class UtmPrefs {

	public static final boolean SINGLE_STATION = true;
	
	/**
	 * UtmApp opens its shared preferences under this name, so renaming it would lose stored values
	 * such as the trial start timestamp and the previous station id.
	 */
	public static final String PREFS_FILE = "common.prefs";

	public static final boolean DISABLE_DEBUG_MENU 							= true;
	public static final boolean DEFAULT_RESUME_LAST_STATION 				= true;
	public static final int PLAYER_FADE_IN_TIME_MILLIS 						= 2000;
	public static final int PLAYER_FADE_OUT_TIME_MILLIS						= 1000;
	public static final int MAX_RECENT_STATIONS						        = 15;
	public static final int SERVER_CONNECTION_TIMEOUT 						= 15000; // 15 secs
	public static final int MAX_SONG_TITLE_LENGTH							= 29;
	public static final int MAX_AD_TITLE_LENGTH								= 24;
	public static final int MAX_FACEBOOK_NAME_LENGTH						= 15;
	
	/**
	 * 86400000 ms is one day, so 14 days gives 1209600000 ms; the long suffix keeps the product
	 * from overflowing int.
	 */
	public static final long IMAGE_CACHE_TIME								= 86400000L * 14L; // 2 weeks
	public static final int MAXIMUM_PROGRAM_LIST_COUNT 						= 5;
	
	public static final int SUPPORTED_DEVICE_VERSION_SUB_CODE 				= 5;
	public static final int AD_CACHE_INTERVAL 								= 240000;
	public static final int AD_DOWNLOAD_INTERVAL 							= 300000;		//5*60*1000
	/**
	 * UtmApp's trial checks use this as a count of whole days since the stored start timestamp, so
	 * the trial stays open while at most 50 days have passed.
	 */
	public static final int MAXIMUM_UNREGISTERED_USER_LOGIN_AMOUNT         =50;
	public static final int MAXIMUM_UNREGISTERED_USER_FAVOURITES_AMOUNT    =3;
	public static final int MAX_PLAY_PREROLL_ADS							= 3;
	public static final int GINGERBREAD_API_LEVEL							= 10; // API level 10
	
	/**
	 * The white label theme, fallback theme and both fallback style ids all use LemonZest.
	 */
	public static final SkinEnum WHITE_LABEL_THEME							= SkinEnum.LemonZest;
	public static final SkinEnum DEFAULT_FALLBACK_THEME						= SkinEnum.LemonZest;
	public static final int DEFAULT_FALLBACK_THEME_STYLE					= R.style.LemonZestTheme;
	public static final int DEFAULT_FALLBACK_THEME_SHERLOCK_STYLE			= R.style.LemonZestSherlockTheme;
}
