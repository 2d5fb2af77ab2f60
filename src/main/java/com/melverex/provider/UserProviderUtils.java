/*
 * Turns a User into ContentValues for the users table. Only the id column is set, so name stays
 * null on insert.
 */
package com.melverex.provider;

import android.content.ContentValues;

import com.melverex.domain.User;
import com.melverex.util.LogUtils;

public final class UserProviderUtils {

    private static final String TAG = LogUtils.makeLogTag(UserProviderUtils.class);

    private static ContentValues convertForUsers(User user) {
        ContentValues values = new ContentValues();

        values.put(UserContract.UserColumns.ID, user.getId());

        return values;
    }

    /**
     * Any target other than UserContract.Users.class throws IllegalArgumentException.
     */
    public static ContentValues convertToValues(User user, Class target) {
        if (UserContract.Users.class == target) {
            return convertForUsers(user);
        }
        throw new IllegalArgumentException("Invalid target: " + target.getName());
    }

}
