/*
 * Defines the content URIs and column names for a provider of radio stations, listening sessions
 * and recently played stations, plus static helpers that read and write them through a
 * ContentResolver. initialize must run first: it derives the authority from the app's package
 * name, and the getContentUri methods, and the build, query and insert helpers built on them,
 * throw IllegalStateException until it has. Each nested class lazily builds and caches its own
 * collection URI from BASE_CONTENT_URI. The station helpers also turn a Station into ad trigger
 * columns and read those columns back as an AdTriggerStrategy.
 */
package com.melverex.provider;

import static com.melverex.util.LogUtils.LOGI;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melverex.domain.Station;
import com.melverex.domain.type.AdTriggerStrategy;
import com.melverex.domain.type.AdTriggerTypeEnum;
import com.melverex.domain.type.ImageSizeEnum;
import com.melverex.service.Constants;
import com.melverex.util.LogUtils;

public class RadioStationsContract {
	final static String TAG = LogUtils.makeLogTag(RadioStationsContract.class);

    /**
     * Set only by the first initialize call; later calls with another Context change nothing.
     */
    private static Context sContext;
	/**
	 * Starts with a fixed default that initialize replaces; getContentAuthority and
	 * getBaseContentUri do not check initialization, so before it they return these defaults.
	 */
	private static String CONTENT_AUTHORITY = "com.melverex.radio_stations";

	private static Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	private static String sMimeTypeRadioStation = "vnd.melverex.radio_station";
	private static final String sCursorDir = "vnd.android.cursor.dir";
	private static final String sCursorItem = "vnd.android.cursor.item";
	private final static String sPathStations = "stations";
	private final static String sPathStationsRecentlyPlayed = "recently_played";
	private final static String sPathListeningSessions = "listening_sessions";
	private final static String sPathGenres = "genres";
	private final static String sPathCategories = "categories";
	private final static String sPathStationData = "data";
	private static boolean sInitialized = false;

	public static void initialize(Context context) {
		if (! sInitialized) {
            sContext = context;
			String packageName = sContext.getPackageName();
			CONTENT_AUTHORITY = packageName + ".radio_stations";
			BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
			sInitialized = true;

			LOGI(TAG, "BASE_CONTENT_URI: " + BASE_CONTENT_URI + ", initialized=" + sInitialized );
		}
	}

    public boolean isInitialized() {
        return sInitialized;
    }

	public static String getContentAuthority() { return CONTENT_AUTHORITY; };

	public static Uri getBaseContentUri() {
		return BASE_CONTENT_URI;
	}

	// Throw IllegalStateException if not initialized
	private static void thowIfNotInitialized() {
		if (! sInitialized) {
			throw new IllegalStateException("Not initialized.");
		}
	}

	/**
	 * Protected constructor: the contract is used through its static members and nested classes.
	 */
	protected RadioStationsContract() {}

	/**
	 * Column names shared by the stations and stations_data tables; the database creates
	 * STREAM_URL and the trigger and ZCD columns below only in stations_data.
	 */
	protected interface StationsColumns {

		//Id of the station
		String ID = "station_id";
		//Name of the station
		String NAME = "name";
		//URL to the station's cover art
		String COVER_ART_URL = "cover_art_url";
		//URL to the station's icon
		String ICON_URL = "icon_url";

        //Area where station is broadcasted
        String CITY = "city";
        String COUNTRY = "country";
		String LANGUAGE = "language";

        //Station's contact info
        String PHONE = "phone";
        String EMAIL = "email";
        String WEB_SITE = "web_site";

        //Timestamps of entry (optional)
		String CREATED_AT = "created_at";
		String UPDATED_AT = "updated_at";

        // Fields for stations_data
		String STREAM_URL = "stream_url";

