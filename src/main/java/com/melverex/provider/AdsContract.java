/*
 * Defines the URIs, MIME types and column names of an ads content provider, and wraps
 * ContentResolver calls for five row groups: ads, cached ads, recently played ads, favorited ads
 * and ad impressions. initialize must run before any getContentUri call; otherwise those calls
 * throw IllegalStateException. Each nested class builds its collection URI from the shared base
 * URI on first use and then reuses it. Ad rows carry download state (download id, status, local
 * audio file). Download-tracking helpers write that state, and lookup helpers such as
 * isAudioCached and openCachedAudio read it back. The other four groups store an ad id together
 * with a station id or name and timestamps.
 */
package com.melverex.provider;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import com.melverex.domain.Ad;
import com.melverex.domain.type.ImageSizeEnum;
import com.melverex.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.melverex.util.LogUtils.LOGD;

public final class AdsContract {

    /**
     * Log tag shared by every nested class's LOGD calls.
     */
    final static String LTAG = LogUtils.makeLogTag(AdsContract.class);

    /**
     * Null until initialize runs; then the package name plus ".advertisements", so a package p
     * yields the authority "p.advertisements".
     */
    private static String CONTENT_AUTHORITY = null;
    private static Uri BASE_CONTENT_URI = null;

    /**
     * MIME subtypes joined to the cursor dir/item prefixes below. The cached-ad subtype is reused
     * by Ads, CachedAds and FavoritedAds, so only RecentlyPlayedAds and AdImpressions report
     * distinct types.
     */
    private static String sMimeTypeCachedAd = "vnd.melverex.cached_ad";
    private static String sMimeTypeRecentlyPlayedAd = "vnd.melverex.recently_played_ad";
    private static String sMimeTypeAdImpression = "vnd.melverex.ad_impression";

    private static final String sCursorDir = "vnd.android.cursor.dir";
    private static final String sCursorItem = "vnd.android.cursor.item";

    /**
     * "ads" is the first segment of every URI built here; the others are second segments under it.
     * An item id therefore sits at path index 1 for Ads URIs and at index 2 for every other group.
     */
    private static final String sPathAds = "ads";
    private static final String sPathCached = "cached";
    private static final String sPathImpressions = "impressions";
    private static final String sPathRecentlyPlayed = "recently_played";
    private static final String sPathFavoritedAds = "favorited";

    /**
     * Held in a static field for the life of the process; the shown code reads only its package
     * name.
     */
    private static Context sContext;

    /**
     * Set once by initialize and checked by thowIfNotInitialized before any URI is built.
     */
    private static boolean sInitialized = false;
 

    /**
     * Only the first call takes effect. Later calls, even with a different context, leave the
     * authority and base URI unchanged.
     */
    public static void initialize(Context context) {

        if (!sInitialized) {
            sContext = context;
            String pkg = sContext.getPackageName();
            CONTENT_AUTHORITY = pkg + ".advertisements";
            BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
            sInitialized = true;
        }
    }

    /**
     * Reports the shared static flag that initialize sets.
     */
    public boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Returns null before initialize has run.
     */
    public static String getContentAuthority() {
        return CONTENT_AUTHORITY;
    }

    public static Uri getBaseContentUri() {
        return BASE_CONTENT_URI;
    }

    /**
     * Guard used by each getContentUri and by the id extractors of the nested groups; it throws
     * IllegalStateException so callers fail before dereferencing a null base URI.
     */
    private static void thowIfNotInitialized(){
        if(!sInitialized){
            throw new IllegalStateException("Not initialized.");
        }
    }

    protected AdsContract() {
    }

    /**
     * Column names of the ad table. The other groups also implement this interface, so names such
     * as NAME resolve here for them too. ID holds the same string as the AD_ID constants in the
     * other column interfaces.
     */
    protected interface AdsColumns{
        String ID = "ad_id";
        String NAME = "name";
        String TITLE = "title";
        String LOCAL_AUDIO_FILE = "audio_filename";
        String AUDIO_STRING_URL = "audio_string_url";
        String ICON_URL = "icon_url";
        String COVER_ART_URL = "cover_art_url";

