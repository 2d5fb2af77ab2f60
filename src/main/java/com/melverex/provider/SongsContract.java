/*
 * Describes the songs content provider's URIs, MIME types and column names, and wraps
 * ContentResolver calls for the songs, recently played songs and favorited songs tables.
 * initialize must be called with a Context before any content URI is used. It builds the authority
 * from the package name and sets the static base URI that all nested classes share. Later
 * initialize calls are ignored, so the first context given is kept. Each nested class builds its
 * content URI lazily from that base, caches it, and queries, inserts or deletes through it.
 */
package com.melverex.provider;

import static com.melverex.util.LogUtils.LOGI;
import static com.melverex.util.LogUtils.makeLogTag;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melverex.domain.Song;
import com.melverex.domain.type.ImageSizeEnum;

public final class SongsContract {
	static final String TAG = makeLogTag(SongsContract.class);

	private static Context sContext;
	/**
	 * Both values stay null until initialize runs.
	 */
	private static String CONTENT_AUTHORITY = null;
	private static Uri BASE_CONTENT_URI = null;
	private static String sMimeTypeCachedSong = "vnd.melverex.song";
	private static String sMimeTypeRecentlyPlayedSong = "vnd.melverex.recently_played_song";
    private static boolean sInitialized = false;
    
    private static final String sCursorDir = "vnd.android.cursor.dir";
    private static final String sCursorItem = "vnd.android.cursor.item";
    private static final String sPathSongs = "songs";
    private static final String sPathFavoritedSongs = "favorited";
    private static final String sPathRecentlyPlayed= "recently_played";

	protected interface SongsColumns {
		String ID = "song_id";

		String TAG = "tag";

		String COVER_ART_URL = "cover_art_url";

		String CREATED_AT = "created_at";

		String UPDATED_AT = "updated_at";
	}

	protected interface RecentlyPlayedSongsColumns {
		String SONG_ID = "song_id";

		String STATION_ID = "station_id";

		String PLAYED_AT = "played_at";
	}

	protected interface FavoritedSongsColumns {
		String SONG_ID = "song_id";

		String STATION_NAME = "station_name";

		String PLAYED_AT = "played_at";
	}

    public static void initialize(Context context) {
        if (!sInitialized) {
            sContext = context;
            String packageName = sContext.getPackageName();

            CONTENT_AUTHORITY = packageName + ".songs";
            BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
            sInitialized = true;
        }
    }
    
    public boolean isInitialized() {
    	return sInitialized;
    }
    
	public static String getContentAuthority() {
		return CONTENT_AUTHORITY;
	}

	public static Uri getBaseContentUri() {
		return BASE_CONTENT_URI;
	}

	/**
	 * Every getContentUri calls this check, so URI use before initialize throws
	 * IllegalStateException instead of building on a null base.
	 */
	private static void thowIfNotInitialized() {
		if (!sInitialized) {
			throw new IllegalStateException("Not initialized.");
		}
	}

	protected SongsContract() {
	}

	/**
	 * Songs.
	 */
	public static final class Songs implements BaseColumns, SongsColumns {
		/**
		 * Built as type/subtype, for example vnd.android.cursor.dir/vnd.melverex.song for a list
		 * of rows.
		 */
		public static final String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeCachedSong;
		public static final String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeCachedSong;

		/**
		 * Built once on first use, then reused for every later call.
		 */
		private static Uri sContentUri = null;
		public static Uri getContentUri() {
			thowIfNotInitialized();
			if (sContentUri == null) {
				sContentUri = BASE_CONTENT_URI.buildUpon().appendPath(sPathSongs).build();
			}
			return sContentUri;
		}

		public static Uri buildSongUri(String songId) {
			thowIfNotInitialized();
			return getContentUri().buildUpon().appendPath(songId).build();
		}

		/**
		 * Reads path segment 1, so for songs/<id> the segments are [songs, id]. A URI with fewer
		 * than two segments makes get throw IndexOutOfBoundsException.
		 */
		public static String getSongId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		public static Uri insert(ContentResolver cr, Song song) {
			ContentValues values = SongsProviderUtils.convertToValues(song, Songs.class);
			// Stores the URL of the ORIGINAL size image, so getCoverArtUrl, the image for that
			// size, and its URL must all be non-null.
			values.put("cover_art_url", song.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl());

			// Add creation and modification time
			long now = System.currentTimeMillis();
			values.put(CREATED_AT, now);
			values.put(UPDATED_AT, now);

			return cr.insert(getContentUri(), values);
		}