		/**
		 * Hold an AdTriggerTypeEnum as text, written by updateData with toString and read back by
		 * queryAdTriggerStrategy with valueOf.
		 */
		String REPLACEMENT_TRIGGER = "replacement_trigger";
		String REPLACEMENT_TRAILING_TRIGGER = "replacement_trailing_trigger";
		String ZCD_TRAILING_WINDOW_OFFSET = "zcd_trailing_window_offset";

		//ZCD data
		String ZCD_TAG_KEY = "zcd_tag_key";
		String ZCD_TAG_PATTERN = "zcd_tag_pattern";
		String ZCD_SILENCE_PERIOD = "zcd_silence_period";
		String ZCD_SILENCE_THRESHOLD = "zcd_silence_threshold";
		String ZCD_DETECTION_WINDOW_FWD = "zcd_detection_window_fwd";
		String ZCD_DETECTION_WINDOW_BWD = "zcd_detection_window_bwd";
    }

	/**
	 * Implements BaseColumns, so the numeric _ID is available next to the text station ID; these
	 * are two different columns.
	 */
	public static final class Stations implements BaseColumns, StationsColumns {
		/**
		 * Built by the first getContentUri call, which can only succeed after initialize, and
		 * initialize changes the base URI once only, so the cached value does not go stale.
		 */
		private static Uri sContentUri = null;
		private Stations() {}

		public static Uri getContentUri() {
			thowIfNotInitialized();
			if (sContentUri == null) {
				sContentUri = BASE_CONTENT_URI.buildUpon().appendPath(sPathStations).build();
			}
			return sContentUri;
		}

		public static Uri buildStationUri(String stationId) {
			return getContentUri().buildUpon().appendPath(stationId).build();
		}

		public static Uri buildStationGenresUri(String stationId) {
			return getContentUri().buildUpon().appendPath(stationId).appendPath(sPathGenres).build();
		}

		public static Uri buildStationCategoriesUri(String stationId) {
			return getContentUri().buildUpon().appendPath(stationId).appendPath(sPathCategories).build();
		}

		public static Uri buildStationDataUri(String stationId) {
			return getContentUri().buildUpon().appendPath(stationId).appendPath(sPathStationData).build();
		}

		public static String getStationId(Uri stationUri) {
			thowIfNotInitialized();
			return stationUri.getPathSegments().get(1);
		}

		/**
		 * Prefers trigger parameters the station already carries for the key passed to
		 * findTriggerParams; only when there are none does it build defaults from the station's
		 * own ZCD length, silence level and buffer delay.
		 */
		private static AdTriggerStrategy resolveTriggerStrategy(Station station) {
			AdTriggerStrategy strategy = station.findTriggerParams("2.0.1");
			if ( strategy == null ) {
				strategy = new AdTriggerStrategy();
				strategy.setTagKey("SongTitle");
				strategy.setTagPattern("UTMAD/[0-9]{1,9}/([0-9]{4,7}).*");
				strategy.setSilentPeriodMs(station.getZcdLength());
				strategy.setZeroVolumeThreshold(station.getZcdSilenceMaxRmsAndroidVisualizer());
				// Detection window: buffer delay forward, half of it backward
				if (station.getBufferDelay() != 0 ) {
					strategy.setDetectionWindowFwdMs(station.getBufferDelay());
					// A buffer delay of 3001 gives 3001 forward and 1500 backward by integer
					// division; with a delay of 0 both windows keep whatever AdTriggerStrategy
					// sets by default.
					strategy.setDetectionWindowBwdMs(station.getBufferDelay()/2);
				}
			}

			return strategy;
		}

