/*
 * Serves songs, recently played and favorited rows from SongsDatabase through content URIs under
 * the authority that SongsContract supplies. onCreate must run first: it builds the URI matcher,
 * which also initializes SongsContract, and creates the database helper. query and update turn the
 * URI into a SelectionBuilder via buildSimpleSelection, add the caller's selection and run it
 * against the database, while insert and delete switch on the match code themselves. Each
 * successful write calls notifyChange, and query registers its cursor for the requested URI so
 * open cursors learn of those writes.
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
import android.provider.BaseColumns;

import com.melverex.util.SelectionBuilder;
import com.melverex.util.LogUtils;

import java.util.Arrays;

public class SongsProvider extends ContentProvider {

    private static final String TAG = LogUtils.makeLogTag(SongsProvider.class);

    private ContentResolver mResolver;

    private SQLiteOpenHelper mDbOpenHelper;

    private UriMatcher mUriMatcher;

    /** Match code for songs */
    private static final int SONGS = 100;

    /** Match code for a single song */
    private static final int SONGS_ID = 101;

    /** Match code for recently played songs */
    private static final int RECENTLY_PLAYED = 300;

    /** Match code for recently played song ID */
    private static final int RECENTLY_PLAYED_ID = 301;

    /** Match code for favorited songs */
    private static final int FAVORITED = 500;

    /** Match code for a favorited song ID */
    private static final int FAVORITED_ID = 501;

    /**
     * Maps each path under the authority to a match code. Unregistered paths give NO_MATCH, which
     * query, update and insert turn into UnsupportedOperationException, while delete just returns
     * 0.
     */
    private UriMatcher buildUriMatcher(Context context) {
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        SongsContract.initialize(context.getApplicationContext());
        final String contentAuthority = SongsContract.getContentAuthority();

        uriMatcher.addURI(contentAuthority, "songs", SONGS);
        
        uriMatcher.addURI(contentAuthority, "songs/recently_played", RECENTLY_PLAYED);
        uriMatcher.addURI(contentAuthority, "songs/recently_played/*", RECENTLY_PLAYED_ID);

        uriMatcher.addURI(contentAuthority, "songs/favorited", FAVORITED);
        uriMatcher.addURI(contentAuthority, "songs/favorited/*", FAVORITED_ID);

        // Registered after the fixed sub-paths so that songs/recently_played and songs/favorited
        // resolve to their own codes rather than to this one-segment wildcard.
        uriMatcher.addURI(contentAuthority, "songs/*", SONGS_ID);

        return uriMatcher;
    }

    @Override
    public boolean onCreate() {
        LOGD(TAG, "Creating song provider....");
        mUriMatcher = buildUriMatcher(getContext());
        mResolver = getContext().getContentResolver();
        mDbOpenHelper = new SongsDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        LOGD(TAG, "getType(" + uri + ")");
        return null;
    }

    /**
     * Builds a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}, used by {@link #query} and {@link #update}.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = mUriMatcher.match(uri);
        switch (match) {
        case SONGS: {
            return builder.table(SongsDatabase.Tables.SONGS);
        }
        case SONGS_ID: {
            final String songId = SongsContract.Songs.getSongId(uri);
            return builder.table(SongsDatabase.Tables.SONGS)
                    .where("song_id=?", songId);
        }
        // Both tables in the join carry an _id column, so _id is tied to the played table's
        // column.
        case RECENTLY_PLAYED: {
            return builder.table(SongsDatabase.Tables.RECENTLY_PLAYED_JOIN_SONGS)
                    .mapToTable(BaseColumns._ID, SongsDatabase.Tables.RECENTLY_PLAYED_SONGS);
        }
        case RECENTLY_PLAYED_ID: {
            final String songId = SongsContract.RecentlyPlayedSongs.getRecentlyPlayedSongId(uri);
            return builder.table(SongsDatabase.Tables.RECENTLY_PLAYED_JOIN_SONGS)
                    .where("song_id=?", songId);
        }
        case FAVORITED: {
            return builder.table(SongsDatabase.Tables.FAVORITED_SONGS_JOIN_SONGS)
                    .mapToTable(BaseColumns._ID, SongsDatabase.Tables.FAVORITED_SONGS);
        }
        case FAVORITED_ID: {
            // The last path segment is the row id that insert puts into the returned URI.
            final String rowId = uri.getLastPathSegment();
            // For example, a favorited insert that returns row 7 gives a URI ending in 7, and this
            // case selects favorited._id=7. The column is qualified because both joined tables
            // have _id.
            return builder.table(SongsDatabase.Tables.FAVORITED_SONGS_JOIN_SONGS)
                    .mapToTable(BaseColumns._ID, SongsDatabase.Tables.FAVORITED_SONGS)
                    .where(SongsDatabase.Tables.FAVORITED_SONGS + "." + BaseColumns._ID + "=?", rowId);
        }
        default: {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LOGD(TAG, "query(" + uri + ", " + Arrays.toString(projection) + ", " + selection + ", "
                + Arrays.toString(selectionArgs) + ", " + sortOrder + ")");
        SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();
        SelectionBuilder builder = buildSimpleSelection(uri);
        Cursor cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
        // Registering the requested URI means a later notifyChange on it, or on a URI beneath it
        // such as an inserted item's URI, tells observers of this cursor to reload.
        cursor.setNotificationUri(mResolver, uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LOGD(TAG, "insert(" + uri + ", " + values + ")");
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        final int match = mUriMatcher.match(uri);
        switch (match) {
        case SONGS: {
            db.insertOrThrow(SongsDatabase.Tables.SONGS, null, values);
            // The returned URI is keyed by song_id from the values, not by the row id.
            // insertOrThrow throws if song_id is missing, because the column is NOT NULL.
            Uri songUri = SongsContract.Songs.buildSongUri(values.getAsString("song_id"));
            mResolver.notifyChange(songUri, null);
            return songUri;
        }
        case RECENTLY_PLAYED: {
            final long rowId = db.insertOrThrow(SongsDatabase.Tables.RECENTLY_PLAYED_SONGS, null, values);
            // Keyed by the new row id. With ON CONFLICT REPLACE, inserting a song_id that is
            // already in played removes the old row, so the row id in an earlier URI no longer
            // exists.
            Uri songUri = SongsContract.RecentlyPlayedSongs.buildRecentlyPlayedSongUri(String.valueOf(rowId));
            mResolver.notifyChange(songUri, null);
            return songUri;
        }     
        case FAVORITED: {
            final long rowId = db.insertOrThrow(SongsDatabase.Tables.FAVORITED_SONGS, null, values);
            Uri favoritedSongUri = SongsContract.FavoritedSongs.buildFavoritedAdUri(String.valueOf(rowId));
            mResolver.notifyChange(favoritedSongUri, null);
            return favoritedSongUri;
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
        // Observers are notified only when at least one row changed, so an update that matches
        // nothing triggers no reload.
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
        // Only FAVORITED deletes; any other URI returns 0 and changes nothing.
        switch (match) {
        case FAVORITED: {
            retVal = db.delete(SongsDatabase.Tables.FAVORITED_SONGS, selection, selectionArgs);
        }
        }
        if (retVal > 0) {
            // Passing false means the change is not requested to sync to the network.
            mResolver.notifyChange(uri, null, false);
        }
        return retVal;
    }

}
