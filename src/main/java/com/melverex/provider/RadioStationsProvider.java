/*
 * Serves radio station, listening session and recently played data from a SQLite database, under a
 * content authority read from RadioStationsContract. onCreate must run before anything else,
 * because it sets the static URI matcher, the database helper and the resolver that the other
 * methods use. Each request URI is matched to an integer code. For reads, the code becomes a
 * SelectionBuilder over one table or join. For writes, it picks a direct table insert or update.
 * applyBatch and bulkInsert wrap many writes in one transaction, and applyBatch also sends a
 * change notification once it commits.
 */
package com.melverex.provider;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.makeLogTag;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melverex.util.SelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A {@link android.content.ContentProvider} that manages access to a database of
 * radio stations.
 */
public class RadioStationsProvider extends ContentProvider {
	private static final String TAG = makeLogTag(RadioStationsProvider.class);

	private SQLiteOpenHelper mDbOpenHelper;

	/**
	 * Match codes returned by sUriMatcher. The hundreds digit names the resource (100 stations,
	 * 200 listening sessions, 300 genres, 400 categories, 500 recently played), and the last
	 * digits pick the list, a single item or a sub-resource.
	 */
	private static final int STATIONS = 100;
	private static final int STATIONS_ID = 101;
	private static final int STATIONS_ID_GENRES = 102;
	private static final int STATIONS_ID_CATEGORIES = 103;
	private static final int STATIONS_ID_DATA = 104;
	private static final int STATIONS_ID_LISTENING_SESSIONS = 106;

	private static final int LISTENING_SESSIONS = 200;
	private static final int LISTENING_SESSIONS_ID = 201;

	private static final int GENRES = 300;
	private static final int GENRES_ID = 301;
	private static final int GENRES_ID_STATIONS = 302;

	private static final int CATEGORIES = 400;
	private static final int CATEGORIES_ID = 401;
	private static final int CATEGORIES_ID_STATIONS = 402;

	private static final int STATIONS_RECENTLY_PLAYED = 500;
	private static final int STATIONS_RECENTLY_PLAYED_ID = 501;

	private ContentResolver mResolver;

	/**
	 * Static, so it is shared by every instance of the provider and is replaced each time onCreate
	 * runs. It stays null until onCreate has run.
	 */
	private static UriMatcher sUriMatcher;

	/**
	 * Build and return a {@link android.content.UriMatcher} that catches all
	 * {@link android.net.Uri} variations supported by this
	 * {@link android.content.ContentProvider}.
	 */
	private static UriMatcher buildUriMatcher(Context context) {
		// With NO_MATCH as the root code, an unregistered URI matches as UriMatcher.NO_MATCH. It
		// then lands in the default branch of buildSimpleSelection, insert or update, each of
		// which throws UnsupportedOperationException.
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// The contract is initialized with the context before the authority is read from it.
		RadioStationsContract.initialize(context);
		final String authority = RadioStationsContract.getContentAuthority();

		matcher.addURI(authority, "stations", STATIONS);
		matcher.addURI(authority, "stations/recently_played",
				STATIONS_RECENTLY_PLAYED);
		matcher.addURI(authority, "stations/*/genres", STATIONS_ID_GENRES);
		matcher.addURI(authority, "stations/*/categories",
				STATIONS_ID_CATEGORIES);
		matcher.addURI(authority, "stations/*/data", STATIONS_ID_DATA);
		matcher.addURI(authority, "stations/*/listening_sessions",
				STATIONS_ID_LISTENING_SESSIONS);
		matcher.addURI(authority, "stations/*", STATIONS_ID);
		matcher.addURI(authority, "listening_sessions", LISTENING_SESSIONS);
		matcher.addURI(authority, "listening_sessions/*",
				LISTENING_SESSIONS_ID);
		matcher.addURI(authority, "genres", GENRES);
		matcher.addURI(authority, "genres/*/stations", GENRES_ID_STATIONS);
		matcher.addURI(authority, "genres/*", GENRES_ID);
		matcher.addURI(authority, "categories", CATEGORIES);
		matcher.addURI(authority, "categories/*/stations", CATEGORIES_ID_STATIONS);
		matcher.addURI(authority, "categories/*", CATEGORIES_ID);

		return matcher;
	}