		// Updates the station's stations_data entry
		public static int updateData(ContentResolver contentResolver, String stationId, Station station) {
			ContentValues values = new ContentValues();
			values.put(Stations.ID, stationId);
			// Cover art is written only when the station has it; otherwise the values omit the
			// column instead of storing null.
			if (station.getCoverArt() != null) {
				String coverArtUrl = station.getCoverArt().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl();
				values.put(Stations.COVER_ART_URL,coverArtUrl);
			}
			//Station's stream URL
			values.put(Stations.STREAM_URL, station.getStreamUrl());

			// Trigger columns come from resolveTriggerStrategy, so a station without its own
			// parameters still gets the default tag key, pattern and ZCD values.
			AdTriggerStrategy strategy = resolveTriggerStrategy(station);
			values.put(REPLACEMENT_TRIGGER, strategy.getAdTriggerTypeEnum().toString());
			values.put(REPLACEMENT_TRAILING_TRIGGER, strategy.getTrailingAdTriggerEnum().toString());
			values.put(ZCD_TRAILING_WINDOW_OFFSET, strategy.getTrailingWindowOffsetMs());
			values.put(ZCD_TAG_KEY, strategy.getTagKey());
			values.put(ZCD_TAG_PATTERN, strategy.getTagPattern());
			values.put(ZCD_SILENCE_PERIOD, strategy.getSilentPeriodMs());
			values.put(ZCD_SILENCE_THRESHOLD, strategy.getZeroVolumeThreshold());
			values.put(ZCD_DETECTION_WINDOW_FWD, strategy.getDetectionWindowFwdMs());
			values.put(ZCD_DETECTION_WINDOW_BWD, strategy.getDetectionWindowBwdMs());

			// Targets stations/<id>/data; the result is the row count the provider reports for
			// that URI.
			int count = contentResolver.update(buildStationDataUri(stationId), values, null, null);
			return count;
		}

		/**
		 * Queries the stations collection URI with no sort order; the single-field helpers below
		 * pass a one-column projection and read column 0 of the first row.
		 */
		public static Cursor query(ContentResolver cr, String[] projection, String selection, String[] selectionArgs) {
			return cr.query(getContentUri(), projection, selection, selectionArgs, null);
		}

		/**
		 * Returns an empty string, never null, when no station matches or its stream URL column is
		 * NULL; if several rows match, only the first counts.
		 */
		public static String queryStreamUrl(ContentResolver cr, String stationId) {
			String stationUrl = "";
			String selection = "station_id=?";
			String[] selectionArgs = new String []{ stationId };
			Cursor query = query(cr, new String[]{STREAM_URL}, selection, selectionArgs);
			if (query.moveToFirst()) {
				stationUrl = query.getString(0);
			}
			query.close();

			stationUrl = (stationUrl != null) ? stationUrl : "";
			return stationUrl;
		}

		/**
		 * A null id returns an empty string without touching the resolver; otherwise it uses the
		 * same first-row, empty-string fallback as queryStreamUrl.
		 */
		public static String queryName(ContentResolver cr, String stationId) {
			String stationName = "";
			if (stationId == null) return stationName;

			String selection = "station_id=?";
			String[] selectionArgs = new String []{ stationId };
			Cursor query = query(cr, new String[]{NAME}, selection, selectionArgs);
			if (query.moveToFirst()) {
				stationName = query.getString(0);
			}
			query.close();

			stationName = (stationName != null) ? stationName : "";
			return stationName;
		}

		/**
		 * Matches the name exactly. A null or empty name gives an empty string without a query,
		 * and when names repeat, the first row returned wins.
		 */
		public static String queryIdByName(ContentResolver cr, String stationName) {
			String stationId = "";
			if (stationName == null || stationName.isEmpty()) return stationId;

			String selection = "name=?";
			String[] selectionArgs = new String []{ stationName };
			Cursor query = query(cr, new String[]{ID}, selection, selectionArgs);
			if (query.moveToFirst()) {
				stationId = query.getString(0);
			}
			query.close();

			stationId = (stationId  != null) ? stationId : "";
			return stationId;
		}

