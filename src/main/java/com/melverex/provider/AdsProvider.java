/*
 * Serves the ad tables of AdsDatabase through content URIs under the authority that AdsContract
 * supplies. onCreate builds the UriMatcher, the resolver and the open helper that every other
 * method depends on. query and update turn the matched code into a SelectionBuilder via
 * buildSimpleSelection, and update then swaps a join for a plain table through getUpdateTable;
 * insert and delete pick a table in their own switch. After a write, observers of the affected URI
 * are notified, except when an impression is inserted.
 */
package com.melverex.provider;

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

/**
 * AdsProvider
 */
public class AdsProvider extends ContentProvider {

	private static final String TAG = LogUtils.makeLogTag(AdsProvider.class);

	/**
	 * Match codes: each hundred stands for one table, with x00 for its collection URI and x01 for
	 * a single item under it.
	 */
	private static final int ADS = 100;
    private static final int ADS_ID = 101;	

    private static final int CACHED = 200;
    private static final int CACHED_ID = 201;    
    
	private static final int RECENTLY_PLAYED = 300;
    private static final int RECENTLY_PLAYED_ID = 301;    
    
	private static final int IMPRESSIONS = 400;
	private static final int IMPRESSIONS_ID = 401;	
	
	private static final int FAVORITED = 500;
    private static final int FAVORITED_ID = 501;    
 
	private UriMatcher mUriMatcher;

	private ContentResolver mResolver;
	
    private SQLiteOpenHelper mDbOpenHelper;    
    
    /**
     * Builds matcher that maps incoming Uri values to constant values
     * @param context
     * @return matcher object
     */
    private UriMatcher buildUriMatcher(Context context) {
    	// With NO_MATCH as the root code, match returns -1 for an unregistered URI, which falls to
    	// the default branch of each switch.
    	final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    	// The contract is initialised with the application context before its authority is read.
    	AdsContract.initialize(context.getApplicationContext());

    	final String authority = AdsContract.getContentAuthority();

        matcher.addURI(authority, "ads", ADS);        
        matcher.addURI(authority, "ads/cached", CACHED);
        matcher.addURI(authority, "ads/cached/*", CACHED_ID);
        matcher.addURI(authority, "ads/recently_played", RECENTLY_PLAYED);
        matcher.addURI(authority, "ads/recently_played/*", RECENTLY_PLAYED_ID);        
        matcher.addURI(authority, "ads/impressions", IMPRESSIONS);
        matcher.addURI(authority, "ads/impressions/*", IMPRESSIONS_ID);
        matcher.addURI(authority, "ads/favorited", FAVORITED);
        matcher.addURI(authority, "ads/favorited/*", FAVORITED_ID);        
        // Registered last on purpose: UriMatcher tries a segment's children in the order they were
        // added and takes the first that fits. Adding the wildcard earlier would make ads/cached
        // resolve to ADS_ID.
        matcher.addURI(authority, "ads/*", ADS_ID);

        return matcher;
    }

    /**
     * Create dependencies here.
     */
    @Override
    public boolean onCreate() {
        LogUtils.LOGD(TAG, "Creating advertisement provider....");
        
        mUriMatcher = buildUriMatcher(getContext());
        mResolver = getContext().getContentResolver();        
        // No database file is opened here; AdsDatabase opens it on the first getReadableDatabase
        // or getWritableDatabase call made by a request.
        mDbOpenHelper = new AdsDatabase(getContext());
     
        return true;
    }
    
	/**
	 * No mime types are provided; always returns null.
	 */
	@Override
    public String getType(Uri uri) {
	    LogUtils.LOGD(TAG, "getType(" + uri + ")");
	    return null;
    }