        String PLAY_FOR_LIVE = "play_for_live";
        String PLAY_FOR_OD = "play_for_od";
        String RATE_LIMIT_MIN_INTERVAL = "rate_lim_min_interval";
        String RATE_LIMIT_MAX_WEEKLY = "rate_lim_max_weekly";
        String RATE_LIMIT_MAX_DAILY = "rate_lim_max_daily";
        String IS_PRE_ROLL = "is_pre_roll";
        String IS_IN_STREAM = "is_in_stream";

        String INTERACTION_WEB = "inter_web";
        String INTERACTION_SMS = "inter_sms";
        String INTERACTION_SMS_TEXT = "inter_sms_txt";
        String INTERACTION_CALL = "inter_call";
        String INTERACTION_MAP = "inter_map";
        String INTERACTION_CALENDAR = "inter_calendar";
        String INTERACTION_REMINDER = "inter_reminder";

        String SERIALIZED_ENTITY = "serialized_entity";
        String EXPIRATION_DATE = "expiration_date";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String DOWNLOADED_AT = "downloaded_at";
        String DOWNLOAD_STATUS = "download_status";
        String DOWNLOAD_ID = "download_id";

        String LENGTH = "length";
    }

    /**
     * Helpers for the main ad rows, one per ad, looked up by the ID column rather than by a path
     * id.
     */
    public final static class Ads implements BaseColumns, AdsColumns {

        public final static String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeCachedAd;
        public final static String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeCachedAd;

        /**
         * Built on the first getContentUri call and reused after that.
         */
        private static Uri sContentUri = null;
        
        private Ads() {
        }

        public static Uri getContentUri(){
            AdsContract.thowIfNotInitialized();
            if(sContentUri == null){
	     		   sContentUri = BASE_CONTENT_URI.buildUpon()
	                      .appendPath(sPathAds)
	                      .build();	     		   
            }
            return sContentUri;
        }

        public static Uri buildAdUri(String adId){
            AdsContract.thowIfNotInitialized();
            return Ads.getContentUri().buildUpon()
                    .appendPath(adId)
                    .build();
        }
        
        /**
         * Reads path index 1, the segment after "ads" in a URI from buildAdUri. There is no
         * initialization check here, and a URI with fewer than two segments makes List.get throw
         * IndexOutOfBoundsException.
         */
        public static String getAdId(Uri uri){
            return uri.getPathSegments().get(1);
        }
        
        /**
         * Converts the ad with AdsProviderUtils, then puts more keys. Any key the conversion
         * already set is replaced by the later put. The status starts as STATUS_PENDING, so
         * isAudioCached and openCachedAudio report nothing for the row until updateDownloadStatus
         * records success and a local file.
         */
        public static Uri insert(ContentResolver resolver, Ad ad, long downloadId) {

            ContentValues values = AdsProviderUtils.convertToValues(ad, Ads.class);
                        
            values.put(DOWNLOAD_ID, downloadId);
            values.put(DOWNLOAD_STATUS, DownloadManager.STATUS_PENDING);
            
            // Both image URLs are stored at ORIGINAL size. A null icon or cover-art URL object
            // throws NullPointerException before anything is inserted.
            values.put(ICON_URL, ad.getIconUrl().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl());
            values.put(COVER_ART_URL, ad.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl());
            
            // One timestamp is read so that created_at and updated_at start out equal.
            long currentTimeMillis = System.currentTimeMillis();
            values.put(CREATED_AT, currentTimeMillis);
            values.put(UPDATED_AT, currentTimeMillis);

            return resolver.insert(Ads.getContentUri(), values);
        }
        
        /**
         * Queries the whole collection URI; the selection alone picks rows.
         */
        public static Cursor query(ContentResolver resolver, String[] projection,
                                   String selection, String[] selectionArgs, String sortOrder) {

            return resolver.query(Ads.getContentUri(),
                    projection, selection, selectionArgs, sortOrder);
        }
        