		/**
		 * Same empty-string fallback as queryStreamUrl, applied to the icon URL column.
		 */
		public static String queryIconUrl(ContentResolver cr, String stationId) {
			String iconUrl = "";
			String selection = "station_id=?";
			String[] selectionArgs = new String []{ stationId };
			Cursor query = query(cr, new String[]{ICON_URL}, selection, selectionArgs);
			if (query.moveToFirst()) {
				iconUrl = query.getString(0);
			}
			query.close();

			iconUrl = (iconUrl != null) ? iconUrl : "";
			return iconUrl;
		}

		// Query station's ad trigger parameters by id
		public static AdTriggerStrategy queryAdTriggerStrategy(ContentResolver cr, String stationId) {
			// When no row matches, this fresh instance is returned unchanged, carrying
			// AdTriggerStrategy's own defaults.
			AdTriggerStrategy strategy = new AdTriggerStrategy();

			String selection = "station_id=?";
			String[] selectionArgs = new String []{ stationId };
			// Order matters: the getters below read these columns by index 0 to 8.
			String[] projection = new String[] {
					ZCD_TAG_KEY,
					ZCD_TAG_PATTERN,
					ZCD_SILENCE_PERIOD,
					ZCD_SILENCE_THRESHOLD,
					ZCD_DETECTION_WINDOW_FWD,
					ZCD_DETECTION_WINDOW_BWD,
					REPLACEMENT_TRIGGER,
					REPLACEMENT_TRAILING_TRIGGER,
					ZCD_TRAILING_WINDOW_OFFSET
			};

			Cursor query = query(cr, projection, selection, selectionArgs);
			if (query.moveToFirst()) {
				String tagKey = query.getString(0);
				// A NULL or empty stored key falls back to the same default that
				// resolveTriggerStrategy uses, as does the pattern below.
				tagKey = ((tagKey != null) && !tagKey.isEmpty()) ? tagKey : "SongTitle";
				strategy.setTagKey(tagKey);

				String tagPattern = query.getString(1);
				tagPattern = ((tagPattern != null) && !tagPattern.isEmpty()) ? tagPattern : "UTMAD/[0-9]{1,9}/([0-9]{4,7}).*";
				strategy.setTagPattern(tagPattern);

				strategy.setSilentPeriodMs(query.getInt(2));
				strategy.setZeroVolumeThreshold(query.getFloat(3));
				strategy.setDetectionWindowFwdMs(query.getInt(4));
				strategy.setDetectionWindowBwdMs(query.getInt(5));
				String adTriggerString = query.getString(6);
				// valueOf needs the stored text to be an exact constant name; a NULL column or any
				// other text throws instead of falling back.
				AdTriggerTypeEnum triggerType = AdTriggerTypeEnum.valueOf(adTriggerString);
				strategy.setAdTriggerTypeEnum(triggerType);

				String trailingTriggerString = query.getString(7);
				AdTriggerTypeEnum trailingTriggerType = AdTriggerTypeEnum.valueOf(trailingTriggerString);
				strategy.setTrailingAdTriggerEnum(trailingTriggerType);

				strategy.setTrailingWindowOffsetMs(query.getInt(8));
			}
			query.close();

			return strategy;
		}

		// Queries the stations info db and writes the contained stations id and name
		public static void dumpContent(ContentResolver cr) {
            // Reads every station row with no filter and logs its text id and name, one line per
            // row.
            Cursor c = query(cr, new String[]{Stations.ID, Stations.NAME}, null, null);
			LOGI(TAG, "DB Dump of radio stations.");

			while (c.moveToNext()) {
				String id = c.getString(0);
				String name = c.getString(1);

				LOGI(TAG, "DB Dump: User" + ", id=" + id + ", name=" + name);
			}
			c.close();
		}
	}

	/**
	 * SELECTED_AT is stored in the played_at column.
	 */
	protected interface RecentlyPlayedStationsColumns {
		String STATION_ID = "station_id";
		String SELECTED_AT = "played_at";
	}