	/**
	 * Build a simple {@link SelectionBuilder} to match the requested {@link Uri}. Used by
	 * {@link #query} and {@link #update}.
	 * Maps a table to the uri which is successfully matched
	 * @param uri
	 * @return SelectionBuilder object
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri) {
	    // Each case sets the table or the event-to-ads join plus any filter taken from the URI;
	    // query and update add the caller's selection afterwards.
	    final SelectionBuilder builder = new SelectionBuilder();
	    final int match = mUriMatcher.match(uri);
	    switch (match) {
	        case ADS: {
	            return builder.table(AdsDatabase.Tables.ADS);
	        }
	        case ADS_ID: {
	            final String adId = AdsContract.Ads.getAdId(uri);
	            // The id segment is bound as a ? argument rather than pasted into the SQL text.
	            return builder.table(AdsDatabase.Tables.ADS).where("ad_id=?", adId);
            }
	        case CACHED: {
    		    // _id exists in both cached and ads, so it is mapped to the cached table to avoid
    		    // an ambiguous column in the join.
    		    return builder.table(AdsDatabase.Tables.CACHED_ADS_JOIN_ADS)
    		            .mapToTable("_id", AdsDatabase.Tables.CACHED_ADS);
	        }
	        // The segment after "cached/" is used as an ad_id, as in the URI that insert builds.
	        case CACHED_ID: {
	            final String adId = AdsContract.CachedAds.getCachedAdId(uri);
	            // ad_id needs no mapping, because USING (ad_id) leaves a single ad_id column in
	            // the join.
	            return builder.table(AdsDatabase.Tables.CACHED_ADS_JOIN_ADS)
	            		.where("ad_id=?", adId);
	        }
	        case RECENTLY_PLAYED: {
    		    return builder.table(AdsDatabase.Tables.RECENTLY_PLAYED_JOIN_ADS)
    		            .mapToTable("_id", AdsDatabase.Tables.RECENTLY_PLAYED_ADS);
	        }
	        case RECENTLY_PLAYED_ID: {
	            final String adId = AdsContract.RecentlyPlayedAds.getRecentlyPlayedAdId(uri);
	            return builder.table(AdsDatabase.Tables.RECENTLY_PLAYED_JOIN_ADS)
	            		.where("ad_id=?", adId);
	        }	
	        case IMPRESSIONS: {
    		    // Besides _id, station_id is also tied to the impressions table.
    		    return builder.table(AdsDatabase.Tables.AD_IMPRESSIONS_JOIN_ADS)
    		            .mapToTable("_id", AdsDatabase.Tables.AD_IMPRESSIONS)
    		            .mapToTable("station_id", AdsDatabase.Tables.AD_IMPRESSIONS);
	        }
	        case IMPRESSIONS_ID: {
	        	return builder.table(AdsDatabase.Tables.AD_IMPRESSIONS)
    		            .mapToTable("_id", AdsDatabase.Tables.AD_IMPRESSIONS)
    		            .mapToTable("station_id", AdsDatabase.Tables.AD_IMPRESSIONS);
	        }	        
	        case FAVORITED: {
	        	return builder.table(AdsDatabase.Tables.FAVORITED_ADS_JOIN_ADS)
	        			.mapToTable("_id", AdsDatabase.Tables.FAVORITED_ADS);
	        }
	        case FAVORITED_ID: {
	        	// Here the last segment is the row's _id, which matches the URI insert builds from
	        	// the new row id. The WHERE names favorited._id because _id alone is ambiguous in
	        	// the join.
	        	return builder.table(AdsDatabase.Tables.FAVORITED_ADS_JOIN_ADS)
	        			.mapToTable("_id", AdsDatabase.Tables.FAVORITED_ADS)
	        			.where(AdsDatabase.Tables.FAVORITED_ADS + "._id=?", uri.getLastPathSegment());
	        }
	        // Any unmatched URI ends here and throws, for both query and update.
	        default: {
	            throw new UnsupportedOperationException("Unknown uri: " + uri);
	        }
	    }
	}
	
	private String getUpdateTable(Uri uri) {
	    // Names the plain table for the collection codes and for FAVORITED_ID; every other code
	    // returns null, and update then keeps the table chosen by buildSimpleSelection.
	    switch (mUriMatcher.match(uri)) {
	        case CACHED:
	            return AdsDatabase.Tables.CACHED_ADS;
	        case RECENTLY_PLAYED:
	            return AdsDatabase.Tables.RECENTLY_PLAYED_ADS;
	        case IMPRESSIONS:
	            return AdsDatabase.Tables.AD_IMPRESSIONS;
	        case FAVORITED:
	        case FAVORITED_ID:
	            return AdsDatabase.Tables.FAVORITED_ADS;
	        default:
	            return null;
	    }
	}

	/**
	 * Query the given uri, returning a {@link Cursor} over the result set.
	 */	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	        String sortOrder) {
	    LogUtils.LOGD(TAG, "query(" + uri + ", " + Arrays.toString(projection) + ", " + selection + ", "
	            + Arrays.toString(selectionArgs) + ", " + sortOrder + ")");
	    // May create or upgrade the database file on first use.
	    final SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();
	    final SelectionBuilder builder = buildSimpleSelection(uri);
	    // The caller's selection and arguments are added to any filter taken from the URI before
	    // the query runs.
	    final Cursor cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
	    // Registers the cursor for notifyChange calls on this URI or URIs under it, such as those
	    // insert, update and delete send after writes.
	    cursor.setNotificationUri(mResolver, uri);
	    return cursor;
	}
	
	/**
	 * Insert new values into the database
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		LogUtils.LOGD(TAG, "insert(" + uri + ", " + values + ")");
		
	    final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
	    Uri returnValue;
	    
	    final int match = mUriMatcher.match(uri);
		switch (match) {
			case ADS: {
				// insertOrThrow raises SQLException instead of returning -1. Values without ad_id
				// fail the NOT NULL rule and throw before any URI is built, while a repeated ad_id
				// replaces the old row because the table replaces on conflict.
				db.insertOrThrow(AdsDatabase.Tables.ADS, null, values);
				returnValue = AdsContract.Ads.buildAdUri(values.getAsString("ad_id"));				
				break;
			}
			case CACHED: {
				db.insertOrThrow(AdsDatabase.Tables.CACHED_ADS, null, values);
				// These URIs carry the ad_id value, as the item URIs are queried by ad_id.
				returnValue = AdsContract.CachedAds.buildCachedAdUri(values.getAsString("ad_id"));				
				break;
			}
			case RECENTLY_PLAYED: {
				db.insertOrThrow(AdsDatabase.Tables.RECENTLY_PLAYED_ADS, null, values);
				returnValue = AdsContract.RecentlyPlayedAds.buildRecentlyPlayedAdUri(values.getAsString("ad_id"));
				break;
			}	
			case IMPRESSIONS: {
				// These two item URIs carry the new row id: a row inserted with id 42 gives a URI
				// whose last segment is 42, which FAVORITED_ID queries by _id.
				long rowId = db.insertOrThrow(AdsDatabase.Tables.AD_IMPRESSIONS, null, values);
				returnValue = AdsContract.AdImpressions.buildAdImpressionUri(String.valueOf(rowId));
				break;
			}
			case FAVORITED: {
				long rowId = db.insertOrThrow(AdsDatabase.Tables.FAVORITED_ADS, null, values);
				returnValue = AdsContract.FavoritedAds.buildFavoritedAdUri(String.valueOf(rowId));
				break;
			}
			default: {
				throw new UnsupportedOperationException("Unknown insert uri: " + uri);
			}
		}
	    
	    // Impressions are inserted without notifying observers
	    if (IMPRESSIONS != match) {
	        // Observers are told about the new item URI, not the collection URI that was passed
	        // in.
	        mResolver.notifyChange(returnValue, null);
	    }
	    
	    return returnValue;
	}

	/**
	 * Update row(s) in the database
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
	    LogUtils.LOGD(TAG, "update(" + uri + ", " + values + ", " + selection + ", "
	            + Arrays.toString(selectionArgs) + ")");
	    
	    final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();	    
		final SelectionBuilder builder = buildSimpleSelection(uri);
		// Update runs on the plain tables, since SQLite cannot update the JOIN strings used by query.
		final String updateTable = getUpdateTable(uri);
		if (updateTable != null) {
			builder.table(updateTable);
		}
		// retVal is the count of changed rows; zero means nothing matched, and then no
		// notification is sent.
		int retVal = builder.where(selection, selectionArgs).update(db, values);
	    
		if (0 < retVal) {
	        mResolver.notifyChange(uri, null);
	    }
		
		return retVal;
	}
	/**
	 * Delete row(s) in the database
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
	    LogUtils.LOGD(TAG, "delete(" + uri + ", " + selection + ", " + Arrays.toString(selectionArgs) + ")");
	   
	    final SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
	    int retVal = 0;	    

	    final int match = mUriMatcher.match(uri);
	    // Only CACHED and FAVORITED delete anything; every other URI, item URIs included, reaches
	    // the default branch and returns 0 without error.
	    switch (match) {
	        case CACHED:
	        	// A null selection deletes every row in the table, as SQLiteDatabase.delete does
	        	// for a null where clause.
	        	retVal = db.delete(AdsDatabase.Tables.CACHED_ADS, selection, selectionArgs);
        		break;   
        	case FAVORITED:
        		retVal = db.delete(AdsDatabase.Tables.FAVORITED_ADS, selection, selectionArgs);
        		break;   
	        default:
	        	break;
	    }

	    if (0 < retVal) {
	        // The false argument tells the resolver not to request a network sync for this change.
	        mResolver.notifyChange(uri, null, false);
	    }
	    
	    return retVal;	    
	}

}
