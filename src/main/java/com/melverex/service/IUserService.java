/*
 * Declares the user-account operations. Sign-up, load and both update forms return nothing and
 * hand their User or their Throwable to the nested Callback. The KEY_ constants are string keys
 * defined alongside them.
 */
package com.melverex.service;

import com.melverex.domain.User;

import java.util.Map;

public interface IUserService {
    String KEY_BASE_URL = "BASE_URL";
    String KEY_PRODUCT_CODE = "PRODUCT_CODE";
    String KEY_BIRTHDAY = "BIRTHDAY";
    String KEY_HOME_LOCATION_NAME = "HOME_LOCATION_NAME";
    String KEY_EMAIL = "EMAIL";
    String KEY_NAME = "NAME";

    void signUp(Callback<User> callback);

    String getUserId_2();

    /**
     * Lets callers check for an id before calling getUserId_2.
     */
    boolean hasUserId();

    void updateCurrentLocation(double lat, double lng);

    void load(String id, Callback<User> callback);

    void update(User user, Callback<User> callback);

    void update(Map<String, String> map, Callback<User> callback);

    interface Callback<T> {
        void onSuccess(T data);
        void onFailure(Throwable t);
    }
}