	public static final class RecentlyPlayedStations implements BaseColumns, StationsColumns, RecentlyPlayedStationsColumns {
		private static Uri sContentUri = null;
		private RecentlyPlayedStations() {};
		public static Uri getContentUri() {
			thowIfNotInitialized();
			if (sContentUri == null) {
				sContentUri = BASE_CONTENT_URI.buildUpon().appendPath(sPathStations).appendPath(sPathStationsRecentlyPlayed).build();
			}
			return  sContentUri;
		}

		public static Uri buildRecentlyPlayedStationUri(String stationId) {
			return getContentUri().buildUpon().appendPath(stationId).build();
		}

		/**
		 * The id sits at segment 2 because recently_played adds a segment: stations,
		 * recently_played, s1 gives s1.
		 */
		public static String getRecentlyPlayedStationId(Uri recentlyPlayedStationUri) {
			thowIfNotInitialized();
			return recentlyPlayedStationUri.getPathSegments().get(2);
		}

		public static Cursor query(ContentResolver cr, String[] projection, String selection, String[] selectionArgs) {
			return cr.query(getContentUri(), projection, selection, selectionArgs, null);
		}

		/**
		 * At the table level, recently_played keeps one row per station_id and replaces on
		 * conflict, so inserting a station already present replaces its row and played time.
		 */
		public static Uri insert(ContentResolver cr, String stationId, Long selectedAt) {
			ContentValues values = new ContentValues();
			values.put(STATION_ID, stationId);
			values.put(SELECTED_AT, selectedAt);

			return cr.insert(getContentUri(), values);
		}
	}

	protected interface ListeningSessionsColumns {
		//Type of the desired session
		String CONTENT_TYPE = "content_type";
		//Id of the station that the session is associated with
		String STATION_ID = "station_id";
		//Timestamp of session start
		String STARTED_AT = "started_at";
		//Timestamp of session end
		String STOPPED_AT = "stopped_at";
		//Last played timestamp
		String TIMESTAMP = "timestamp";
	}

	public static final class ListeningSessions implements BaseColumns, StationsColumns, ListeningSessionsColumns {
		private static Uri sContentUri = null;
		private ListeningSessions() {};

		public static Uri getContentUri() {
			thowIfNotInitialized();
			if (sContentUri == null) {
				sContentUri = BASE_CONTENT_URI.buildUpon().appendPath(sPathListeningSessions).build();
			}
			return  sContentUri;
		}

		public static Uri buildListeningSessionUri(String sessionId) {
			return getContentUri().buildUpon().appendPath(sessionId).build();
		}

		/**
		 * Segment 1 of listening_sessions/<id>; the id comes back as text.
		 */
		public static String getListeningSessionId(Uri sessionUri) {
			thowIfNotInitialized();
			return sessionUri.getPathSegments().get(1);
		}

		public static Cursor query(ContentResolver cr, String[] projection, String selection, String[] selectionArgs) {
			return cr.query(getContentUri(), projection, selection, selectionArgs, null);
		}

		/**
		 * Queries any given URI, for callers that already hold a session URI.
		 */
		public static Cursor query(ContentResolver cr, Uri uri, String[] projection, String selection, String[] selectionArgs) {
			return cr.query(uri, projection, selection, selectionArgs, null);
		}

		/**
		 * sessionId must be non-null; it is turned into listening_sessions/<id> before the query.
		 */
		public static Cursor query(ContentResolver cr, Long sessionId, String[] projection, String selection, String[] selectionArgs) {
			Uri sessionUri = ListeningSessions.buildListeningSessionUri(sessionId.toString());
			return cr.query(sessionUri, projection, selection, selectionArgs, null);
		}

		/**
		 * Returns the new session URI from the provider; stopped_at and timestamp are left out
		 * here and stay unset until the update methods below fill them.
		 */
		public static Uri insert(ContentResolver cr, Constants.ContentType contentType, String stationId, Long startedAt) {
			ContentValues values = new ContentValues();
			values.put(ListeningSessions.STATION_ID, stationId);
			values.put(ListeningSessions.STARTED_AT, startedAt);
			values.put(ListeningSessions.CONTENT_TYPE, contentType.toString());

			return cr.insert(getContentUri(), values);
		}

