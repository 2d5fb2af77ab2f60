/*
 * Holds the app's shared string keys and int codes: loader ids, preference keys, Twitter OAuth
 * names, skin codes, profile and intent extra names, and broadcast action names. Most entries are
 * compile-time constants. The action names are built at run time from the app's package name, so
 * every action is scoped to this app. Nothing here holds state beyond these values.
 */
package com.melverex.client;

public interface AppConstants {
    //Radio station screen loaders
    int STATIONLIST_REST_LOADER = 1;
    @Deprecated
    int CHANNEL_AND_USER_LOADER = 2;
    int USER_REST_LOADER = 3;
    int STATION_REST_LOADER = 4;

    //Keys used for storing in SharedPreferences
    String STATION = "station";
    String SELECTED_STATION = "selectedStation";
    String USER = "user";

    //TWITTER
    /** Shared Preferences **/
    public static final String PREFERENCE_NAME = "twitter_oauth";
    /**
     * The key "oauth_token" is also the value of URL_TWITTER_OAUTH_TOKEN, but the two are used in
     * different places: one is a preference key and the other a URL parameter name.
     */
    public static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    public static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
    public static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";

    /** Twitter URL's **/
    public static final String URL_TWITTER_AUTH = "auth_url";
    public static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
    public static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";

    //Skins
    String NEW_THEME = "newTheme";
    String OLD_THEME = "oldTheme";

    /**
     * These codes 0, 1 and 2 equal the ordinals of ElectricBlue, NightTimeNeon and LemonZest in
     * SkinEnum, so reordering either one breaks the match.
     */
    int ELECTRIC_BLUE = 0;
    int NIGHT_TIME_NEON = 1;
    int LEMON_ZEST = 2;

    String FB_USER = "userFB";
    String FB_USER_GENDER = "fbUserGender";
    String FB_USER_BIRTHDAY = "fbUserBirthday";
    /**
     * These are separate keys from FB_USER_GENDER and FB_USER_BIRTHDAY, so profile values and
     * Facebook values are stored apart.
     */
    String USER_GENDER = "utmUserGender";
    String USER_BIRTHDAY = "utmUserBirthday";

    String DIRECTED_FROM_COMMON_LOGIN = "common_login";

    // MessageAccessor Intent parameters
    String SERVICE = "service";
    String TYPE = "type";
    String CONTEXT = "context";
    String ERROR_TEXT = "errorText";
    String AD = "ad"; // advertisement info object
    String SONG = "song"; // song object

//    Intent parameters
    String APP_NAME = "appName";
    String APP_VERSION = "appVersion";
    String OS_NAME = "osName";
    String OS_VERSION = "osVersion";
    String DEVICE_MODEL = "deviceModel";
    String DEVICE_IMEI = "deviceIMEI";
    String DEVICE_ID = "deviceId";
    String MCC_CODE = "mccCode";
    String MNC_CODE = "mncCode";
    String LATITUDE = "lat";
    String LONGITUDE = "lon";
    String PRODUCT_CODE = "productCode";
    String PROFILE_FIELD = "profileField";
    String SEARCH_TEXT = "searchText";

    /**
     * UtmApp.getInstance() is called when the interface is first initialized, so this prefix and
     * every EVENT_ value built from it are not compile-time constants and cannot be used as switch
     * case labels. For a package name p, EVENT_STARTED_PLAYBACK is p + ".player.PLAY".
     */
    String SERVICE_PREFIX = UtmApp.getInstance().getPackageName() + ".player.";

    String EVENT_STATION_CHANGE = SERVICE_PREFIX + "STATION_CHANGE";
    String EVENT_START_AD_DOWNLOAD_SERVICE = SERVICE_PREFIX + "START_AD_DOWNLOAD_SERVICE";
    String EVENT_STOP_AD_DOWNLOAD_SERVICE = SERVICE_PREFIX + "STOP_AD_DOWNLOAD_SERVICE";
    String EVENT_STARTED_PLAYBACK = SERVICE_PREFIX + "PLAY";
    String EVENT_POSITION_UPDATE = SERVICE_PREFIX + "UPDATE";

    String EVENT_SHOW_AD_POSITION = SERVICE_PREFIX + "SHOW_AD_POSITION";
    String EVENT_CLOSE_AD_POSITION = SERVICE_PREFIX + "CLOSE_AD_POSITION";
    String EVENT_USER_ID_CHANGE = SERVICE_PREFIX + "USER_ID_CHANGE";
    String EVENT_ERROR_INTERACTION = SERVICE_PREFIX + "MEDIA_ERROR_EVENT";

    String EXTRA_AD_STATION_NAME = "ad_station";
    String EXTRA_STATION_ID = "station_id";
    String EXTRA_USER_ID = "user_id";
    String EXTRA_AD_ID = "ad_id";
    String EXTRA_AD_LAST_PLAYED = "ad_last_played";
    String EXTRA_AD_PLAYBACK_POSITION = "ad_playback_position";
    String EXTRA_AD_CLOSE_POSITION = "ad_close_position";
    String EXTRA_AD_EVENT_TYPE = "ad_event_type";
    String EXTRA_POSITION = "position";
    String EXTRA_DURATION = "duration";
    String EXTRA_ERROR_TEXT = "error_text";
    String EXTRA_ERROR_TYPE = "error_type";
    String EXTRA_WEB_URL = "web_url";
    String EXTRA_WEB_TITLE = "web_title";
    /**
     * The value "ads_event_type" differs from EXTRA_AD_EVENT_TYPE's "ad_event_type", so the two
     * are distinct extras and must not be swapped.
     */
    String EXTRA_AD_TYPE = "ads_event_type";

}