	@Override
	public boolean onCreate() {
		LOGD(TAG, "Creating radio stations provider....");
		sUriMatcher = buildUriMatcher(getContext());
		mDbOpenHelper = new RadioStationsDatabase(getContext());
		mResolver = getContext().getContentResolver();
		return false;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Apply the given set of {@link android.content.ContentProviderOperation},
	 * executing inside a {@link SQLiteDatabase} transaction. All changes will
	 * be rolled back if any single one fails.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		LOGD(TAG, "applyBatch(...)");
		// applyBatch hands each operation this provider, so the operations run through insert,
		// update and query. Those methods take their database from the same mDbOpenHelper, so
		// their writes fall inside this transaction.
		final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// The results array is passed to every apply call, so operation i can use
				// back-references to results of earlier operations (indexes below i).
				results[i] = operations.get(i).apply(this, results, i);
			}
			// Marked successful only after every operation has returned. If any apply throws,
			// endTransaction in the finally block rolls back all of them, and the notification
			// below is never sent.
			db.setTransactionSuccessful();
			// One notification goes to the stations content URI for the whole batch, whichever
			// tables the operations touched. No other method in this provider calls notifyChange.
			mResolver.notifyChange(RadioStationsContract.Stations
					.getContentUri(), null);
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Builds a simple {@link com.melverex.util.SelectionBuilder} for the given
	 * {@link android.net.Uri}.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri) {
		final SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(uri);
		switch (match) {
		// The station list is joined with stations_data so that each row can carry its stream_url.
		// The mapToTable calls tie stream_url to stations_data and _id to stations for the columns
		// asked for.
		case STATIONS:
			return builder
					.table("stations LEFT OUTER JOIN stations_data USING (station_id)")
					.mapToTable("stream_url", "stations_data")
					.mapToTable("_id", "stations");
		// A single station reads only the stations table, with no join. The id comes from the URI
		// through the contract.
		case STATIONS_ID: {
			final String stationId = RadioStationsContract.Stations
					.getStationId(uri);
			return builder.table("stations").where("station_id=?",
					stationId);
		}
		case LISTENING_SESSIONS:
			return builder.table("listening_sessions");
		// A session URI carries the row id that insert returned. For example,
		// listening_sessions/42 selects _id=42.
		case LISTENING_SESSIONS_ID: {
			final String sessionId = RadioStationsContract.ListeningSessions
					.getListeningSessionId(uri);
			return builder.table("listening_sessions").where("_id=?",
					sessionId);
		}
		case STATIONS_RECENTLY_PLAYED:
			return builder.table("recently_played LEFT OUTER JOIN stations USING (station_id)");
		// Genre, category and station sub-resource codes are not handled here, so querying them
		// throws.
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	/** {@inheritDoc} */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		LOGD(TAG, "query(" + uri + ", " + Arrays.toString(projection) + ", "
				+ selection + ", " + Arrays.toString(selectionArgs) + ", "
				+ sortOrder + ")");
		final SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();
		final SelectionBuilder builder = buildSimpleSelection(uri);
		// The caller's selection and arguments are added to any where clause the URI already set.
		// For example, a query on stations/X with the caller's own filter keeps station_id=X as
		// well.
		Cursor cursor = builder
				.where(selection, selectionArgs)
				.query(db, projection, sortOrder);
		// The cursor watches this URI, so it is notified when notifyChange fires for it.
		cursor.setNotificationUri(mResolver, uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		Uri result;

		switch(match) {
		case STATIONS:
			// station_id must be among the values, because the returned URI is built from it and
			// not from the inserted row id. insertOrThrow throws SQLException on a constraint
			// failure, and inside applyBatch that rolls back the whole batch.
			db.insertOrThrow("stations", null, values);
			result = RadioStationsContract.Stations.buildStationUri(
					values.getAsString("station_id"));
			break;
		case STATIONS_ID_GENRES:
			// The station id is read from the values, not from the URI's wildcard segment. The
			// returned URI points at the station, not at the link row.
			final String stationId1 = values.getAsString("station_id");
			db.insertOrThrow("stations_genres", null, values);
			result = RadioStationsContract.Stations.buildStationUri(stationId1);
			break;
		case STATIONS_ID_CATEGORIES:
			final String stationId2 = values.getAsString("station_id");
			db.insertOrThrow("stations_categories", null, values);
			result = RadioStationsContract.Stations.buildStationUri(stationId2);
			break;
		case LISTENING_SESSIONS:
			LOGD(TAG, "insert("+uri+", "+values+")");
			// The returned URI holds the new row id. For example, row 42 gives a sessions URI
			// ending in "42", which LISTENING_SESSIONS_ID later matches against _id.
			long sessionId = db.insertOrThrow("listening_sessions", null, values);
			result = RadioStationsContract.ListeningSessions.buildListeningSessionUri(Long.toString(sessionId));
			break;
		case STATIONS_RECENTLY_PLAYED:
			LOGD(TAG, "insert("+uri+", "+values+")");
			final String stationId = values.getAsString("station_id");
			db.insertOrThrow("recently_played", null, values);
			result = RadioStationsContract.RecentlyPlayedStations.buildRecentlyPlayedStationUri(stationId);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		LOGD(TAG, "delete(" + uri + ", " + selection + ", "
				+ Arrays.toString(selectionArgs) + ")");
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		LOGD(TAG, "update(" + uri + ", " + values + ", " + selection + ", "
				+ Arrays.toString(selectionArgs) + ")");
		SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		int affectedCount = 0;

		final int match = sUriMatcher.match(uri);
		switch (match) {
		case STATIONS_ID_DATA:
			db.insertOrThrow("stations_data", null, values);
			affectedCount = values.size();
			break;
		case LISTENING_SESSIONS:
			affectedCount = new SelectionBuilder().table(
					"listening_sessions").where(selection, selectionArgs).update(db, values);
			break;
		// Both filters are applied together: the session id from the URI, then the caller's
		// optional selection.
		case LISTENING_SESSIONS_ID:
			String sessionId = RadioStationsContract.ListeningSessions.getListeningSessionId(uri);
			affectedCount = new SelectionBuilder().table(
					"listening_sessions").where(
					"_id=?", sessionId).where(selection, selectionArgs).update(db, values);
			break;
		case STATIONS_RECENTLY_PLAYED:
			db.insertOrThrow("recently_played", null, values);
			affectedCount = values.size();
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		return affectedCount;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		LOGD(TAG, "bulkInsert(" + uri + ", ...)");
		// The uri is only logged; every row goes into the stations table.
		final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		int valuesInserted;
		db.beginTransaction();
		try {
			final int numValues = values.length;
			// All rows are inserted in one transaction. The first insert that fails throws, which
			// rolls back the rows already inserted, so none of them are kept.
			for (ContentValues v : values) {
				db.insertOrThrow("stations", null, v);
			}
			db.setTransactionSuccessful();
			// The count is set only after the transaction is marked successful. An empty array
			// inserts nothing and returns 0.
			valuesInserted = numValues;
		} finally {
			db.endTransaction();
		}
		return valuesInserted;
	}
}