        public static Cursor query(ContentResolver resolver, String[] projection,
                String selection, String[] selectionArgs) {
			
			// Passes a null sort order, which leaves row order to the provider.
			return query(resolver, projection, selection, selectionArgs, null);
			
		}

        /**
         * Converts the whole ad but sends only five columns to the ad's item URI: min interval,
         * pre-roll, in-stream, live and on-demand. Every other column, including the daily and
         * weekly rate limits, is left unchanged. A key missing from the conversion comes back from
         * getAs* as null and is written as NULL. The update count is discarded.
         */
        public static void updateSequencingParams(ContentResolver resolver, Ad ad){
            LOGD(LTAG, "CachedAds.updateSequencingParams(): Ad, id=" + ad.getId() + ".");
            ContentValues values = AdsProviderUtils.convertToValues(ad, Ads.class);

            Integer rlMinIntervalValue = values.getAsInteger(RATE_LIMIT_MIN_INTERVAL);
            Boolean isPreRollValue = values.getAsBoolean(IS_PRE_ROLL);
            Boolean isInStreamValue = values.getAsBoolean(IS_IN_STREAM);
            Boolean playForLiveValue = values.getAsBoolean(PLAY_FOR_LIVE);
            Boolean playForOdValue = values.getAsBoolean(PLAY_FOR_OD);
 
            ContentValues rateLimitValues= new ContentValues();
            rateLimitValues.put(RATE_LIMIT_MIN_INTERVAL, rlMinIntervalValue);
            rateLimitValues.put(IS_PRE_ROLL, isPreRollValue);
            rateLimitValues.put(IS_IN_STREAM, isInStreamValue);
            rateLimitValues.put(PLAY_FOR_LIVE, playForLiveValue);
            rateLimitValues.put(PLAY_FOR_OD, playForOdValue);
            resolver.update(buildAdUri(ad.getId()), rateLimitValues, null, null);
        }
                
        /**
         * Records a new download id and status but leaves the local file column unchanged.
         */
        public static int updateDownloadStatus(ContentResolver resolver, String adId, 
											   Long downloadId, Integer status){
        	return updateDownloadStatus(resolver, adId, downloadId, status, null);
        }

        /**
         * Sets the status and local file but leaves the download id unchanged.
         */
        public static int updateDownloadStatus(ContentResolver resolver, String adId, int status, String localAudioFile){
            return updateDownloadStatus(resolver, adId, null, status, localAudioFile);
        }

        /**
         * Only non-null arguments become columns, so a null argument leaves that column as it was.
         * It returns the row count the provider reports for the ad's item URI.
         */
        public static int updateDownloadStatus(ContentResolver resolver, String adId, 
				   Long downloadId, Integer status, String localAudioFile){
            LOGD(LTAG, "CachedAds.updateDownloadStatus(): Ad, id=" + adId + ".");
            ContentValues values = new ContentValues();
            if(downloadId != null){
            	values.put(DOWNLOAD_ID, downloadId.longValue());
            }
            
            if(status != null){
            	values.put(DOWNLOAD_STATUS, status.intValue());
            }
            
            if(localAudioFile != null){
            	values.put(LOCAL_AUDIO_FILE, localAudioFile);
            }
            			
            return resolver.update(buildAdUri(adId), values, null, null);
        }
        
        /**
         * Maps a DownloadManager id back to an ad id using the first matching row. It returns null
         * when no row matches or the cursor is null.
         */
        public static String getAdByDownloadId(ContentResolver resolver, long downloadId){
				        	
        	String id = null;
        	
        	String[] projection = new String[] { ID };
        	String selection = DOWNLOAD_ID + " = ?";
        	String[] selectionArgs = new String[] { String.valueOf(downloadId) };
        		
        	Cursor cursor = query(resolver, 
       					projection,
       					selection,
       					selectionArgs);
        	
       	 	if(cursor != null && cursor.moveToFirst()){
           	 	// ID is the only column of the projection.
        		id = cursor.getString(0);
    		}

       	 	if(cursor != null){
       	 		cursor.close();
       	 	}
        	
       	 	return id;
        }
        
