/*
 * Creates the user.db SQLite file with a single users table keyed by a unique user id, and drops
 * that table on upgrade from any version other than 1. UserProvider opens it through this helper,
 * and deleteDatabase removes the file by name.
 */
package com.melverex.provider;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGW;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.melverex.util.LogUtils;

public class UserDatabase extends SQLiteOpenHelper {

    private static final String TAG = LogUtils.makeLogTag(UserDatabase.class);

    private static final String sDatabaseName = "user.db";

    private static final int sDatabaseVersion = 1;

    interface Tables {
        String USERS = "users";
    }

    public UserDatabase(Context context) {
        super(context, sDatabaseName, null, sDatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LOGD(TAG, "Creating database tables...");
        // ON CONFLICT REPLACE on the id column makes inserting an existing id replace that row.
        // Each id therefore appears at most once, and the new row gets a fresh _id.
        sqLiteDatabase.execSQL("CREATE TABLE " + Tables.USERS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + UserContract.UserColumns.ID + " TEXT NOT NULL,"
                + UserContract.UserColumns.NAME + " TEXT, "
                + "UNIQUE (" + UserContract.UserColumns.ID + ") ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        LOGD(TAG, "Upgrading database from v." + oldVersion + " to "
                        + "v." + newVersion + " ...");
        if (1 != oldVersion) {
            LOGW(TAG, "Deleting old data during upgrade");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
        }
        LOGD(TAG, "Upgrade completed");
    }

    /** Wipes the database. */
    public static void deleteDatabase(Context context) {
        LOGD(TAG, "Deleting database...");
        context.deleteDatabase(sDatabaseName);
    }

}
