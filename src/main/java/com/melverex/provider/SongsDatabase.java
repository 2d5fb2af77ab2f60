/*
 * Creates and versions the SQLite file behind the song provider. It holds a songs table plus two
 * tables, played and favorited, that each keep one row per song_id and are read joined to songs on
 * that column. SongsProvider opens the file through this helper and picks tables by the names in
 * Tables. deleteDatabase removes the whole file by name.
 */
package com.melverex.provider;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGW;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.melverex.util.LogUtils;

public class SongsDatabase extends SQLiteOpenHelper {

    private static final String TAG = LogUtils.makeLogTag(SongsDatabase.class);

    private static final String sDatabaseName = "songs.db";

    private static final int sDatabaseVersion = 1;

    /**
     * Table names and join expressions used by SongsProvider. The joins are LEFT OUTER, so a
     * played or favorited row with no matching song still appears, with null song columns.
     */
    interface Tables {
        String SONGS = "songs";
        String RECENTLY_PLAYED_SONGS = "played";
        String FAVORITED_SONGS = "favorited";

        String RECENTLY_PLAYED_JOIN_SONGS = "played LEFT OUTER JOIN songs USING (song_id)";
        String FAVORITED_SONGS_JOIN_SONGS = "favorited LEFT OUTER JOIN songs USING (song_id)";
    }

    private interface References {
        /**
         * Declares played.song_id as a foreign key to songs.song_id.
         */
        String SONG_ID = "REFERENCES " + Tables.SONGS + "(song_id)";
    }

    public SongsDatabase(Context context) {
        super(context, sDatabaseName, null, sDatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LOGD(TAG, "Creating database tables...");
        // UNIQUE with ON CONFLICT REPLACE makes an insert with an existing song_id delete the old
        // row and write a new one. The table therefore never holds two rows for one song, and the
        // replacing row receives a new _id.
        db.execSQL("CREATE TABLE " + Tables.SONGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "song_id TEXT NOT NULL,"
                + "tag TEXT, "
                + "cover_art_url TEXT,"
                + "created_at INTEGER, "
                + "updated_at INTEGER, "
                + "UNIQUE (song_id) ON CONFLICT REPLACE)");


        db.execSQL("CREATE TABLE " + Tables.RECENTLY_PLAYED_SONGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "song_id TEXT NOT NULL " + References.SONG_ID + ", "
                + "station_id TEXT, "
                + "played_at INTEGER, "
                + "UNIQUE (song_id) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE " + Tables.FAVORITED_SONGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "song_id TEXT NOT NULL, "
                + "station_name TEXT, "
                + "played_at INTEGER, "
                + "UNIQUE (song_id) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGD(TAG, "Upgrading database from v." + oldVersion + " to "
                        + "v." + newVersion + " ...");
        // Any old version other than 1 drops all three tables; upgrading from version 1 changes
        // nothing.
        if (1 != oldVersion) {
            LOGW(TAG, "Deleting old data during upgrade");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SONGS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.FAVORITED_SONGS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.RECENTLY_PLAYED_SONGS);
        }
        LOGD(TAG, "Upgrade completed");
    }

    /** Wipes the database. */
    public static void deleteDatabase(Context context) {
        LOGD(TAG, "Deleting database...");
        context.deleteDatabase(sDatabaseName);
    }

}