        /**
         * True only when the row's download has succeeded and the file named in the local audio
         * column exists on disk. A missing row, a null cursor or any other status gives false.
         */
        public static boolean isAudioCached(ContentResolver resolver, String id){
        	
        	boolean retVal = false;
        	
        	String localFilePath = null;
			// Placeholder status; it is replaced before the comparison whenever a row exists.
			int downloadStatus = -1;

			String[] projection = new String[] { ID, DOWNLOAD_STATUS, LOCAL_AUDIO_FILE };
			String selection = ID + "=?";
			// String.valueOf turns a null id into the text "null", so a null id matches only an ad
			// stored with that literal id.
			String[] selectionArgs = new String[] {String.valueOf(id)};

			Cursor cursor = query(resolver, 
					projection,
					selection,
					selectionArgs);

			if(cursor != null && cursor.moveToFirst()){

				// Columns are read by position in the projection order: 1 is the status and 2 is
				// the local file.
				downloadStatus = cursor.getInt(1);
				localFilePath = cursor.getString(2);

				// The status is compared first, so the file path is only checked when the download
				// succeeded.
				if(downloadStatus == DownloadManager.STATUS_SUCCESSFUL && 
					(new File(localFilePath)).exists()){
					retVal = true;
				}
			}
			
			if(cursor != null){
				cursor.close();
			}
			
			LOGD(LTAG, "Ads.isAudioCached(): Ad, id=" + id + ": " + retVal);
			return retVal;
        }
        
        /**
         * True when the stored pre-roll value is positive, so 1 gives true and 0 gives false. A
         * missing row or a null cursor also gives false.
         */
        public static boolean isPreRoll(ContentResolver resolver, String id){
      	
			boolean retVal = false;
        	
			int isPreRoll = -1;

			String[] projection = new String[] { ID, IS_PRE_ROLL };
			String selection = ID + "=?";
			String[] selectionArgs = new String[] {String.valueOf(id)};

			Cursor cursor = query(resolver, 
					projection,
					selection,
					selectionArgs);

			if(cursor != null && cursor.moveToFirst()){
				isPreRoll = cursor.getInt(1);
				retVal = (isPreRoll > 0) ? true: false;
			}

			if(cursor != null){
				cursor.close();
			}
			
			return retVal;
        }
        
        
        /**
         * Returns "" when no row matches and the stored string otherwise; a NULL column comes back
         * as null.
         */
        public static String getCoverArtUrl(ContentResolver resolver, String id){
        	String retVal = "";
        	
        	String[] projection = new String[] { ID, COVER_ART_URL };
			String selection = ID + "=?";
			String[] selectionArgs = new String[] {String.valueOf(id)};

			Cursor cursor = query(resolver, 
					projection,
					selection,
					selectionArgs);

			if(cursor != null && cursor.moveToFirst()){
				retVal = cursor.getString(1);
				cursor.close();
			}

			if(cursor != null){
				cursor.close();
			}
	        	
        	return retVal;
        }
        
        /**
         * Same lookup shape as getCoverArtUrl, but for the web interaction column: "" when no row
         * matches.
         */
        public static String getWebInteraction(ContentResolver resolver, String id){
        	
        	String retVal = "";
        	
        	String[] projection = new String[] { ID, INTERACTION_WEB };
			String selection = ID + "=?";
			String[] selectionArgs = new String[] {String.valueOf(id)};

			Cursor cursor = query(resolver, 
					projection,
					selection,
					selectionArgs);

			if(cursor != null && cursor.moveToFirst()){
				retVal = cursor.getString(1);
				cursor.close();
			}

			if(cursor != null){
				cursor.close();
			}
        		
        	return retVal;
        }
        
