/*
 * Creates and versions the SQLite database behind the radio stations contract. onCreate builds six
 * tables: stations plus stations_data, genres, categories, listening sessions and recently played,
 * each of which ties back to stations through a text station_id column. Every table also has an
 * autoincrement _ID. Table names come from Tables and most column names from
 * RadioStationsContract, so the two files must agree. An upgrade from any other stored version
 * drops every table and rebuilds it, discarding all data.
 */
package com.melverex.provider;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGW;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.melverex.util.LogUtils;

public class RadioStationsDatabase extends SQLiteOpenHelper {
	private static final String TAG = LogUtils.makeLogTag(RadioStationsDatabase.class);

	/**
	 * Table names and two join expressions written as FROM clauses; LEFT OUTER JOIN keeps a left
	 * row even when the right table has no match, filling its columns with NULL, and USING
	 * (station_id) merges the key into one column.
	 */
	interface Tables {
		String STATIONS = "stations";
		String STATIONS_DATA = "stations_data";
		String STATIONS_GENRES = "stations_genres";
		String STATIONS_CATEGORIES = "stations_categories";
		String STATIONS_JOIN_STATION_DATA = "stations LEFT OUTER JOIN stations_data USING (station_id)";
		String RECENTLY_PLAYED = "recently_played";
		String LISTENING_SESSIONS = "listening_sessions";
		String RECENTLY_PLAYED_JOIN_STATIONS = "recently_played LEFT OUTER JOIN stations USING (station_id)";
	}

	/**
	 * Column constraint appended after each station_id definition; SQLite checks such foreign keys
	 * only when foreign key support is enabled on the connection.
	 */
	private interface References {
		String STATION_ID = "REFERENCES " + Tables.STATIONS + "(" + RadioStationsContract.Stations.ID + ")";
	}

	/**
	 * Column names for the genre and category link tables, which have no contract class of their
	 * own.
	 */
	public interface StationsGenres {
		String STATION_ID = "station_id";
		String GENRE_NAME = "genre_name";
	}

	public interface StationsCategories {
		String STATION_ID = "station_id";
		String CATEGORY_NAME = "genre_name";
	}

	/**
	 * Aliases of the contract's station columns that stations_data holds, so both names resolve to
	 * the same strings.
	 */
	public interface StationsData {
		String STATION_ID = RadioStationsContract.Stations.ID;
		String COVER_ART_URL = RadioStationsContract.Stations.COVER_ART_URL;
		String STREAM_URL = RadioStationsContract.Stations.STREAM_URL;

		String REPLACEMENT_TRIGGER = RadioStationsContract.Stations.REPLACEMENT_TRIGGER;
		String REPLACEMENT_TRAILING_TRIGGER = RadioStationsContract.Stations.REPLACEMENT_TRAILING_TRIGGER;
		String ZCD_TRAILING_WINDOW_OFFSET = RadioStationsContract.Stations.ZCD_TRAILING_WINDOW_OFFSET;

		String ZCD_TAG_KEY = RadioStationsContract.Stations.ZCD_TAG_KEY;
		String ZCD_TAG_PATTERN = RadioStationsContract.Stations.ZCD_TAG_PATTERN;
		String ZCD_SILENCE_PERIOD = RadioStationsContract.Stations.ZCD_SILENCE_PERIOD;
		String ZCD_SILENCE_THRESHOLD = RadioStationsContract.Stations.ZCD_SILENCE_THRESHOLD;
		String ZCD_DETECTION_WINDOW_FWD = RadioStationsContract.Stations.ZCD_DETECTION_WINDOW_FWD;
		String ZCD_DETECTION_WINDOW_BWD = RadioStationsContract.Stations.ZCD_DETECTION_WINDOW_BWD;
	}

	/**
	 * Raising this number makes onUpgrade wipe and rebuild every table on devices holding an older
	 * file.
	 */
	private static final int sDatabaseVersion = 6;
	private static final String sDatabaseName = "radio_stations.db";