		/**
		 * Takes the full session URI, such as the one insert returns, and does not check
		 * initialization itself.
		 */
		public static int updateStoppedAt(ContentResolver cr, Uri sessionUri, Long stoppedAt) {
			ContentValues values = new ContentValues();
			values.put(ListeningSessions.STOPPED_AT, stoppedAt);

			return cr.update(sessionUri, values, null, null);
		}

		/**
		 * Builds the session URI from the id string, so it throws before initialize like the other
		 * builders.
		 */
		public static int updateTimestamp(ContentResolver cr, String sessionId, Long timestamp) {
			Uri sessionUri = ListeningSessions.buildListeningSessionUri(sessionId);

			ContentValues values = new ContentValues();
			values.put(ListeningSessions.TIMESTAMP, timestamp);

			return cr.update(sessionUri, values, null, null);
		}

		/**
		 * Sorts by _ID descending and takes the first row, so the highest id wins; returns null
		 * when there are no sessions.
		 */
		public static Long latestSessionId(ContentResolver cr) {
			Long latestSessionId = null;
			String[] projection = new String[]{ListeningSessions._ID};
			String order = ListeningSessions._ID + " DESC";
			Cursor query = cr.query(ListeningSessions.getContentUri(), projection, null, null, order);
			if (query.moveToFirst()) {
				latestSessionId = query.getLong(0);
			}
			query.close();
			return latestSessionId;
		}

		/**
		 * Reports completed when stopped_at is set, and also when no session has this id, because
		 * the flag starts true; only an existing row with a NULL stopped_at gives false.
		 */
		public static boolean isSessionCompleted(ContentResolver cr, Long sessionId) {
			boolean completed = true;
			String[] projection = new String[]{ListeningSessions._ID, ListeningSessions.STOPPED_AT};
			String selection = ListeningSessions._ID + "=?";
			String[] selectionArgs = new String []{sessionId.toString()};
			Cursor query = cr.query(ListeningSessions.getContentUri(), projection, selection, selectionArgs, null);
			if (query.moveToFirst()) {
				completed = !query.isNull(1);
			}
			query.close();

			return completed;
		}

		/**
		 * Null both when the session is missing and when its timestamp column is NULL.
		 */
		public static Long getSessionTimestamp(ContentResolver cr, Long sessionId) {
			Long timestamp = null;
			String[] projection = new String[]{ListeningSessions._ID, ListeningSessions.TIMESTAMP};
			String selection = ListeningSessions._ID + "=?";
			String[] selectionArgs = new String []{sessionId.toString()};
			Cursor query = cr.query(ListeningSessions.getContentUri(), projection, selection, selectionArgs, null);
			if (query.moveToFirst()) {
				timestamp  = (query.isNull(1)) ? null : query.getLong(1);
			}
			query.close();

			return timestamp;
		}

		/**
		 * DatabaseUtils.dumpCursor writes the whole result to standard output before the read; the
		 * result is an empty string for a missing session or a NULL station_id.
		 */
		public static String getStationId(ContentResolver cr, Long sessionId) {
			String stationId = "";
			String[] projection = new String[]{ListeningSessions._ID, ListeningSessions.STATION_ID};
			String selection = ListeningSessions._ID + "=?";
			String[] selectionArgs = new String []{sessionId.toString()};
			Cursor query = cr.query(ListeningSessions.getContentUri(), projection, selection, selectionArgs, null);
			DatabaseUtils.dumpCursor(query);
			if (query.moveToFirst()) {
				stationId  = (query.isNull(1)) ? "" : query.getString(1);
			}
			query.close();
			return stationId;
		}
	}

}