        /**
         * Opens the cached audio read-only only when the download has succeeded. In every other
         * case, including a missing row, another status or a missing file, it returns null. On a
         * successful open the caller owns the descriptor and must close it.
         */
        public static ParcelFileDescriptor openCachedAudio(ContentResolver resolver, String id){

			ParcelFileDescriptor fd = null;
        	
        	String localFilePath = null;
			int downloadStatus = -1;

			String[] projection = new String[] { ID, DOWNLOAD_STATUS, LOCAL_AUDIO_FILE 	};
			String selection = ID + "=?";
			String[] selectionArgs = new String[] {String.valueOf(id)};

			Cursor cursor = query(resolver, 
					projection,
					selection,
					selectionArgs);

			if(cursor != null && cursor.moveToFirst()){

				downloadStatus = cursor.getInt(1);
				localFilePath = cursor.getString(2);
				
				if(downloadStatus == DownloadManager.STATUS_SUCCESSFUL){
					// Built only after the status check: the path stays NULL until the download succeeds.
					File localAudioFile = new File(localFilePath);
					try {
						// Read-only descriptor for the cached audio file; on success the caller
						// must close it.
						fd = ParcelFileDescriptor.open(localAudioFile, ParcelFileDescriptor.MODE_READ_ONLY);
					} catch (FileNotFoundException e) {
						// A file missing from disk despite a successful status yields null.
						return fd;
					}
				}
				
				cursor.close();

			}

			if(cursor != null){
				cursor.close();
			}
			
			return fd;        			
        }
    }

    public final static class CachedAds implements BaseColumns, AdsColumns, CachedAdsColumns {

        public final static String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeCachedAd;
        public final static String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeCachedAd;

        private static Uri sContentUri = null;

        private CachedAds() {
        }

        public static Uri getContentUri(){
            AdsContract.thowIfNotInitialized();
            if(sContentUri == null){
     		   sContentUri = BASE_CONTENT_URI.buildUpon()
                      .appendPath(sPathAds)
                      .appendPath(sPathCached)
                      .build();	     		   
            }
            
            return sContentUri;
        }

        /**
         * Relies on getContentUri for the initialization check, then appends the ad id as the
         * third segment.
         */
        public static Uri buildCachedAdUri(String adId){
            return CachedAds.getContentUri().buildUpon()
                    .appendPath(adId)
                    .build();
        }
        
        /**
         * Index 2 is the segment after "ads" and "cached" in a URI from buildCachedAdUri.
         */
        public static String getCachedAdId(Uri uri){
            AdsContract.thowIfNotInitialized();
            return uri.getPathSegments().get(2);
        }

        /**
         * No sort order is passed, so callers receive rows in provider order.
         */
        public static Cursor query(ContentResolver resolver, String[] projection,
                                   String selection, String[] selectionArgs) {

            return resolver.query(CachedAds.getContentUri(),
                    projection, selection, selectionArgs, null);
        }

        /**
         * Collects the ad id of every cached row for the station in cursor order, keeping
         * duplicates. A station with no rows gives an empty list.
         */
        public static List<String> getCachedAds(ContentResolver resolver, String stationId) {
                LOGD(LTAG, "CachedAds.getCachedAds()");
        	
            List<String> adIds = new ArrayList<String>();
            
            String [] projection = new String[] {AD_ID};
        	String selection = STATION_ID + " = ?";
        	String [] selectionArgs = new String[] {String.valueOf(stationId)}; 
        	
            Cursor cursor = query(resolver, projection,selection,selectionArgs);
            
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                adIds.add(id);
            }

            cursor.close();
            return adIds;
        }
        
