/*
 * Serves the users table of UserDatabase through content URIs under the authority that
 * UserContract supplies once onCreate initializes it. query and update go through
 * buildSimpleSelection, which maps the collection URI to the whole table and an item URI to the
 * row with that id, then adds the caller's selection. insert and delete accept only the collection
 * URI. Successful writes call notifyChange, and query ties its cursor to the requested URI so open
 * cursors are told to reload.
 */
package com.melverex.provider;

import static com.melverex.util.LogUtils.LOGD;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melverex.util.SelectionBuilder;
import com.melverex.util.LogUtils;

import java.util.Arrays;

public class UserProvider extends ContentProvider {

    private static final String TAG = LogUtils.makeLogTag(UserProvider.class);

    private ContentResolver mResolver;

    private SQLiteOpenHelper mDbOpenHelper;

    private UriMatcher mUriMatcher;

    /** Match code for users */
    private static final int USERS = 100;

    /** Match code for a user */
    private static final int USERS_ID = 101;

    /**
     * Registers the "users" path for USERS and the single user path for USERS_ID.
     */
    private UriMatcher buildUriMatcher(Context context) {
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Initializes UserContract with the application context before reading the authority, so
        // the matcher and the URIs UserContract builds share one authority.
        UserContract.initialize(context.getApplicationContext());
        final String contentAuthority = UserContract.getContentAuthority();
    
        uriMatcher.addURI(contentAuthority, "users", USERS);
        // The wildcard matches one segment, so users/42 gives USERS_ID while users/42/x matches
        // nothing.
        uriMatcher.addURI(contentAuthority, "users/*", USERS_ID);

        return uriMatcher;
    }

    /**
     * Builds a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}, used by {@link #query} and {@link #update}.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = mUriMatcher.match(uri);
        switch (match) {
        case USERS: {
            return builder.table(UserDatabase.Tables.USERS);
        }
        case USERS_ID: {
            // The id is the second path segment, and the where clause adds id=? alongside any
            // caller selection.
            final String userId = UserContract.Users.getUserId(uri);
            return builder.table(UserDatabase.Tables.USERS)
                    .where(UserContract.Users.ID + "=?", userId);
        }
        default: {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        }
    }

    @Override
    public String getType(Uri uri) {
        LOGD(TAG, "getType(" + uri + ")");
        return null;
    }

    @Override
    public boolean onCreate() {
        LOGD(TAG, "Creating user provider....");
        mUriMatcher = buildUriMatcher(getContext());
        mResolver = getContext().getContentResolver();
        mDbOpenHelper = new UserDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LOGD(TAG, "query(" + uri + ", " + Arrays.toString(projection) + ", " + selection + ", "
                + Arrays.toString(selectionArgs) + ", " + sortOrder + ")");
        SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();
        SelectionBuilder builder = buildSimpleSelection(uri);
        Cursor cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
        // Notifications on this URI or any URI under it, such as the item URI that insert returns,
        // make observers of this cursor reload.
        cursor.setNotificationUri(mResolver, uri);
        return cursor;    
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LOGD(TAG, "insert(" + uri + ", " + values + ")");
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        final int match = mUriMatcher.match(uri);
        switch (match) {
        case USERS: {
            // Throws SQLException when the values lack an id, because the column is NOT NULL; an
            // existing id replaces its row instead of failing.
            db.insertOrThrow(UserDatabase.Tables.USERS, null, values);
            // The returned URI is built from the id value rather than the row id, so it matches
            // what USERS_ID selects.
            Uri userUri = UserContract.Users.buildUserUri(values.getAsString(UserContract.UserColumns.ID));
            mResolver.notifyChange(userUri, null);
            return userUri;
        }
        default: {
            throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        }
        }    
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LOGD(TAG, "update(" + uri + ", " + values + ", " + selection + ", " + Arrays.toString(selectionArgs) + ")");
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        // Notifies only when at least one row changed.
        if (retVal > 0) {
            mResolver.notifyChange(uri, null);
        }
        return retVal;  
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LOGD(TAG, "delete(" + uri + ", " + selection + ", " + Arrays.toString(selectionArgs) + ")");
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        final int match = mUriMatcher.match(uri);
        int retVal = 0;
        // Only the users URI deletes, removing the rows the selection picks (all without one);
        // others return 0.
        switch (match) {
        case USERS: {
            retVal = db.delete(UserDatabase.Tables.USERS, selection, selectionArgs);
        }
        }
        if (retVal > 0) {
            mResolver.notifyChange(uri, null, false);
        }
        return retVal;

    }
    
}