	/**
	 * SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
	 * getWritableDatabase call, which then runs onCreate or onUpgrade.
	 */
	public RadioStationsDatabase(Context context) {
		super(context, sDatabaseName, null, sDatabaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LOGD(TAG, "Creating database tables...");

		// station_id, not _ID, is the key other tables reference. UNIQUE with ON CONFLICT REPLACE
		// makes an insert with an existing station_id delete the old row and store the new one
		// with a fresh _ID.
		db.execSQL("CREATE TABLE " + Tables.STATIONS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ RadioStationsContract.Stations.ID + " TEXT NOT NULL, "
				+ RadioStationsContract.Stations.NAME + " TEXT, "
				+ RadioStationsContract.Stations.COUNTRY + " TEXT, "
				+ RadioStationsContract.Stations.CITY + " TEXT, "
				+ RadioStationsContract.Stations.LANGUAGE + " TEXT ,"
				+ RadioStationsContract.Stations.ICON_URL + " TEXT, "
				+ RadioStationsContract.Stations.WEB_SITE + " TEXT, "
				+ RadioStationsContract.Stations.EMAIL + " TEXT, "
				+ RadioStationsContract.Stations.PHONE + " TEXT, "
				+ RadioStationsContract.Stations.CREATED_AT + " INTEGER, "
				+ RadioStationsContract.Stations.UPDATED_AT + " INTEGER, "
				+ "UNIQUE (" + RadioStationsContract.Stations.ID + ") ON CONFLICT REPLACE)");

		// One data row per station, replaced on conflict like stations; the triggers are TEXT and
		// the silence threshold REAL, matching how the contract writes and reads them.
		db.execSQL("CREATE TABLE " + Tables.STATIONS_DATA + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ RadioStationsContract.Stations.ID + " TEXT NOT NULL " + References.STATION_ID + ", "
				+ RadioStationsContract.Stations.COVER_ART_URL + " TEXT, "
				+ RadioStationsContract.Stations.STREAM_URL + " TEXT, "
				+ RadioStationsContract.Stations.REPLACEMENT_TRIGGER + " TEXT,"
				+ RadioStationsContract.Stations.REPLACEMENT_TRAILING_TRIGGER + " TEXT,"
				+ RadioStationsContract.Stations.ZCD_TRAILING_WINDOW_OFFSET + " INTEGER,"
				+ RadioStationsContract.Stations.ZCD_TAG_KEY + " TEXT, "
				+ RadioStationsContract.Stations.ZCD_TAG_PATTERN + " TEXT, "
				+ RadioStationsContract.Stations.ZCD_SILENCE_PERIOD + " INTEGER, "
				+ RadioStationsContract.Stations.ZCD_SILENCE_THRESHOLD + " REAL, "
				+ RadioStationsContract.Stations.ZCD_DETECTION_WINDOW_FWD + " INTEGER, "
				+ RadioStationsContract.Stations.ZCD_DETECTION_WINDOW_BWD + " INTEGER, "
				+ "UNIQUE (" + RadioStationsContract.Stations.ID + ") ON CONFLICT REPLACE)");

		// Uniqueness is on the pair, so a station may have many genres but each only once;
		// repeating a pair replaces the row.
		db.execSQL("CREATE TABLE " + Tables.STATIONS_GENRES + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ StationsGenres.STATION_ID + " TEXT NOT NULL " + References.STATION_ID + ", "
				+ StationsGenres.GENRE_NAME + " TEXT NOT NULL, "
				+ "UNIQUE (" + StationsGenres.STATION_ID + ","
				+ StationsGenres.GENRE_NAME + ") ON CONFLICT REPLACE)");

		db.execSQL("CREATE TABLE " + Tables.STATIONS_CATEGORIES + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ StationsCategories.STATION_ID + " TEXT NOT NULL " + References.STATION_ID + ", "
				+ StationsCategories.CATEGORY_NAME + " TEXT NOT NULL, "
				+ "UNIQUE (" + StationsCategories.STATION_ID + ","
				+ StationsCategories.CATEGORY_NAME + ") ON CONFLICT REPLACE)");

		// Rows are keyed only by _ID, so one station may have any number of sessions; started_at
		// is required, while stopped_at and timestamp stay NULL until updated.
		db.execSQL("CREATE TABLE " + Tables.LISTENING_SESSIONS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ RadioStationsContract.ListeningSessions.CONTENT_TYPE + " TEXT, "
				+ RadioStationsContract.ListeningSessions.STATION_ID + " TEXT NOT NULL " + References.STATION_ID + ", "
				+ RadioStationsContract.ListeningSessions.STARTED_AT + " INTEGER NOT NULL, "
				+ RadioStationsContract.ListeningSessions.STOPPED_AT + " INTEGER, "
				+ RadioStationsContract.ListeningSessions.TIMESTAMP + " INTEGER, "
				+ "UNIQUE (" + RadioStationsContract.ListeningSessions._ID + ") ON CONFLICT REPLACE)");

		// One row per station_id: a repeated station replaces its earlier row instead of adding
		// another.
		db.execSQL("CREATE TABLE " + Tables.RECENTLY_PLAYED + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ RadioStationsContract.RecentlyPlayedStations.STATION_ID + " TEXT NOT NULL " + References.STATION_ID + ", "
				+ RadioStationsContract.RecentlyPlayedStations.SELECTED_AT + " INTEGER NOT NULL, "
				+ "UNIQUE (" + RadioStationsContract.RecentlyPlayedStations.STATION_ID
				+ ") ON CONFLICT REPLACE)");
	}

	/*
	* Upgrades the radio stations database.
	*
	* Drops and recreates all tables when the old version differs from the current one.
	* */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOGD(TAG, "Upgrading database from v." + oldVersion + " to v." + newVersion + " ... ");
		// SQLiteOpenHelper calls onUpgrade only when the stored version is below the constructor's
		// version, so this test passes on every call the helper makes.
		if (sDatabaseVersion != oldVersion) {
			LOGW(TAG, "Deleting old data during upgrade");
			// Every table is dropped, including sessions and recently played history, before
			// onCreate rebuilds the current schema.
			db.execSQL("DROP TABLE IF EXISTS " + Tables.STATIONS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.STATIONS_DATA);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.STATIONS_GENRES);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.STATIONS_CATEGORIES);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.LISTENING_SESSIONS);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.RECENTLY_PLAYED);

			onCreate(db);
		}

		LOGD(TAG, "Upgrade completed");
	}

	/**
	 * Removes the whole file by name through Context.deleteDatabase; it neither uses nor closes
	 * any open helper instance.
	 */
	public static void deleteDatabase(Context context) {
		LOGD(TAG, "Deleting database...");
		context.deleteDatabase(sDatabaseName);
	}
}