		/**
		 * Returns the station's cached ad ids except those whose name fully matches the regex.
		 * Matching uses matches(), not find(), so "promo.*" drops "promo_1" but keeps "my_promo".
		 * A null pattern or a null name keeps the row.
		 */
		public static List<String> getCachedAdsExcludeNamePattern(ContentResolver resolver, 
				String stationId, String pattern) {
            LOGD(LTAG, "CachedAds.getCachedAdsExcludeNamePattern()");
			
			List<String> adIds = new ArrayList<String>();
			   
            String [] projection = new String[] {AD_ID, NAME};
        	String selection = STATION_ID + " = ?";
        	String [] selectionArgs = new String[] {String.valueOf(stationId)}; 
        	
            Cursor cursor = query(resolver, projection,selection,selectionArgs);
            
            // Compiled once before the loop. An invalid expression throws PatternSyntaxException
            // from Pattern.compile.
            Pattern compiledPattern = pattern == null ? null : Pattern.compile(pattern);
            
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                
                boolean matchesPattern = false;

                if(compiledPattern != null && name!= null){
	           	 	Matcher matcher = compiledPattern.matcher(name);
	           	 	
	           	 	if(matcher!=null){
	           	 		matchesPattern = matcher.matches();
	           	 	}
                }                

                LOGD(LTAG, "CachedAds.getCachedAdsExcludeNamePattern(): '" + name + 
                		(matchesPattern ? "' matches " : "' doesn't match ") +
                		".");
                
                if(!matchesPattern){
                	adIds.add(id);
                }
            }
            