		public static Cursor query(ContentResolver cr, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return cr.query(getContentUri(), projection, selection, selectionArgs, sortOrder);
		}
		
		public static Cursor query(ContentResolver cr, String[] projection, String selection, String[] selectionArgs) {
			return query(cr, projection, selection, selectionArgs, null);
		}
		
		public static String getCoverArtUrl(ContentResolver cr, String songId) {
	        String[] projection = new String[] {
	                Songs.ID,
		    		Songs.COVER_ART_URL
	        };
	        String[] args = new String[] {
	                String.valueOf(songId)
	        };

	        String retVal = "";
			// Index 1 of the cursor is COVER_ART_URL because of the projection order. The method
			// returns "" when no row matches or the cursor is null.
			Cursor c = query(cr, projection, Songs.ID+"=?", args);
	        if (c != null && c.moveToFirst()) {
	            retVal = c.getString(1);
	            c.close();
	        }
	        if (c != null) {
	            c.close();
	        }
	        
	        return retVal;
		}
		
		public static String getNameTag(ContentResolver cr, String songId) {
	        String[] projection = new String[] {
	                Songs.ID,
		    		Songs.TAG
	        };
	        String[] args = new String[] {
	                String.valueOf(songId)
	        };

	        String retVal = "";
			// Same lookup as getCoverArtUrl, but index 1 is the TAG column. The method returns ""
			// when nothing is found.
			Cursor c = query(cr, projection, Songs.ID+"=?", args);
	        if (c != null && c.moveToFirst()) {
	            retVal = c.getString(1);
	            c.close();
	        }
	        if (c != null) {
	            c.close();
	        }
	        
	        return retVal;
		}

		public static void dumpContent(ContentResolver cr) {
	        String[] projection = new String[] {
	                Songs.ID,
		    		Songs.TAG
	        };
			// Logs the id and tag of every song row at info level.
			Cursor c = query(cr, projection, null, null, null);
			
			while (c.moveToNext()) {
				String songid = c.getString(0);
				LOGI("tag", "DB Dump: Song, id=" + songid +
						", tag=" + c.getString(1));
			}
			
			c.close();
		}

		private Songs() {
		}
	}

	/**
	 * RecentlyPlayedSongs.
	 */
	public static final class RecentlyPlayedSongs implements BaseColumns, SongsColumns, RecentlyPlayedSongsColumns {
		public static final String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeRecentlyPlayedSong;
		public static final String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeRecentlyPlayedSong;

		private static Uri sContentUri;
		public static Uri getContentUri() {
			thowIfNotInitialized();
			if (sContentUri == null) {
				sContentUri = BASE_CONTENT_URI.buildUpon().appendPath(sPathSongs).appendPath(sPathRecentlyPlayed).build();
			}
			return sContentUri;
		}

		public static Uri buildRecentlyPlayedSongUri(String songId) {
			return getContentUri().buildUpon().appendPath(songId).build();
		}

		public static String getRecentlyPlayedSongId(Uri uri) {
			thowIfNotInitialized();
			// Reads segment 2, so for songs/recently_played/<id> it returns the id.
			return uri.getPathSegments().get(2);
		}

		public static Cursor query(ContentResolver cr, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return cr.query(getContentUri(), projection, selection, selectionArgs, sortOrder);
		}

		public static Uri insert(ContentResolver cr, String stationId, String songId, Long playedAt) {
			ContentValues values = new ContentValues();
			values.put(STATION_ID, stationId);
			values.put(SONG_ID, songId);
			values.put(PLAYED_AT, playedAt);
			return cr.insert(getContentUri(), values);
		}

		public static int getCount(ContentResolver cr) {
			// The count loads all rows with every column (null projection) and then closes the
			// cursor.
			Cursor c = query(cr, null, null, null, null);
			int count = c.getCount();
			c.close();
			return count;
		}
		
