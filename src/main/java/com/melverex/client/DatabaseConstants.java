/*
 * Names the keys used to store user, login, station, timing and dialog values, and the deprecated
 * keys cover Facebook session data.
 */
package com.melverex.client;

public interface DatabaseConstants {

    String USER_ID = "user_id";

    @Deprecated
    String FACEBOOK_ACCESS_TOKEN = "access_token";
    @Deprecated
    String FACEBOOK_ACCESS_EXPIRES = "access_expires";
    @Deprecated
    String FACEBOOK_LOGIN_SUCCESS = "facebook_login_success";
    String UTUNEME_LOGIN_SUCCESS = "utuneme_login_success";

    String PREVIOUS_STATION_ID = "previous_station_id";
    String DOWNLOAD_TIME_STAMP = "download_time_stamp";
    String FIRST_START = "first_start";

    String NOT_SIGNED_LOGIN_TIMESTAMP = "not_signed_login_timestamp";

    String EMAIL_EDITED = "email_edited";

    /**
     * The stored key is "show_trial_expire", which does not match the constant name.
     */
    String STORE_TRIAL_EXPIRE_DIALY = "show_trial_expire";
}