            cursor.close();
            return adIds;

		}
		
		
		/**
		 * Finds the station's cached ad whose name equals the tag exactly, with case counting. The
		 * loop does not stop early, so when several rows match, the last one read wins. A null tag
		 * skips the query and returns null.
		 */
		public static String getCachedAdByTag(ContentResolver resolver, 
				String stationId, String tag) {
            LOGD(LTAG, "CachedAds.getCachedAdByTag()");
			
			String adId = null;

            if (tag != null) {
                String [] projection = new String[] {AD_ID, NAME};
                String selection = STATION_ID + " = ?";
                String [] selectionArgs = new String[] {String.valueOf(stationId)}; 

                Cursor cursor = query(resolver, projection,selection,selectionArgs);

                while (cursor.moveToNext()) {

                    String id = cursor.getString(0);
                    String name = cursor.getString(1);

                    if(name != null && name.equals(tag)){
                        adId = id;
                    }
                }

                cursor.close();
            }
            return adId;

		}

        /**
         * Stores the ad id as text with the station and the current time; the cached_at value is
         * taken at insert time.
         */
        public static Uri insert(ContentResolver resolver, Ad ad, String stationId) {
            LOGD(LTAG, "[adlog] CachedAds.insert(): Ad, id=" + ad.getId() + ".");
        	
            ContentValues values = new ContentValues();
            
            values.put(AD_ID, ad.getId().toString());
            values.put(STATION_ID, stationId);
            values.put(CACHED_AT, System.currentTimeMillis());

            return resolver.insert(CachedAds.getContentUri(), values);
        }

        /**
         * Removes every cached row for one station and returns the count the provider reports.
         */
        public static int deleteByStationId(ContentResolver resolver, String stationId) {
            LOGD(LTAG, "[adlog] CachedAds.deleteByStationId()");
        	
            return resolver.delete(CachedAds.getContentUri(),
                    STATION_ID + "=?", new String[]{stationId});
        }
        
        /**
         * Passes no selection, so the request covers every row under the cached-ads URI.
         */
        public static int deleteAll(ContentResolver resolver) {
        	
            return resolver.delete(CachedAds.getContentUri(),
                    null, null);
        }
    }

    /**
     * Columns of the cached-ads table; AD_ID uses the same string as AdsColumns.ID.
     */
    protected interface CachedAdsColumns {
        String AD_ID = "ad_id";
        String STATION_ID = "station_id";
        String CACHED_AT = "cached_at";   
    }

    public final static class RecentlyPlayedAds implements BaseColumns, AdsColumns, RecentlyPlayedAdsColumns {

        public final static String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeRecentlyPlayedAd;
        public final static String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeRecentlyPlayedAd;

        private static Uri sContentUri = null;

        private RecentlyPlayedAds() {
        }

        public static Uri getContentUri(){
            AdsContract.thowIfNotInitialized();
            if(sContentUri == null){
     		   sContentUri = BASE_CONTENT_URI.buildUpon()
                      .appendPath(sPathAds)
                      .appendPath(sPathRecentlyPlayed)
                      .build();	     		   
            }
            
            return sContentUri;
        }

        public static Uri buildRecentlyPlayedAdUri(String adId){
            return RecentlyPlayedAds.getContentUri().buildUpon()
                    .appendPath(adId)
                    .build();
        }
        
        /**
         * Index 2 is the segment after "ads" and "recently_played".
         */
        public static String getRecentlyPlayedAdId(Uri uri){
            AdsContract.thowIfNotInitialized();
            return uri.getPathSegments().get(2);
        }
        
        public static Cursor query(ContentResolver resolver, String[] projection,
                                   String selection, String[] selectionArgs, String sortOrder) {

            return resolver.query(RecentlyPlayedAds.getContentUri(),
                    projection, selection, selectionArgs, sortOrder);
        }
        
        /**
         * The play time comes from the caller, not the clock; a null timeStamp is stored as NULL.
         */
        public static Uri insert(ContentResolver resolver, String stationId, String adId, Long timeStamp) {
        	
            ContentValues values = new ContentValues();
            values.put(STATION_ID, stationId);
            values.put(AD_ID, adId);
            values.put(PLAYED_AT, timeStamp);
            
            return resolver.insert(RecentlyPlayedAds.getContentUri(), values);
        }
        
        /**
         * Queries all rows and columns only to read the cursor's row count.
         */
        public static int getCount(ContentResolver resolver) {
            Cursor cursor = query(resolver, null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        
    }
    
    protected interface RecentlyPlayedAdsColumns {
        String AD_ID = "ad_id";
        String STATION_ID = "station_id";
        String PLAYED_AT = "played_at";   
    }
    
    /**
     * Columns of the favorites table, which keeps a station name rather than a station id beside
     * the ad id and timestamp.
     */
    protected interface FavoritedAdsColumns {
        String AD_ID = "ad_id";
        String STATION_NAME = "station_name";
        String PLAYED_AT = "played_ad";   
    }
    
    public final static class FavoritedAds implements BaseColumns, AdsColumns, FavoritedAdsColumns {

        public final static String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeCachedAd;
        public final static String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeCachedAd;

        private static Uri sContentUri = null;

        private FavoritedAds() {
        }

        public static Uri getContentUri(){
            AdsContract.thowIfNotInitialized();
            if(sContentUri == null){
     		   sContentUri = BASE_CONTENT_URI.buildUpon()
                      .appendPath(sPathAds)
                      .appendPath(sPathFavoritedAds)
                      .build();	     		   
            }
            
            return sContentUri;
        }

        public static Uri buildFavoritedAdUri(String adId){
            return FavoritedAds.getContentUri().buildUpon()
                    .appendPath(adId)
                    .build();
        }
        
        public static String getFavoritedAdId(Uri uri){
            AdsContract.thowIfNotInitialized();
            return uri.getPathSegments().get(2);
        }
        
        /**
         * Stores the ad id, station name and a caller-supplied timestamp as one favorite row.
         */
        public static Uri insert(ContentResolver resolver, String adId, String stationName, Long timeStamp) {
        	
            ContentValues values = new ContentValues();
            values.put(AD_ID, adId);
            values.put(STATION_NAME, stationName);
            values.put(PLAYED_AT, timeStamp);
            
            return resolver.insert(FavoritedAds.getContentUri(), values);
        }
        
        public static Cursor query(ContentResolver resolver, String[] projection,
                                   String selection, String[] selectionArgs, String sortOrder) {

            return resolver.query(FavoritedAds.getContentUri(),
                    projection, selection, selectionArgs, sortOrder);
        }

        public static int delete(ContentResolver resolver, String selection, String[] selectionArgs) {

            return resolver.delete(FavoritedAds.getContentUri(),
                    selection, selectionArgs);
        }

        /**
         * Deletes every favorite row with this ad id, so duplicate favorites are all removed
         * together.
         */
        public static int delete(ContentResolver resolver, String id) {

            return delete(resolver, AD_ID + "=?", new String[]{id});
        }
        
        public static int deleteAll(ContentResolver resolver) {

            return resolver.delete(FavoritedAds.getContentUri(), null, null);
        }
        
        /**
         * True when at least one favorite row has this ad id.
         */
        public static boolean isFavorited(ContentResolver resolver, String id) {

        	boolean retVal = false;
        	
            Cursor cursor = query(resolver, 
            		new String[] {AD_ID}, 
            		AD_ID + "=?", 
            		new String[]{id},
            		null);
            
            if(cursor.moveToFirst()){
            	retVal = true;
            }
            
            cursor.close();
            return retVal;
        }        
        
        /**
         * Counts favorites by reading the row count of an unfiltered query.
         */
        public static int getCount(ContentResolver resolver) {
            Cursor cursor = query(resolver, null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        
    }

    /**
     * Columns of the impressions table: one row per play, with start and finish times.
     */
    protected interface AdImpressionsColumns {
    	
    	String AD_ID = "ad_id";
    	String STATION_ID = "station_id";
    	String STARTED_AT = "started_at";
    	String FINISHED_AT = "finished_at";    	
    }    
    
	public final static class AdImpressions implements BaseColumns, AdsColumns, AdImpressionsColumns {

		public final static String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeAdImpression;
		public final static String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeAdImpression;

		private static Uri sContentUri = null;

		private AdImpressions() {
		}

		public static Uri getContentUri(){
			AdsContract.thowIfNotInitialized();
			if(sContentUri == null){
				sContentUri = BASE_CONTENT_URI.buildUpon()
						.appendPath(sPathAds)
						.appendPath(sPathImpressions)
						.build();	     		   
			}

			return sContentUri;
		}

		public static Uri buildAdImpressionUri(String adId){
			return AdImpressions.getContentUri().buildUpon()
			.appendPath(adId)
			.build();
		}

		/**
		 * Index 2 is the segment after "ads" and "impressions".
		 */
		public static String getAdImpressionId(Uri uri){
			AdsContract.thowIfNotInitialized();
			return uri.getPathSegments().get(2);
		}

		/**
		 * A null finishedAt is stored as NULL; updateFinishedAt can fill it in later by matching
		 * the same station, ad and start time.
		 */
		public static Uri insert(ContentResolver resolver, String stationId, String adId, Long startedAt, Long finishedAt) {
            ContentValues values = new ContentValues();
            values.put(STATION_ID, stationId);
            values.put(AD_ID, adId);
            values.put(STARTED_AT, startedAt);
            values.put(FINISHED_AT, finishedAt);

            return resolver.insert(AdImpressions.getContentUri(), values);
        }

        /**
         * Matches rows on the station, ad and startedAt triple, so startedAt must equal the value
         * given at insert. For example, after insert(s1, a7, 1000, null), the call
         * updateFinishedAt(s1, a7, 1000, 1500) selects that row and sets finished_at to 1500. A
         * null startedAt throws NullPointerException when Long.toString unboxes it.
         */
        public static int updateFinishedAt(ContentResolver resolver, String stationId, String adId, Long startedAt, Long finishedAt) {
            ContentValues values = new ContentValues();
            values.put(STATION_ID, stationId);
            values.put(AD_ID, adId);
            values.put(STARTED_AT, startedAt);
            values.put(FINISHED_AT, finishedAt);
            String selection = STATION_ID + "=? AND " + AD_ID + "=? AND " + STARTED_AT + "=?";
            String[] selectionArgs = new String[] {stationId, adId, Long.toString(startedAt)};
            Uri uri = buildAdImpressionUri(adId);

            return resolver.update(uri, values, selection, selectionArgs);
        }

		/**
		 * Queries the impressions collection URI with the caller's filter and sort order.
		 */
		public static Cursor query(ContentResolver resolver, String[] projection,
				String selection, String[] selectionArgs, String sortOrder) {

			return resolver.query(AdImpressions.getContentUri(),
					projection, selection, selectionArgs, sortOrder);
		}
	}
    
}