		public static String getLastSong(ContentResolver cr) {
			String retVal = null;
			
	        String[] projection = new String[] {
	                RecentlyPlayedSongs.SONG_ID,
	                RecentlyPlayedSongs.PLAYED_AT
	        };
			// Sorted by played_at descending, so the first row is the most recent play. For
			// example, rows played at 200 and 100 give the song played at 200. An empty table
			// returns null.
			Cursor c = query(cr, projection, null, null, RecentlyPlayedSongs.PLAYED_AT + " DESC");

			if (c.moveToNext()) {
				LOGI("tag", "Recent song, song_id=" + c.getString(0) +
						", played=" + c.getString(1));
				retVal = c.getString(0);
			}
			c.close();
			
			return retVal;
		}
		
		public static void dumpContent(ContentResolver cr) {
	        String[] projection = new String[] {
	                RecentlyPlayedSongs.SONG_ID,
	                RecentlyPlayedSongs.PLAYED_AT
	        };
			Cursor c = query(cr, projection, null, null, null);
			
			while (c.moveToNext()) {
				LOGI("tag", "DB Dump: Recent song, song_id=" + c.getString(0) +
						", played=" + c.getString(1));
			}
			
			c.close();
		}
		
		private RecentlyPlayedSongs() {
		}
	}

	/**
	 * FavoritedSongs.
	 */
	public static final class FavoritedSongs implements BaseColumns, SongsColumns, FavoritedSongsColumns {
		public static final String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeCachedSong;
		public static final String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeCachedSong;

		private static Uri sContentUri;
		public static Uri getContentUri() {
			thowIfNotInitialized();
			if (sContentUri == null) {
				sContentUri = BASE_CONTENT_URI.buildUpon().appendPath(sPathSongs).appendPath(sPathFavoritedSongs).build();
			}
			return sContentUri;
		}

		public static Uri buildFavoritedAdUri(String adId) {
			return getContentUri().buildUpon().appendPath(adId).build();
		}

		public static String getFavoritedAdId(Uri uri) {
			thowIfNotInitialized();
			// Reads segment 2, so for songs/favorited/<id> it returns the last segment.
			return uri.getPathSegments().get(2);
		}

		public static Uri insert(ContentResolver cr, String songId, String stationName, Long time) {
			ContentValues values = new ContentValues();
			values.put(SONG_ID, songId);
			values.put(STATION_NAME, stationName);
			values.put(PLAYED_AT, time);
			return cr.insert(getContentUri(), values);
		}

		public static Cursor query(ContentResolver cr, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return cr.query(getContentUri(), projection, selection, selectionArgs, sortOrder);
		}
		
		public static int delete(ContentResolver cr, String selection, String[] selectionArgs) {
			return cr.delete(getContentUri(), selection, selectionArgs);
		}
		
	    /**
	     * Removes every favorited row with that song id and returns the count the provider
	     * reports.
	     */
	    public static int delete(ContentResolver cr, String songid) {
	    	return delete(cr,
	                SongsContract.FavoritedSongsColumns.SONG_ID + "=?",
	                new String[] {songid});
	    }
	    
		public static int deleteAll(ContentResolver cr) {
	    	return cr.delete(getContentUri(), null, null);
		}
		
		/**
		 * Returns true if the song is already in the favorites table. 
		 * @param cr
		 * @param songId
		 * @return True if the song has already been stored
		 */
		public static boolean isFavorited(ContentResolver cr, String songId) {
			String[] projection = new String[] {
					SongsContract.FavoritedSongsColumns.SONG_ID
			};
			String[] args = new String[] {
				    songId
			};

			boolean isFavorited = false;
			Cursor c = query(cr, projection, SongsContract.FavoritedSongsColumns.SONG_ID + "=?", args, null);
			// moveToFirst succeeds when at least one row matches, so the result is true even if
			// the song appears more than once.
			if (c.moveToFirst()) {
				isFavorited = true;
			}
			c.close();
			
			return isFavorited;
		}

		public static int getCount(ContentResolver cr) {
			Cursor c = query(cr, null, null, null, null);
			int count = c.getCount();
			c.close();
			return count;
		}
		
		private FavoritedSongs() {
		}
	}
}
